/*
 * Runs on a foreground BackgroundService thread. It takes the map from the registry when one is
 * registered under the name, so live readers see the change; otherwise it reads that file into a
 * fresh map. After the three setters the map is written back whole. A start with any other action
 * does nothing and sends nothing.
 */
package com.rennono.DonkeySounds;

import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in a cache file other than the current one, in the foreground: KEY
 * becomes a kept, DOWNLOADED item whose file is PATH's, in the map registered under
 * AUDIO_CACHE_FILENAME (else the one read from that file), and the file is written. It reports
 * SAVED, ERROR or CANCELLED by local broadcast, with the start intent's extras.
 */
public class AudioCacheUpdater
        extends BackgroundService {

    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    void work(Intent intent) {
        if ("com.example.DonkeySounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

            String action = "com.example.DonkeySounds.AudioCacheUpdater.broadcast.ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                // A missing file is not an error here: the item goes into an empty map, and
                // writeCache creates the file.
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (getFileStreamPath(fileName).exists()) {
                        readCache(fileName, cache);
                    }
                }

                // Only PATH's last part is stored, since items hold names resolved against the
                // map's folder; a null PATH makes new File throw, which ends as ERROR.
                cache.setFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
                cache.setKeep(key, true);
                cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                // CANCELLED means the service was stopped during the write, and the cache file on
                // disk is left as it was.
                action = writeCache(fileName, cache)
                        ? "com.example.DonkeySounds.AudioCacheUpdater.broadcast.SAVED"
                        : "com.example.DonkeySounds.AudioCacheUpdater.broadcast.CANCELLED";
            } catch (Exception ignored) {
            }

            broadcast(outcome(action, intent));
        }
    }
}
