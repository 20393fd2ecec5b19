/*
 * Runs the app's audio cache as an Android service. One AudioCacheMap, keyed by source URI, is
 * current. The service starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services and reacts to their local broadcasts through four inner receivers.
 * Its public methods and onStartCommand queue downloads, delete items, and switch, load or save
 * cache files, while the receivers update item status and rebroadcast results. Shared state ties
 * the parts together: the current, loading, saving and queued file names, the pending download
 * keys, a count of active downloads that keeps the service in the foreground, and change and save
 * times that decide whether a save is due.
 */
package com.rennono.DonkeySounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this instance either by binding, through the LocalBinder returned from onBind, or
 * by sending actions to onStartCommand. Every receiver and method runs against the same fields, so
 * the pending set and the download count must stay in step across all of them.
 */
public class AudioCacheService
        extends    Service
        implements AudioCacheControl {

    /**
     * Receives the outcome of AudioCacheUpdater, which FileDownloaderReceiver starts when a
     * download belongs to a cache file other than the current one. On every outcome, a key this
     * service counted as pending frees its slot in the active download count.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            // A saved result is the only case that rebroadcasts DOWNLOADED and may fire the
            // autoplay intent. CANCELLED and ERROR only release the slot.
            if ("com.example.DonkeySounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay?
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires before the bookkeeping, so playback does not wait for the
                    // save or for the foreground to stop.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is dropped silently, and the download
                                // is still recorded as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            { }
                        }
                    }

                    // Only keys still in pendingDownloads decrement the counter. A key this
                    // service never queued is rebroadcast without touching the count, which would
                    // otherwise fall out of step.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set goes back to null when empty. isPendingDownload treats
                                // null as "nothing pending", and addPendingDownload recreates the
                                // set on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The counter is clamped at zero so an extra result cannot push it
                        // negative. When the last download ends, the current cache is saved if it
                        // changed, and stopForeground(true) also removes the progress
                        // notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
			else if ("com.example.DonkeySounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
            else if ("com.example.DonkeySounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress and results. A broadcast is handled only when it names the
     * current cache file or when its URI key is already in the current map, so downloads for other
     * cache files do not change this map's statuses.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A null or missing cache file name counts as not current. For example, a download
            // started while "a" was current still counts as current only while currentFileName is
            // "a".
            boolean isCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            String key;
            String path;

            // A DOWNLOADING broadcast marks the key pending but does not raise
            // activeDownloadCount. Only downloadItem, through startForegroundNotification, does
            // that.
            if ("com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    path = intent.getStringExtra("com.example.DonkeySounds.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    // The pending set ignores duplicates, so a key already added by downloadItem
                    // stays a single entry.
                    addPendingDownload(key);

                    broadcastDownloading(key, path);
                }
            }

            // This check stands apart from the else-if chain below. The actions are distinct
            // strings, so at most one branch matches.
            if ("com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Check download info
                boolean endForegroundService = false;
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A known key is recorded in the current map even when the broadcast names
                    // another cache file. In that case the forwarding block below also runs.
                    if (isCurrentFile || cache.contains(key)) {
                        path = intent.getStringExtra("com.example.DonkeySounds.extra.TO_PATH");

                        // A finished download is marked to be kept, and its status becomes
                        // DOWNLOADED. Both calls go through the map's status listener, which
                        // updates lastChangeTime.
                        cache.setKeep(key, true);
                        cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                        // Autoplay?
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // This test must run before the key is removed from pendingDownloads
                        // below, because isPendingDownload would then return false and the
                        // foreground slot would never be released.
                        if (isCurrentFile || isPendingDownload(key)) {
                            endForegroundService = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        if (endForegroundService) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there
                    if (!isCurrentFile) {
                        // For another cache file, the path is read again here because the block
                        // above may have been skipped.
                        path = intent.getStringExtra("com.example.DonkeySounds.extra.TO_PATH");

                        // All three values must be present for AudioCacheUpdater to record the
                        // file. Otherwise the result for that other cache file is dropped.
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent("com.example.DonkeySounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay flag and
                            // intent, then sets the file name, key and path under this service's
                            // own extra names.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            serviceIntent.putExtra(EXTRA_KEY, key);
                            serviceIntent.putExtra(EXTRA_PATH, path);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.example.DonkeySounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    long progressBytes = intent.getLongExtra("com.example.DonkeySounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.DonkeySounds.extra.TOTAL_BYTES", 0);

                    path = intent.getStringExtra("com.example.DonkeySounds.extra.TO_PATH");
                    // The notification text is the part of the path after the last '/', or after
                    // the last '\' when there is no '/'. For example, "/music/cache/a1.mp3" shows
                    // "a1.mp3", and a path with neither separator is shown whole.
                    String message = "";
                    if (path != null) {
                        int separatorPosition = path.lastIndexOf('/');
                        if (separatorPosition < 0) {
                            separatorPosition = path.lastIndexOf('\\');
                        }
                        if (separatorPosition >= 0) {
                            message = path.substring(separatorPosition + 1);
                        } else {
                            message = path;
                        }
                    }

                    // The shared builder keeps this text and progress for later builds until
                    // something sets them again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id that startForeground used, so the foreground notification
                    // is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.DonkeySounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.DonkeySounds.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the text is broadcast in the FILE extra of an ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE value.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.DonkeySounds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.DonkeySounds.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A normal load counts only for the file named in
     * loadingFileName, or for the current file. A merge-and-delete load folds another file into
     * the current map and then deletes that file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.DonkeySounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // In merge mode, mergeCache decides the outcome, and loadingFileName is left
                    // unchanged.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.DonkeySounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Passing true merges the map in use into the map registered under this
                        // name, keeping its URL information before that map becomes current.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // The load counts as a change, so the next onlyIfChanged save or
                        // saveCurrentCache call writes the file.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.DonkeySounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for any file other than the one loading is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.DonkeySounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.DonkeySounds.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in preferences, so later isNotFound checks
                // for that name return true.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.DonkeySounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.DonkeySounds.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored. Only the file being loaded normally reports an
                // error and clears loadingFileName.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

        /**
         * Returns true only when a map is registered under fileName and fileName is not the
         * current file. For example, with current "a" and merged file "b", the map for "b" absorbs
         * the current map, becomes current and is registered as "a". The file for "b" is then
         * deleted, notfound_b is set to true, and the entry for "b" leaves the registry.
         */
        private boolean mergeCache(String fileName) {
            boolean result = false;

            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                AudioCacheMap cache = getCache(fileName);
                if (cache != null) {
                    // The loaded map gets the service's listeners, so its evictions and status
                    // changes are broadcast like those of the map it replaces.
                    cache.evictionListener = evictionListener;
                    cache.statusListener = cacheStatusListener;

                    // The identity check avoids merging a map into itself. A null current map
                    // leaves nothing to merge.
                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                        // Transfer old urls map to new cache
                        cache.merge(AudioCacheService.this.cache);
                    }

                    AudioCacheService.this.cache = cache;

                    // Registering under the current name lets a later save of that name find the
                    // merged map with getCache.
                    registerCache(currentFileName, AudioCacheService.this.cache);

                    // Delete the cache file
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The outcome of the delete is not used. The file is marked not found
                        // below whether or not the delete succeeds.
                        FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                            }
                        });
                        fileDeleter.execute(path);
                    }

                    // Mark as not found in preferences
                    markNotFound(AudioCacheService.this, fileName);

                    // Remove the cache from the cache list
                    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }

                    result = true;
                }
            }

            return result;
        }
    }

    /**
     * Receives AudioCacheSaver results for the file named in savingFileName. Every outcome clears
     * that name and then starts any load that startLoad queued while the save was running.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.DonkeySounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // status change or load updates lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.DonkeySounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // savingFileName must be cleared before startLoad below, or startLoad would
                    // see a save in progress and queue the file again instead of loading it.
                    savingFileName = "";

                    // Do we have something to load?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoad does nothing when this name is already loading. The queue is
                        // cleared in that case too.
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.DonkeySounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    // A cancelled save still frees the saving slot, so a queued load is not held
                    // back.
                    savingFileName = "";

                    // Do we have something to load?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.DonkeySounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    // After an error, the file is not marked saved, so hasChangedSinceSave stays
                    // true and a later save can retry.
                    savingFileName = "";

                    // Do we have something to load?
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Extra keys are shared with the services and receivers this class talks to. Changing one
     * string breaks the match on the other side.
     */
    public static final String
            EXTRA_KEY              = "com.example.DonkeySounds.extra.KEY",
            EXTRA_PATH             = "com.example.DonkeySounds.extra.PATH",
            EXTRA_FILENAME         = "com.example.DonkeySounds.extra.FILENAME",
            EXTRA_AUTOPLAY         = "com.example.DonkeySounds.extra.AUTOPLAY",
            EXTRA_AUTOPLAY_INTENT  = "com.example.DonkeySounds.extra.AUTOPLAY_INTENT",
            EXTRA_OVERWRITE        = "com.example.DonkeySounds.extra.OVERWRITE",
            EXTRA_ERROR_MESSAGE    = "com.example.DonkeySounds.extra.ERROR_MESSAGE",
            EXTRA_TIMESTAMP        = "com.example.DonkeySounds.extra.TIMESTAMP",
            EXTRA_ONLY_IF_CHANGED  = "com.example.DonkeySounds.extra.ONLY_IF_CHANGED",
            EXTRA_AUDIO_CACHE_FILENAME = "com.example.DonkeySounds.extra.AUDIO_CACHE_FILENAME";

    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM do nothing beyond
     * starting the service.
     */
    public static final String ACTION_START                = "com.example.DonkeySounds.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE           = "com.example.DonkeySounds.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE           = "com.example.DonkeySounds.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM             = "com.example.DonkeySounds.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD             = "com.example.DonkeySounds.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE               = "com.example.DonkeySounds.AudioCache.action.DELETE";

    /**
     * Capacity passed to each AudioCacheMap this service creates.
     */
    private static final int cacheSize = 1024;

    /**
     * A process-wide registry of maps keyed by cache file name, shared by every instance. A
     * ConcurrentHashMap is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * An empty name means no load or save is in progress. onCreate sets both to empty before any
     * receiver can read them.
     */
    private String loadingFileName;
    private String savingFileName;
    String currentFileName = "";
    /**
     * A file whose load was asked for during a save. It is started when the saver reports back.
     */
    private String queuedFileName = "";

    /**
     * Keys with a download started or reported as running. The field is null whenever no download
     * is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * One is added per call to startForegroundNotification and one is subtracted per finished,
     * cancelled or failed pending download. At zero, the service leaves the foreground.
     */
    private int activeDownloadCount;

    /**
     * A save is due only when lastChangeTime is later than lastSaveTime. Both start at 0, so a new
     * service sees no changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private CacheStatusListener statusListener;

    /**
     * Reports map evictions: a deleted file is broadcast as DELETED, and a file that could not be
     * deleted is broadcast as an error naming its path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created before onCreate runs. onCreate replaces it only when it is null or the shared EMPTY
     * map.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheSize, evictionListener);

    /**
     * Local broadcasts reach only receivers in this app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    static int getDefaultCacheSize() {
        return cacheSize;
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when no map
     * is registered under that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }

        return result;
    }

    /**
     * A null map removes the entry, so the registry never holds null values. Empty names are
     * ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                cacheMaps.put(fileName, audioCacheMap);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * fileName must not be null. An empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return result;
    }

    /**
     * The flag is stored as "notfound_" plus the file name. apply() writes it in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, so the map can be
     * found by that name with getCache. A second request for the name already being saved is
     * skipped. A different name replaces savingFileName, so only its result is then matched.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;

                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns an empty string when the cache is null, which is the case after onDestroy.
     */
    public String getCachePath() {
        String result = "";
        if (cache != null) {
            result = cache.getFolderPath();
        }

        return result;
    }

    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A load asked for while a save runs waits until the saver reports back
            if (savingFileName != null && savingFileName.length() > 0) {
                queuedFileName = fileName;
            }
            else if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // The name is set before the service starts, so the loader's broadcast always
                // finds it.
                loadingFileName = fileName;

                startService(intent);

                // Starting the queued file directly also clears it from the queue, so the saver
                // receiver will not load it a second time.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Each call counts one active download. Every call reposts the same notification id, so the
     * service stays in the foreground under a single notification until the count returns to zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only defers to the platform. Nothing in the cache is released on low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Built once and reused for every notification. Its channel id, "audio_cache", matches the
     * channel created in onCreate, and values set on it, such as text and progress, carry into
     * later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * An ArraySet keeps one entry per key, so adding a key twice does not change its count.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    void saveCache(String fileName) {
        // Start saving
        startSaving(fileName, cache);
    }

    /**
     * Skips the save when nothing has changed since the last successful save. An empty
     * currentFileName is also ignored by startSaving.
     */
    private void saveCurrentCache() {
        // Only if something has changed
        if (hasChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Makes fileName current. A map already registered under that name is reused and, when
     * keepCurrentCacheInfo is set, absorbs the URL information of the map in use. Otherwise a
     * fresh map is registered and a load is started, or queued if a save is running.
     */
    void switchCache(String fileName, boolean keepCurrentCacheInfo) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(cacheSize, evictionListener);
            this.cache.statusListener = cacheStatusListener;

            registerCache(fileName, this.cache);

            // Not in memory yet, so load it
            startLoad(fileName);
        }
        else {
            cache.evictionListener = evictionListener;
            cache.statusListener = cacheStatusListener;

            // Keep URL information?
            if (keepCurrentCacheInfo && this.cache != null && cache != this.cache) {
                // Add old URL information to loaded cache
                cache.merge(this.cache);
            }

            this.cache = cache;
        }

        // The current name changes in both branches, even when the data is still loading.
        currentFileName = fileName;
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or has
     * just been queued. Returns false for an empty key, a null cache or no network. Only a queued
     * download enters the foreground and counts one active download.
     */
    public boolean downloadItem(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        boolean result = false;

        // A key that is already pending returns true without a second request, so repeated taps
        // start only one download.
        if (!isPendingDownload(key)) {
            if (cache != null && key != null && key.length() > 0 ) {

                boolean proceed = true;
                String path = "";

                // With overwrite set, the cache check is skipped and the item is downloaded again.
                if (!overwrite) {
                    // Exit if already in cache (and not an overwrite)
                    if (cache.isCached(key)) {
                        path = cache.getPath(key);
                        File file = new File(path);
                        // A cached entry whose file is gone from disk falls through and is
                        // downloaded again.
                        if (file.exists()) {
                            cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                            broadcastAlreadyInCache(key, path);
                            proceed = false;
                            result = true;
                        }
                    }
                }

                // Without a network, the call returns false and no state changes. That includes a
                // cached entry whose file is missing.
                if (proceed && NetworkChecker.isAvailable()) {
                    // Entering the foreground first counts this download. Every later path that
                    // releases a pending key undoes exactly one such count.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());

                    cache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);

                    File cacheFolder = new File(cache.getFolderPath());
                    // Creates the cache folder when it is missing. If the folder already exists,
                    // nothing changes.
                    cacheFolder.mkdirs();

                    // Generate the file name to store it
                    String outputFile = cache.generateFileName(key);
                    // The generated name is stored before getPath below, so the downloader's
                    // target path already includes it.
                    cache.setFileName(key, outputFile);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.example.DonkeySounds.extra.FROM_URI", key);
                    intent.putExtra("com.example.DonkeySounds.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.example.DonkeySounds.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The cache file name goes with the request, so result broadcasts can tell
                    // whether they belong to the map that is current when they arrive.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                    }

                    // The downloader is always told not to overwrite, whatever value the caller
                    // passed.
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.DonkeySounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);

                    // The key becomes pending only after the service start is requested. Result
                    // broadcasts arrive later through the main thread.
                    addPendingDownload(key);

                    // Tell the caller that the item has been queued for download
                    result = true;
                }
            }
        }
        else {
            // Already being downloaded
            result = true;
        }

        return result;
    }

    /**
     * Returns false for a null key or when no download is pending.
     */
    boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * A plain download request: no overwrite, no autoplay and no intent.
     */
    public boolean queueDownload(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * Returns true whenever the key is cached, even when the path is empty or the delete later
     * fails. The outcome of the file delete arrives later through the callback as DELETED or an
     * error broadcast.
     */
    public boolean deleteItem(final String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);

                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cache.setKeep(key, false);
                                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);

                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        // Execute
                        fileDeleter.execute(path);
                    }
                    else {
                        // A file that is already gone is marked the same way at once, and no
                        // DELETED broadcast is sent.
                        cache.setKeep(key, false);
                        cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * After onDestroy the cache is null, and callers get CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String key) {
        CacheItem result;

        if (cache != null) {
            result = cache.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * These lookups return false or an empty string when the cache is null, and otherwise defer to
     * the current map.
     */
    public boolean isItemAvailable(String key) {
        boolean result = false;

        if (cache != null) {
            result = cache.contains(key);
        }

        return result;
    }

    public boolean isItemCached(String key) {
        boolean result = false;

        if (cache != null) {
            result = cache.isCached(key);
        }

        return result;
    }

    public String getItemPath(String key) {
        String result = "";

        if (cache != null) {
            result = cache.getPath(key);
        }

        return result;
    }

    public String getItemFileName(String key) {
        String result = "";

        if (cache != null) {
            result = cache.getFileName(key);
        }

        return result;
    }

    /**
     * Each setter does nothing while the cache is null. Otherwise the change reaches
     * cacheStatusListener through the map.
     */
    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public void setItemKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setKeep(key, keep);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    /**
     * For example, a change at 2000 after a save at 1500 returns true, and a save at 2500 then
     * makes it false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Every broadcast below uses the default category, which the receivers in this class also
     * require in their filters.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE value, so listeners cannot tie this error to one item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DonkeySounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key,  String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DonkeySounds.extra.FROM_URI", key);
        intent.putExtra("com.example.DonkeySounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, the key goes in FILE and the text goes in the error
     * message extra.
     */
    void broadcastErrorMessage(String key,  String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.example.DonkeySounds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key,  String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DonkeySounds.extra.FROM_URI", key);
        intent.putExtra("com.example.DonkeySounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key,  String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DonkeySounds.extra.FROM_URI", key);
        intent.putExtra("com.example.DonkeySounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key,  String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DonkeySounds.extra.FROM_URI", key);
        intent.putExtra("com.example.DonkeySounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the platform to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcasting, the notification channel and the current map, then registers the four
     * receivers. Each is guarded by a null check, so it is registered only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Before O, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence audioManagerNotificationChannel = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    audioManagerNotificationChannel,
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // The visibility of a notification's content on the lock screen.
            channel.setShowBadge(false); // A boolean value indicating whether the launcher should show a badge for the notification channel, if supported.
            channel.enableLights(false); // A boolean value indicating whether notifications posted to this channel can display notification lights, on devices that support this feature.
            channel.enableVibration(false); // A boolean value indicating whether notification posted to this channel should vibrate.
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize, evictionListener);
        }

        // The status listener is attached here, after the map is chosen, so every status change
        // updates lastChangeTime and is broadcast.
        cache.statusListener = cacheStatusListener;

    	if(downloaderReceiver == null){	    	
    		IntentFilter filter = new IntentFilter("com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.example.DonkeySounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.DonkeySounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.DonkeySounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.DonkeySounds.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		broadcastManager.registerReceiver(downloaderReceiver, filter);
    	}

        if(saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.example.DonkeySounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.DonkeySounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.DonkeySounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing the name together with registration means no saver result is matched until
            // a save starts.
            savingFileName = "";
        }

        if(loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.example.DonkeySounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.DonkeySounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.DonkeySounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.DonkeySounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if(updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.example.DonkeySounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.DonkeySounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.DonkeySounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so no broadcast can change state during teardown. The final
     * save must run before the cache field is set to null, because saveCache passes that field to
     * startSaving.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must not be null, since the action is compared with equals.
        String action = intent.getAction();
        String fileName;
        boolean onlyIfChanged;
        boolean autoplay;
        String key;

        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing name falls back to the current file. If that is empty too,
                // startSaving ignores the request.
                boolean saveCurrent = (fileName == null || fileName.length() == 0);
                if (saveCurrent && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With onlyIfChanged set, the save is skipped when nothing has changed since the
                // last save.
                onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(fileName);
                }
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name reloads the current file. The current map stays in place until the
                // loader reports LOADED.
                boolean loadCurrent = (fileName == null || fileName.length() == 0);
                if (loadCurrent && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Another file becomes current at once, and its LOADED then applies the data
                else if (!loadCurrent && !fileName.equals(currentFileName)) {
                    switchCache(fileName, false);
                }
                startLoad(fileName);
            }
            else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing to do for this action
            }
            else if (action.equals(ACTION_DOWNLOAD)) {
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                // The result of downloadItem is not used here. Callers see the outcome only
                // through broadcasts.
                downloadItem(key, overwrite, autoplay, pendingIntent);
            }
            else if (action.equals(ACTION_DELETE)) {
                key = intent.getStringExtra("com.example.DonkeySounds.extra.FROM_URI");
                // Any result of the delete is reported through broadcasts, not returned to the
                // sender.
                deleteItem(key);
            }
        }

        // The platform does not restart the service with this command after it is killed.
        return START_NOT_STICKY;
	}

    @Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Every status change in the current map lands here. It updates lastChangeTime so the next
	 * save is due, broadcasts the status name with the key in FILE, and then passes the change to
	 * statusListener when one is set.
	 */
	private AudioCacheControl.CacheStatusListener cacheStatusListener = new AudioCacheControl.CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.DonkeySounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.DonkeySounds.extra.STATUS", status.name());
			intent.putExtra("com.example.DonkeySounds.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
}
