/*
 * Each start intent is one download on its own BackgroundService thread. It sends DOWNLOADING,
 * then PROGRESS at most once per PROGRESS_INTERVAL milliseconds while copying, then a final
 * DOWNLOADED, CANCELLED, or ERROR with ERROR_MESSAGE. All of them carry the start intent's extras,
 * so a listener tells downloads apart by them.
 */
package com.rennono.DonkeySounds;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, several at once, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED by local broadcast. A failed or cancelled download leaves no file.
 */
public class FileDownloader
        extends BackgroundService {

    private static final long PROGRESS_INTERVAL = 250;

    @Override
    void work(Intent intent) {
        File file = new File(intent.getStringExtra("com.example.DonkeySounds.extra.TO_PATH"));

        // Without OVERWRITE a file that is already there is the download
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(outcome("com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }

        broadcast(outcome("com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADING", intent));

        String action = "com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI")).openConnection();
            String acceptHeader = intent.getStringExtra("com.example.DonkeySounds.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.DonkeySounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 fails; getResponseCode returns -1 for a response that
            // isn't valid HTTP, and -1 / 100 is 0, so that fails too.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            // Parameters after ';' are dropped and the type lower-cased, so "Text/HTML;
            // charset=utf-8" matches "text/html"; the list must hold lower-case types.
            if (contentType != null && unacceptableMimeTypes != null &&
                    unacceptableMimeTypes.contains(contentType.replaceFirst(";.*", "").trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + connection.getURL());
            }

            // -1 when the server sends no length; it goes out as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long progressTime = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so stopping the service ends the loop
                // after at most one more read of up to 8192 bytes.
                while (!cancelled && (count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    if (now - progressTime >= PROGRESS_INTERVAL) {
                        progressTime = now;
                        broadcast(outcome("com.example.DonkeySounds.FileDownloader.broadcast.PROGRESS", intent)
                                .putExtra("com.example.DonkeySounds.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.example.DonkeySounds.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Deleted after the streams have closed, so the partial file is gone before CANCELLED
            // is sent.
            if (cancelled) {
                action = "com.example.DonkeySounds.FileDownloader.broadcast.CANCELLED";
                file.delete();
            }
        } catch (IOException | RuntimeException e) {
            action = "com.example.DonkeySounds.FileDownloader.broadcast.ERROR";
            // Some exceptions have no message, so toString gives at least the class name.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            file.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent result = outcome(action, intent);
        if (errorMessage != null) {
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcast(result);
    }
}
