/*
 * Runs on a BackgroundService thread and reads the named cache file into a fresh map sized by the
 * service's default. Only a read that ends without cancellation makes that map the one registered
 * for the file name. Every path ends in exactly one broadcast built from the start intent.
 */
package com.rennono.DonkeySounds;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the file FILENAME into a new map, registers it under that name and reports LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED by local broadcast, with MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader
        extends BackgroundService {

    @Override
    void work(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A fresh map, so a failed or cancelled read never touches the map already registered
        // under this name.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        String action;
        try {
            readCache(fileName, cache);
            // Checked only after the read, so a cancelled load still reads the whole file but
            // registers nothing.
            if (cancelled) {
                action = "com.example.DonkeySounds.AudioCacheLoader.broadcast.CANCELLED";
            }
            else {
                AudioCacheService.registerCache(fileName, cache);
                action = "com.example.DonkeySounds.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.example.DonkeySounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "com.example.DonkeySounds.AudioCacheLoader.broadcast.ERROR";
        }

        broadcast(outcome(action, intent));
    }
}
