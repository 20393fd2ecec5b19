/*
 * Declares the calls a client in the same process makes on the audio cache: item queries and
 * setters keyed by the sound's URL, plus starting, queueing and deleting downloads. It also
 * declares the listener that hears each status change.
 */
package com.rennono.DonkeySounds;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound client, which gets it from the LocalBinder.
 */
public interface AudioCacheControl {

    /**
     * Called with the key and its new status on every AudioCacheMap.setStatus, on the caller's
     * thread and while that map's lock is held.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    CacheItem getItem(String key);

    boolean isItemAvailable(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status);

    void setItemKeep(String key, boolean keep);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemSize(String key, int size);

    String getCachePath();

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String key);

    boolean deleteItem(String key);
}
