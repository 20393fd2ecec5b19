/*
 * Tests FileDownloader through AudioCacheService against a local HttpServer, and provides that
 * server and its URL builder to CacheFilesTest. The server serves fixed audio bytes, an HTML page,
 * a 404 and a slow stream, chosen by path prefix. Each test sends download commands, lets the
 * service run, and then checks the files on disk, the item statuses, the broadcasts and the
 * foreground notification. The server's request list shows how many times the network was actually
 * hit.
 */
package com.rennono.DonkeySounds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Holds 30000 bytes of index * 7 cut to a byte, so index 40 gives 280, stored as 24; the
     * varying pattern lets assertArrayEquals catch shifted or truncated copies.
     */
    static final byte[] SOUND = new byte[30000];

    static {
        for (int index = 0; index < SOUND.length; index++) {
            SOUND[index] = (byte) (index * 7);
        }
    }

    private final AudioCacheHost host = new AudioCacheHost();
    private HttpServer server;
    /**
     * Server handler threads add to this list while the test thread reads its size, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Serves SOUND as audio/wav, "/page*" as text/html, "/missing*" as 404 and "/slow*" a chunk at
     * a time, on 127.0.0.1.
     */
    static HttpServer serve(List<String> requests) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow response run while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the path is recorded and matched, so a query such as ?size=2 does not change
            // what is served.
            requests.add(path);
            // Only /page paths get text/html; all others, 404s included, are labelled audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
            try (OutputStream output = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                else if (path.startsWith("/slow")) {
                    // Declares 500000 bytes and sends them 1000 at a time with a 20 ms pause, so
                    // the transfer takes at least ten seconds, long enough to stop it midway.
                    exchange.sendResponseHeaders(200, 500 * 1000);
                    for (int chunk = 0; chunk < 500; chunk++) {
                        output.write(SOUND, 0, 1000);
                        output.flush();
                        Thread.sleep(20);
                    }
                }
                else {
                    exchange.sendResponseHeaders(200, SOUND.length);
                    output.write(SOUND);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();

        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        host.create();
        server = serve(requests);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    @Test
    public void downloadsTwoSoundsAtOnce() throws Exception {
        String first = url(server, "/sounds/first.wav");
        String second = url(server, "/sounds/second.wav?size=2");
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        // Started by a direct call rather than an intent; it returns true and puts the service in
        // the foreground on channel audio_cache.
        assertTrue(host.service.downloadItem(first, false, false, null));
        Notification foreground = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("audio_cache", foreground.getChannelId());
        host.deliver(AudioCacheHost.intent("DOWNLOAD=" + second)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        // Collects the FROM_URI and TO_PATH pairs of DOWNLOADING and DOWNLOADED broadcasts; each
        // sound must appear exactly twice, both times naming its final path.
        List<String> sent = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith(".DOWNLOADING") || intent.getAction().endsWith(".DOWNLOADED")) {
                sent.add(intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI") + " " + intent.getStringExtra("com.example.DonkeySounds.extra.TO_PATH"));
            }
        }
        for (String key : new String[] {first, second}) {
            String path = host.service.getItemPath(key);
            // The query in the second URL does not end up in the file name, which still ends in
            // .wav.
            assertTrue(path.endsWith(".wav"));
            assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
            assertTrue(host.service.isItemCached(key));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, host.service.getItem(key).status);
            assertEquals(2, Collections.frequency(sent, key + " " + path));
        }
        assertNotEquals(host.service.getItemPath(first), host.service.getItemPath(second));
        // The application shadow records the broadcast from the autoplay PendingIntent, which is
        // apart from host.broadcasts.
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // The foreground ends once both downloads are done.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aCachedSoundIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String key = url(server, "/again.wav");
        host.deliver("DOWNLOAD=" + key);
        // requests counts hits on the server; the second plain DOWNLOAD is answered from the cache
        // with ALREADY_IN_CACHE and no new request.
        assertEquals(1, requests.size());

        host.deliver("DOWNLOAD=" + key);
        assertEquals(1, requests.size());
        assertEquals(host.service.getItemPath(key), host.last("ALREADY_IN_CACHE").getStringExtra("com.example.DonkeySounds.extra.TO_PATH"));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // EXTRA_OVERWRITE forces a new fetch even though the item is cached.
        host.deliver(AudioCacheHost.intent("DOWNLOAD=" + key).putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        assertEquals(2, requests.size());
        assertEquals("DOWNLOADED", host.actions().get(host.actions().size() - 1));
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        // /missing.wav fails on its 404 status and /page.wav on its text/html type despite the
        // .wav name. Each time the ERROR message names the reason, the status becomes ERROR, and
        // no file remains at the item path.
        for (String path : new String[] {"/missing.wav", "/page.wav"}) {
            String key = url(server, path);
            host.deliver("DOWNLOAD=" + key);

            String message = host.last("ERROR").getStringExtra("com.example.DonkeySounds.extra.FILE");
            assertTrue(message, message.contains(path.equals("/page.wav") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheItemStatus.ERROR, host.service.getItem(key).status);
            assertFalse(new File(host.service.getItemPath(key)).exists());
        }
    }

    @Test
    public void aStoppedDownloadIsCancelled() throws Exception {
        String key = url(server, "/slow.wav");
        NotificationManager notificationManager = (NotificationManager) host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Queued rather than delivered, so the slow transfer runs in the background while settle
        // polls the notification.
        host.service.queueDownload(key);

        // Runs until the progress shows the file name in the notification
        host.settle(() -> {
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return notification != null && host.service.getItemFileName(key).equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // Stopping FileDownloader mid-transfer must mark the item CANCELLED, delete the partial
        // file and end the foreground.
        host.service.stopService(new Intent(host.service, FileDownloader.class));
        host.settle();

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, host.service.getItem(key).status);
        assertFalse(new File(host.service.getItemPath(key)).exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
