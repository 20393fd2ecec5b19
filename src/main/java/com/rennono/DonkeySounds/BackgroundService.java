/*
 * Each start intent gets a new thread that calls work and then posts to the main looper to
 * decrement a count kept only on the main thread; at zero the service stops. onDestroy sets the
 * volatile cancelled flag, which work and writeCache poll. outcome and broadcast build and send
 * the result intents. readCache and writeCache move an AudioCacheMap to and from the app's private
 * files.
 */
package com.rennono.DonkeySounds;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that AudioCacheService starts. Each start intent is worked on its own
 * thread, and the service stops itself when the last one has ended. Stopping it before then
 * (stopService) sets cancelled, which the work checks. Outcomes go out as local broadcasts that
 * carry the start intent's extras.
 */
abstract class BackgroundService
        extends Service {

    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * Set by the services that are started with startForegroundService, which Android requires to
     * go foreground at once. The "audio_cache" channel is the one AudioCacheService creates.
     */
    private final boolean foreground;

    volatile boolean cancelled;
    /**
     * Touched only on the main thread, incremented in onStartCommand and decremented by the posted
     * runnable, so it needs no lock.
     */
    private int runningCount;

    BackgroundService() {
        this(false);
    }

    BackgroundService(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Runs on a background thread.
     */
    abstract void work(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (foreground) {
            // Called on every start with the same notification id, before the work thread exists,
            // so going foreground never waits on the work.
            startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .build());
        }
        runningCount++;

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                work(intent);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runningCount--;
                        // onStartCommand runs on the main thread too, so a new start has either
                        // raised the count before this check or comes after the stop.
                        if (runningCount <= 0) {
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                });
            }
        }).start();

        // Work lost with the process is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only a flag: running threads see it at their next check and end their work themselves.
        cancelled = true;
        super.onDestroy();
    }

    Intent outcome(String action, Intent startIntent) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the start intent's extras, which is how a listener matches an outcome to its
        // request.
        intent.putExtras(startIntent);

        return intent;
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the app's private file fileName into cache. A missing file throws FileNotFoundException.
     */
    void readCache(String fileName, AudioCacheMap cache) throws IOException {
        try (InputStream input = new BufferedInputStream(openFileInput(fileName))) {
            cache.read(input);
        }
    }

    /**
     * Writes cache to the app's private file fileName through a temporary file, so that a failed or
     * cancelled save leaves the old file whole. Returns false when cancelled.
     */
    boolean writeCache(String fileName, AudioCacheMap cache) throws IOException {
        String temporaryName = fileName + ".tmp";
        // MODE_PRIVATE replaces any temporary file left by an earlier attempt.
        try (OutputStream output = new BufferedOutputStream(openFileOutput(temporaryName, MODE_PRIVATE))) {
            cache.write(output);
        }

        File temporaryFile = getFileStreamPath(temporaryName);
        // Checked only after the whole write, so a cancelled save never replaces the file.
        if (cancelled) {
            temporaryFile.delete();
            return false;
        }
        // A failed rename becomes an IOException, so callers report ERROR; the temporary file
        // stays behind.
        if (!temporaryFile.renameTo(getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }

        return true;
    }
}
