/*
 * Runs a printed walk-through of the whole timer. First the package's modules are found by name. A
 * three-cue playlist is then started and left to finish, and its notification title and text are
 * printed. Next an endless EMOM loop runs for about ten seconds and is stopped from JS. Finally
 * two dates are formatted in the device locale. A hook on MediaPlayer's data source prints each
 * asset as it plays, and each printed line carries the seconds since the test began.
 */
package net.landalor.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does React Native's part (creating the modules and calling them with JS values) and
 * Android's part (Robolectric starts the service; its MediaPlayer is the speaker), printing what
 * happens. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The start time for the elapsed-seconds stamp on every printed line.
     */
    private final long begin = System.currentTimeMillis();

    private void print(String line) {
        // Prints, for example, "[  2.5 s] JS: ..." for a line printed 2.5 s after begin.
        System.out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - begin) / 1000.0, line);
    }

    private static JavaOnlyMap cue(String sound, long timestamp) {
        return JavaOnlyMap.of("sound", sound, "timestamp", (double) timestamp);
    }

    @Test
    public void run() throws Exception {
        Map<Long, String> assetsByOffset = AndroidHost.assetsByOffset(app);
        // Maps the offset of the file the MediaPlayer was given back to its asset path.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            print("MediaPlayer plays " + assetsByOffset.get(offset));
            return String.valueOf(offset);
        });
        // Each sound lasts 300 ms and prepares at once, so cues never overlap or stall the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

        // 1. React Native creates the modules from the package and finds them by name.
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new AndroidBackgroundTimerPackage().createNativeModules(new BridgeReactContext(app))) {
            // Names are the keys React Native uses, so later lookups by name find each module.
            modules.put(module.getName(), module);
        }
        print("modules: " + modules.keySet());
        AndroidBackgroundTimerModule timer = (AndroidBackgroundTimerModule) modules.get("AndroidBackgroundTimer");

        // 2. A playlist of three cues.
        long now = System.currentTimeMillis();
        print("JS: AndroidBackgroundTimer.startService(3 cues)");
        // Cues fall at 1.0, 2.5 and 4.0 s after now.
        timer.startService(
                JavaOnlyArray.of(cue("start.mp3", now + 1000), cue("round1.mp3", now + 2500), cue("done.mp3", now + 4000)),
                JavaOnlyMap.of("volume", 1.0, "voicePath", "sounds/default", "soundPath", "sounds/default"));
        // Waits until the service has handed its ticks to the main looper, so the notification
        // below already exists.
        ServiceController<AndroidBackgroundTimerService> playlist = AndroidHost.startHandedService(app);
        Notification notification = shadowOf(playlist.get()).getLastForegroundNotification();
        print("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Runs past the last cue at now + 4000, leaving time for it to play.
        AndroidHost.runUntil(now + 5200);
        print("service stopped itself: " + shadowOf(playlist.get()).isStoppedBySelf());
        // Destroys the playlist service before the endless run starts another.
        playlist.destroy();

        // 3. The endless EMOM loop, interval 8 s: after the lead-in, halfway on second 4 and the
        // start cue on second 5 (3 s before the next interval).
        now = System.currentTimeMillis();
        print("JS: AndroidBackgroundTimer.startEndlessEmomService(interval 8 s)");
        // The lead-in plays at 0.5 s, and the first interval runs from 1.0 s to 9.0 s. That puts
        // halfway_voice at about 5.0 s and start at about 6.0 s.
        timer.startEndlessEmomService(JavaOnlyArray.of(cue("lets_go.mp3", now + 500)),
                JavaOnlyMap.of("interval", 8, "startTimestamp", (double) (now + 1000),
                        "playableSoundStrings", JavaOnlyArray.of("start.mp3", "halfway_voice.mp3")));
        ServiceController<AndroidBackgroundTimerService> emom = AndroidHost.startHandedService(app);
        // Runs to now + 10300, past the first interval's end at now + 9000.
        AndroidHost.runUntil(now + 10300);
        print("JS: AndroidBackgroundTimer.stopService()");
        timer.stopService();
        // Non-null when stopService reached Android for the running service.
        Intent stopped = shadowOf(app).getNextStoppedService();
        emom.destroy();
        // isCreated is read after destroy, so it shows whether the destroyed service still counts
        // as created.
        print("service stopped: " + (null != stopped) + ", created: " + AndroidBackgroundTimerService.isCreated());

        // 4. Dates in the device locale.
        LocaleDateTimeFormatter formatter = (LocaleDateTimeFormatter) modules.get("LocaleDateTimeFormatter");
        // Two style pairs: a long date with a short time, then a short date with no time.
        for (String[] styles : new String[][]{{"long", "short"}, {"short", "none"}}) {
            // Each call resolves by printing the formatted string; the lambdas read styles, which
            // is a fresh array on each pass.
            formatter.getLocaleDateTimeFormat(String.valueOf(now), styles[0], styles[1], new PromiseImpl(
                    args -> print("LocaleDateTimeFormatter(" + styles[0] + ", " + styles[1] + "): " + args[0]),
                    args -> print("rejected")));
        }
    }
}
