/*
 * A plain mutable record: AudioCacheMap owns the live instances and hands callers copies.
 */
package com.rennono.DonkeySounds;

/**
 * One cached sound: the name of its file in the cache folder, its size, whether the file is kept
 * and its download status.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Never null by default, so getFileName, pathOf and write use it without a check.
     */
    public String fileName = "";
    public int size;
    public boolean keep;
    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * The item returned for a key that is not in the cache: no file, not kept, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, a String or an enum, so the copy shares no mutable state with
     * this item.
     */
    CacheItem copy() {
        CacheItem result = new CacheItem();
        result.fileName = fileName;
        result.size = size;
        result.keep = keep;
        result.status = status;

        return result;
    }
}
