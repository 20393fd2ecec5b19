/*
 * Robolectric tests of AudioCacheService's item model, run through AudioCacheHost. Each test gets
 * a fresh service from create and destroys it afterwards, so receivers and services don't leak
 * between tests. Files are made in the real cache folder to check that delete, a failed delete and
 * eviction act on the disk. merge is tested on bare maps.
 */
package com.rennono.DonkeySounds;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheModelTest {

    private final AudioCacheHost host = new AudioCacheHost();

    @Before
    public void setUp() {
        host.create();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /**
     * A kept item of the current cache whose file is a new file (or, with content, a folder) of
     * the cache folder.
     */
    private File cachedFile(String key, boolean folder) throws Exception {
        // generateFileName checks the disk as well as the map, so the name is new even when files
        // remain from other tests.
        String fileName = host.service.cache.generateFileName(key);
        File file = new File(host.service.getCachePath(), fileName);
        file.getParentFile().mkdirs();
        if (folder) {
            // With folder set, the item's file is a directory holding one file, which File.delete
            // can't remove because it isn't empty.
            file.mkdir();
            file = new File(file, "content");
        }
        file.createNewFile();
        // The name is set on the map directly, as AudioCacheControl has no file-name setter.
        host.service.cache.setFileName(key, fileName);
        host.service.setItemKeep(key, true);

        return file;
    }

    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        AudioCacheControl control = (AudioCacheControl) ((LocalBinder<?>) host.service.onBind(new Intent())).getService();
        String key = "http://127.0.0.1/items/bray.mp3";

        control.setItemStatus(key, CacheItem.CacheItemStatus.QUEUED);
        // Idled before reading, because local broadcasts are delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.example.DonkeySounds.extra.STATUS"));
        assertEquals(key, change.getStringExtra("com.example.DonkeySounds.extra.FILE"));

        CacheItem unknown = control.getItem("http://127.0.0.1/items/unknown.mp3");
        assertEquals(CacheItem.CacheItemStatus.READY, unknown.status);
        assertEquals("", unknown.fileName);
        assertFalse(control.isItemAvailable("http://127.0.0.1/items/unknown.mp3"));
        // setItemStatus added the key, so it is available even though it has no file and is not
        // cached.
        assertTrue(control.isItemAvailable(key));
        assertFalse(control.isItemCached(key));
        assertEquals("", control.getItemPath(key));

        File file = cachedFile(key, false);
        assertTrue(control.isItemCached(key));
        assertEquals(file.getName(), control.getItemFileName(key));
        assertEquals(file.getPath(), control.getItemPath(key));
        // Setting the name and keep left the earlier QUEUED status as it was.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, control.getItem(key).status);
    }

    @Test
    public void deleteRemovesTheFileAndReportsIt() throws Exception {
        String key = "http://127.0.0.1/delete/bray.mp3";
        File file = cachedFile(key, false);

        host.deliver("DELETE=" + key);

        Intent deleted = host.last("DELETED");
        assertEquals(key, deleted.getStringExtra("com.example.DonkeySounds.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.example.DonkeySounds.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(host.service.isItemCached(key));
        assertEquals(CacheItem.CacheItemStatus.READY, host.service.getItem(key).status);
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws Exception {
        String key = "http://127.0.0.1/delete/locked.mp3";
        cachedFile(key, true);
        String path = host.service.getItemPath(key);

        // true only means the delete was started; the failure arrives later as an ERROR broadcast,
        // and the item stays cached.
        assertTrue(host.service.deleteItem(key));
        host.settle();

        Intent error = host.last("ERROR");
        assertEquals("Unable to delete file " + path, error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(key, error.getStringExtra("com.example.DonkeySounds.extra.FILE"));
        assertTrue(host.service.isItemCached(key));
    }

    @Test
    public void itemsPastTheMaximumEvictTheLeastRecentlyUsed() throws Exception {
        String used = "http://127.0.0.1/evict/used.mp3";
        String oldest = "http://127.0.0.1/evict/oldest.mp3";
        host.service.setItemSize(used, 1);
        File file = cachedFile(oldest, false);
        // Fills the map to exactly the default size: used, oldest, and the indexes 2 to size minus
        // 1.
        for (int index = 2; index < AudioCacheService.getDefaultCacheSize(); index++) {
            host.service.setItemSize("http://127.0.0.1/evict/" + index, index);
        }
        // Touching used makes oldest the least recently used.
        host.service.getItem(used);

        // One more key takes the map past its maximum, evicting oldest and deleting its file.
        host.service.setItemSize("http://127.0.0.1/evict/last", 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(host.service.isItemAvailable(oldest));
        assertTrue(host.service.isItemAvailable(used));
        assertEquals(oldest, host.last("DELETED").getStringExtra("com.example.DonkeySounds.extra.FROM_URI"));
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra("com.example.DonkeySounds.extra.TO_PATH"));
    }

    @Test
    public void mergeKeepsTheSourceItemOfAKeyInBoth() {
        AudioCacheMap target = new AudioCacheMap(10, null);
        AudioCacheMap source = new AudioCacheMap(10, null);
        target.setStatus("both", CacheItem.CacheItemStatus.ERROR);
        target.setStatus("target", CacheItem.CacheItemStatus.READY);
        // Both maps have room, so nothing is evicted and only the key present in both is
        // overwritten.
        source.setSizeAndStatus("both", 7, CacheItem.CacheItemStatus.DOWNLOADED);

        target.merge(source);

        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, target.getItem("both").status);
        assertEquals(7, target.getItem("both").size);
        assertTrue(target.contains("target"));
    }
}
