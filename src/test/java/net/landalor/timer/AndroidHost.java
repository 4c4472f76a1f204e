package net.landalor.timer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part, as Robolectric plays it, for the tests and the example.
 */
final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Each asset lies at its own offset in the resources file, so the offset a MediaPlayer gets
     * tells which asset it plays.
     */
    static Map<Long, String> assetsByOffset(Application app) throws IOException {
        Map<Long, String> assets = new HashMap<>();
        for (String folder : new String[]{"sounds/common", "sounds/default"}) {
            for (String name : app.getAssets().list(folder)) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + name)) {
                    assets.put(fd.getStartOffset(), folder + "/" + name);
                }
            }
        }
        return assets;
    }

    /** Starts the service with the intent the module handed to startForegroundService, or null. */
    static ServiceController<AndroidBackgroundTimerService> startHandedService(Application app)
            throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        if (null == intent) return null;
        ServiceController<AndroidBackgroundTimerService> controller =
                Robolectric.buildService(AndroidBackgroundTimerService.class, intent).create().startCommand(0, 1);
        // The service reads its intent on a worker thread, which then hands the ticks to the main
        // looper. This waits until the looper holds them (or the hand-over), so a service destroyed
        // later leaves no ticks behind.
        long deadline = System.currentTimeMillis() + 5000;
        while (!shadowOf(controller.get()).isStoppedBySelf()
                && shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero()
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Lets real time pass until the deadline, moving the main looper's clock along with it. */
    static void runUntil(long deadline) throws InterruptedException {
        long last = System.currentTimeMillis();
        while (last < deadline) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
