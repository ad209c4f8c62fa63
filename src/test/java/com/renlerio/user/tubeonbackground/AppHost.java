/*
 * Wraps one MainActivity and at most one PlayYouTubeService, so a test can act as both user and
 * system. Every action (share, click, pass) ends in run(), which drains the main looper, creates
 * or feeds the service with each intent the app started, forwards intents aimed at MainActivity to
 * the live activity, and destroys the service once it has stopped itself. The service field is
 * null whenever no service is running, and tests read that as stopped.
 */
package com.renlerio.user.tubeonbackground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part around the app under Robolectric: launches MainActivity, starts
 * each service that the app asks to start, hands MainActivity (singleTask) the intents started for
 * it, and ends the service once it stops itself.
 */
class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> main;
    ServiceController<PlayYouTubeService> service;
    /**
     * Gives each startCommand a fresh, increasing start id, as the system would.
     */
    private int startId;

    AppHost(Intent launch) {
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        run();
    }

    static Intent sharing(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Hands shared text to the running activity, as the share sheet does. */
    void share(String shared) {
        main.newIntent(sharing(shared));
        run();
    }

    void click(int id) {
        main.get().findViewById(id).performClick();
        run();
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    boolean on(int id) {
        return main.get().findViewById(id).isEnabled();
    }

    /** Runs what is due on the main thread, then answers the app's requests. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The first started intent creates the service; later intents reuse it and only
            // deliver another start command.
            if (service == null) service = Robolectric.buildService(PlayYouTubeService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents for any other activity are taken off the queue here and dropped.
            if (new ComponentName(app, MainActivity.class).equals(intent.getComponent())) main.newIntent(intent);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // Idles again so that work posted by the service or by the new intents during this pass is
        // also done before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock pass. */
    void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        run();
    }

    /** Waits for the app's own threads (the list request, the track loading) to bring it about. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of real time for up to 10 seconds, because the awaited work runs on
        // other threads that idling the looper cannot advance.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
