/*
 * Keeps one cache's items in an access-ordered LinkedHashMap, so each get or put moves a key to
 * the end and eviction takes from the front. Every setter goes through item(), which creates a
 * missing key and may evict at once. setStatus then calls statusListener and evict calls
 * evictionListener, both with this map's lock held. write and read share one binary layout, which
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater use to move the map to and from its
 * file.
 */
package com.rennono.DonkeySounds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The items of one cache file, keyed by the sound's URL, and the folder that holds their files.
 * It keeps at most maxSize items: past that the least recently used one goes and its file is
 * deleted. Every call is synchronized, because the saver reads the map on another thread while
 * the service changes it.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * Shared map that holds nothing: an item added to it is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so one swapped on another thread can't
     * turn null between the check and the call.
     */
    volatile AudioCacheControl.CacheStatusListener statusListener;
    volatile EvictionListener evictionListener;

    private final int maxSize;
    private String folderPath = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * With maxSize 0, as in EMPTY, every item made by item() is evicted at once, so a setter
     * writes to an object the map no longer holds.
     */
    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's file is kept: set after a download, cleared after a delete.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.keep);
    }

    /**
     * Never returns null: a copy of the key's item, or the empty item.
     */
    public synchronized CacheItem getItem(String key) {
        // This get counts as a use and moves the key to the end of the order; a missing key is not
        // added.
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The folder path plus the key's file name, or "" when the key has no file name.
     */
    public synchronized String getPath(String key) {
        return pathOf(getFileName(key));
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized String getFolderPath() {
        return folderPath;
    }

    /**
     * Example: "http://host/sounds/bray.mp3?x=1" gives "a1.mp3", or "a2.mp3" when an item or a file
     * of the folder already has that name.
     */
    public synchronized String generateFileName(String key) {
        String name = key.replaceFirst("[?#].*", "").replaceFirst("^[a-zA-Z]+://[^/]*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dotPosition = name.lastIndexOf('.');
        String extension = (dotPosition >= 0) ? name.substring(dotPosition) : "";

        // The names of all items count as used, even items whose file is gone, so two items in the
        // map never share a name.
        Set<String> usedNames = new HashSet<>();
        for (CacheItem item : items.values()) {
            usedNames.add(item.fileName);
        }

        String result;
        int number = 0;
        do {
            number++;
            result = "a" + number + extension;
        } while (usedNames.contains(result) || new File(folderPath, result).exists());

        return result;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        // The listener runs on the caller's thread with this lock held, so it must not wait on
        // another thread that needs this map.
        item(key).status = status;

        AudioCacheControl.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        // Both steps run under one hold of the reentrant lock, so no other thread sees the new
        // size with the old status.
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Every item of the source goes into this map; for a key in both, the source's item stands.
     */
    public void merge(AudioCacheMap source) {
        // Copies the source under the source's lock alone, then inserts under this lock, so the
        // two locks are never held together and two maps merging into each other on two threads
        // can't deadlock.
        Map<String, CacheItem> sourceItems = new LinkedHashMap<>();
        synchronized (source) {
            for (Map.Entry<String, CacheItem> entry : source.items.entrySet()) {
                sourceItems.put(entry.getKey(), entry.getValue().copy());
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : sourceItems.entrySet()) {
                // put replaces an existing key's item whole and moves it to the end; evicting
                // after each put keeps the size at most maxSize, so this map's old items go first
                // and then the source's earliest ones.
                items.put(entry.getKey(), entry.getValue());
                evict();
            }
        }
    }

    /**
     * Writes the folder and the items, least recently used first, in the form that read takes.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream output = new DataOutputStream(stream);
        // Layout: folder in modified UTF-8, item count, then per item the key, file name, size,
        // keep and status name. writeUTF throws for a string over 65535 encoded bytes.
        output.writeUTF(folderPath);
        output.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.fileName);
            output.writeInt(item.size);
            output.writeBoolean(item.keep);
            output.writeUTF(item.status.name());
        }
        output.flush();
    }

    /**
     * Reads what write wrote: the folder replaces this map's own, and the items are added.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        folderPath = input.readUTF();
        for (int count = input.readInt(); count > 0; count--) {
            // Each key goes through item(), so items are appended in saved order; a file holding
            // more than maxSize items evicts the earliest as it reads and deletes their files.
            CacheItem item = item(input.readUTF());
            item.fileName = input.readUTF();
            item.size = input.readInt();
            item.keep = input.readBoolean();
            // valueOf throws IllegalArgumentException on an unknown name, leaving the items read
            // so far in the map.
            item.status = CacheItem.CacheItemStatus.valueOf(input.readUTF());
        }
    }

    private String pathOf(String fileName) {
        return (fileName.length() > 0) ? new File(folderPath, fileName).getPath() : "";
    }

    /**
     * The key's item, added when it is not there. Called with the lock held.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }

        return item;
    }

    /**
     * Removes the least recently used items past maxSize and deletes their files. Called with the
     * lock held.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize) {
            // Read from the entry, as a get would reorder the map under the iterator
            Map.Entry<String, CacheItem> eldest = iterator.next();
            String path = pathOf(eldest.getValue().fileName);
            // Removed before the file is deleted and the listener called, so the listener already
            // sees the map without the key.
            iterator.remove();

            File file = new File(path);
            boolean deleted = (path.length() == 0 || !file.exists() || file.delete());
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onEvicted(eldest.getKey(), path, deleted);
            }
        }
    }
}
