/*
 * A Robolectric test that doubles as a tool: start() reads the system property, while other tests
 * make their own instance and call create, deliver and settle, then read broadcasts. Started
 * services are built by class name and kept in running under that name, so a second start of the
 * same class reuses the instance as Android would. settle loops over looper idling, stop handling
 * and start handling until its condition holds or 20 seconds pass.
 */
package com.rennono.DonkeySounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Android's part for the app, with Robolectric as the host. It creates
 * AudioCacheService, delivers the intents of -Dintents ("ACTION=value ...": FROM_URI for DOWNLOAD
 * and DELETE, FILENAME for LOAD_CACHE and SAVE_CACHE) to onStartCommand, runs each service that
 * the code starts as Android would, lets all the work run until it is done, and prints every
 * AudioCache.broadcast.* local broadcast with its extras. The tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    /**
     * Only AudioCache.broadcast actions with these suffixes are received; the helper services' own
     * broadcasts are not.
     */
    static final String[] BROADCASTS = {"LOADED", "CANCELLED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING",
            "DOWNLOADED", "DELETED", "SAVED", "STATUS_CHANGE"};

    /**
     * Every received broadcast in arrival order; last and actions index this same list.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, in start order.
     */
    final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    private boolean print;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder(intent.getAction().replace("com.example.DonkeySounds.", ""));
                for (String key : intent.getExtras().keySet()) {
                    // Everything up to the last dot of a key is dropped, so
                    // "com.example.DonkeySounds.extra.FROM_URI" prints as FROM_URI.
                    line.append(' ').append(key.replaceFirst(".*\\.", "")).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }
    };

    @Test
    public void start() throws Exception {
        print = true;
        create();
        // An unset property gives one empty word, which the length check skips.
        for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if (word.length() > 0) {
                System.out.println("> " + word);
                deliver(word);
            }
        }
    }

    /**
     * "DOWNLOAD=http://..." gives the ACTION_DOWNLOAD intent with that FROM_URI.
     */
    static Intent intent(String word) {
        // The limit of 2 keeps any '=' inside the value, as in a URL query; a word with no '='
        // gets an empty extra.
        String[] parts = word.split("=", 2);
        boolean uri = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");
        return new Intent("com.example.DonkeySounds.AudioCache.action." + parts[0])
                .putExtra(uri ? "com.example.DonkeySounds.extra.FROM_URI" : AudioCacheService.EXTRA_FILENAME,
                        parts.length > 1 ? parts[1] : "");
    }

    /**
     * Creates AudioCacheService and listens to its broadcasts. AsyncTasks run at once, and their
     * results arrive when the main looper idles.
     */
    AudioCacheHost create() {
        // Makes an AsyncTask's doInBackground run on the thread that executes it, while
        // onPostExecute still waits for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();

        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("com.example.DonkeySounds.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver sits in the process-wide LocalBroadcastManager, so destroy must unregister
        // it or a later test's broadcasts would land here too.
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);

        return this;
    }

    /**
     * Destroys AudioCacheService, whose receivers would otherwise stay in the process-wide
     * LocalBroadcastManager.
     */
    void destroy() {
        controller.destroy();
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
    }

    /**
     * Delivers a start intent to AudioCacheService and lets all it sets going run to its end.
     */
    void deliver(String word) throws Exception {
        deliver(intent(word));
    }

    void deliver(Intent intent) throws Exception {
        // Flags 0 and a new id; any services this start launches are picked up by settle.
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    void settle() throws Exception {
        settle(running::isEmpty);
    }

    /**
     * Runs the services that the code starts, idles the main looper, and ends the services that
     * stop themselves or are stopped, until done (by default: none is left running).
     */
    @SuppressWarnings("unchecked")
    void settle(BooleanSupplier done) throws Exception {
        // A fixed 20-second limit turns a hang into a failed test.
        long end = System.currentTimeMillis() + 20000;
        boolean busy = true;
        while (busy) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The work did not end");
            }
            // Idling runs posted main-thread work, such as BackgroundService's count decrement and
            // stopSelf, and delivers queued local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();

            Intent stopped;
            // Services ended by stopService are destroyed here, which runs onDestroy and so sets
            // cancelled in a BackgroundService.
            while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = running.get(stopped.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            for (Iterator<ServiceController<? extends Service>> iterator = running.values().iterator(); iterator.hasNext(); ) {
                ServiceController<? extends Service> service = iterator.next();
                // A self-stopped service is destroyed and dropped, so a later start of the same
                // class builds a fresh one.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    iterator.remove();
                }
            }

            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // A service still running gets the new intent on its existing instance, as a
                // repeated startService would on Android.
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                }
                running.get(name).withIntent(started).startCommand(0, ++startId);
            }

            // Checked after started services are handled, so done sees them in running.
            busy = !done.getAsBoolean();
            if (busy) {
                // The short sleep lets the work threads progress between passes.
                Thread.sleep(5);
            }
        }
    }

    /**
     * The last broadcast AudioCache.broadcast.NAME.
     */
    Intent last(String name) {
        // A name never broadcast gives index -1, so get throws IndexOutOfBoundsException.
        return broadcasts.get(actions().lastIndexOf(name));
    }

    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            result.add(intent.getAction().replace("com.example.DonkeySounds.AudioCache.broadcast.", ""));
        }

        return result;
    }
}
