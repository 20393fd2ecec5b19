/*
 * Runs on a foreground BackgroundService thread and saves whatever map AudioCacheService has
 * registered under the file name, through writeCache's temporary file.
 */
package com.rennono.DonkeySounds;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to that file, in the foreground, and reports SAVED,
 * ERROR or CANCELLED by local broadcast.
 */
public class AudioCacheSaver
        extends BackgroundService {

    public AudioCacheSaver() {
        super(true);
    }

    @Override
    void work(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        // ERROR is the default, so a name with no registered map, or any exception while writing,
        // ends as ERROR.
        String action = "com.example.DonkeySounds.AudioCacheSaver.broadcast.ERROR";
        try {
            if (cache != null) {
                action = writeCache(fileName, cache)
                        ? "com.example.DonkeySounds.AudioCacheSaver.broadcast.SAVED"
                        : "com.example.DonkeySounds.AudioCacheSaver.broadcast.CANCELLED";
            }
        } catch (Exception ignored) {
        }

        broadcast(outcome(action, intent));
    }
}
