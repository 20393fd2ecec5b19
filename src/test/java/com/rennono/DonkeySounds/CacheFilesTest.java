/*
 * Exercises saving, loading and merging named cache files through AudioCacheService, driven by
 * AudioCacheHost, which delivers command intents and records the broadcasts sent back. Cache files
 * are written and read directly with AudioCacheMap in the service's private files directory. This
 * lets a test prepare a file before loading it, or check what a save put on disk. The local HTTP
 * server from FileDownloaderTest supplies real downloads.
 */
package com.rennono.DonkeySounds;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    private final AudioCacheHost host = new AudioCacheHost();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host.create();
        // The request list is thrown away, since these tests need files served, not a count of
        // requests.
        server = FileDownloaderTest.serve(new ArrayList<>());
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    /**
     * Writes a cache file that holds key, kept, with the file name fileName.
     */
    private void writeCacheFile(String name, String key, String fileName) throws Exception {
        // Every file these tests load is registered first, including missing.cache, which is
        // registered but never written.
        AudioCacheService.registerCache(name, null);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFileName(key, fileName);
        cache.setKeep(key, true);
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place readCacheFile reads from and the loads below find their files.
        try (FileOutputStream output = new FileOutputStream(host.service.getFileStreamPath(name))) {
            cache.write(output);
        }
    }

    /**
     * Reads a file from disk so a test can check what a save or download recorded, apart from what
     * the service holds in memory.
     */
    private AudioCacheMap readCacheFile(String name) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        try (FileInputStream input = new FileInputStream(host.service.getFileStreamPath(name))) {
            cache.read(input);
        }

        return cache;
    }

    @Test
    public void saveWritesTheCurrentFile() throws Exception {
        String key = FileDownloaderTest.url(server, "/save.wav");
        host.deliver("LOAD_CACHE=save.cache");
        host.deliver("DOWNLOAD=" + key);
        // Clears what the load and download sent, so the next assertion sees only the reply to the
        // conditional save.
        host.broadcasts.clear();

        // An empty name targets the current file; the download already recorded its item in
        // save.cache, so with only-if-changed nothing at all is broadcast.
        host.deliver(AudioCacheHost.intent("SAVE_CACHE=").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(new ArrayList<>(), host.actions());

        host.deliver("SAVE_CACHE=copy.cache");
        assertEquals("copy.cache", host.last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        for (String name : new String[] {"save.cache", "copy.cache"}) {
            AudioCacheMap saved = readCacheFile(name);
            assertTrue(saved.isCached(key));
            assertEquals(host.service.getItemPath(key), saved.getPath(key));
        }
    }

    @Test
    public void loadMakesTheFileCurrent() throws Exception {
        String key = "http://127.0.0.1/load/bray.wav";
        writeCacheFile("load.cache", key, "a9.wav");
        AudioCacheService.registerCache("missing.cache", null);

        // Loading a file that does not exist reports ERROR yet still makes that name current.
        host.deliver("LOAD_CACHE=missing.cache");
        assertEquals("ERROR", host.actions().get(0));
        assertEquals("missing.cache", host.service.currentFileName);

        // A load asked for while a save runs waits for it
        host.service.setItemStatus(key, CacheItem.CacheItemStatus.READY);
        // Both commands are started directly with their own start ids and without settling in
        // between, so the load arrives before the save has run.
        host.controller.withIntent(AudioCacheHost.intent("SAVE_CACHE=")).startCommand(0, 100);
        host.controller.withIntent(AudioCacheHost.intent("LOAD_CACHE=load.cache")).startCommand(0, 101);
        // Only the saver has been started so far; a load that did not wait would show an
        // AudioCacheLoader intent here.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        }
        host.settle();

        // SAVED comes right before the final LOADED, so the save finished before the load
        // reported.
        assertEquals("SAVED", host.actions().get(host.actions().size() - 2));
        assertEquals("load.cache", host.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("load.cache", host.service.currentFileName);
        assertTrue(host.service.isItemCached(key));
        // The stored file name a9.wav is joined to the cache directory with a slash to form the
        // item path.
        assertEquals(host.service.getCachePath() + "/a9.wav", host.service.getItemPath(key));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws Exception {
        String key = "http://127.0.0.1/merge/bray.wav";
        writeCacheFile("merge.cache", key, "a8.wav");
        // An entry already in the current cache, checked after the merge to show that merging
        // keeps it.
        host.service.setItemStatus("http://127.0.0.1/merge/current.wav", CacheItem.CacheItemStatus.QUEUED);

        host.service.startService(new Intent(host.service, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "merge.cache")
                .putExtra("com.example.DonkeySounds.extra.MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("merge.cache", host.last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(host.service.isItemCached(key));
        assertTrue(host.service.isItemAvailable("http://127.0.0.1/merge/current.wav"));
        // The merged file is deleted, recorded as not found and unregistered.
        assertFalse(host.service.getFileStreamPath("merge.cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.service, "merge.cache"));
        assertNull(AudioCacheService.getCache("merge.cache"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String key = FileDownloaderTest.url(server, "/late.wav");
        AudioCacheService.registerCache("first.cache", null);
        AudioCacheService.registerCache("second.cache", null);
        host.deliver("LOAD_CACHE=first.cache");

        host.service.queueDownload(key);
        host.deliver("LOAD_CACHE=second.cache");

        assertEquals(key, host.last("DOWNLOADED").getStringExtra("com.example.DonkeySounds.extra.FROM_URI"));
        // The finished download is not added to second.cache, now current, but is written into
        // first.cache on disk.
        assertFalse(host.service.isItemAvailable(key));
        assertTrue(readCacheFile("first.cache").isCached(key));

        host.deliver("LOAD_CACHE=first.cache");
        assertTrue(host.service.isItemCached(key));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, host.service.getItem(key).status);
    }
}
