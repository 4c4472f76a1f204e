/*
 * Runs the timer end to end under Robolectric. Each test takes the AndroidBackgroundTimer module
 * from the package and calls it with JS-style arrays and maps. AndroidHost then starts the service
 * from the intent the module handed over, and moves real time and the main looper along together.
 * MediaPlayer is hooked so that each opened asset's file offset is mapped back to its path, and
 * played records which asset files sounded and in what order. The tests check the foreground
 * notification, cue timing and order, the endless EMOM intervals, stopping and skipped input.
 */
package net.landalor.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import support.NotificationIcons;

/**
 * The timer jobs as React Native and Android join them: AndroidBackgroundTimerPackage creates the
 * module, the module hands an intent to startForegroundService, and the service is started with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidBackgroundTimerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Asset paths in the order Robolectric's MediaPlayer received them. */
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());
    private AndroidBackgroundTimerModule module;
    private ServiceController<AndroidBackgroundTimerService> controller;

    @Before
    public void setUp() throws Exception {
        // Only assets under sounds/common and sounds/default are in this map, so a played file
        // outside those folders would be recorded as null.
        Map<Long, String> assetsByOffset = AndroidHost.assetsByOffset(app);
        // Called when a MediaPlayer is given an asset's file descriptor, so the offset identifies
        // the asset being played.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            played.add(assetsByOffset.get(offset));
            return String.valueOf(offset);
        });
        // Every source reports a 300 ms duration and no preparation delay, so a cue prepares at
        // once and finishes after 300 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));

        // Finds the module by name, as React Native does; if none is named AndroidBackgroundTimer,
        // module stays null and each test fails on its first call.
        for (NativeModule candidate : new AndroidBackgroundTimerPackage()
                .createNativeModules(new BridgeReactContext(app))) {
            if (candidate.getName().equals("AndroidBackgroundTimer")) {
                module = (AndroidBackgroundTimerModule) candidate;
            }
        }
    }

    @After
    public void tearDown() {
        // Destroys the service so its scheduled ticks and foreground state do not carry into the
        // next test; controller is null when the module started nothing.
        if (null != controller) controller.destroy();
    }

    private static JavaOnlyMap cue(String sound, long timestamp) {
        // The timestamp goes over as a double because JS numbers reach native code as doubles.
        return JavaOnlyMap.of("sound", sound, "timestamp", (double) timestamp);
    }

    /** Android's part: starts the service with the intent the module handed over. */
    private AndroidBackgroundTimerService startHandedService() throws InterruptedException {
        controller = AndroidHost.startHandedService(app);
        // Null here means the module never called startForegroundService.
        assertNotNull("the module started no service", controller);
        return controller.get();
    }

    @Test
    public void startServiceRunsInTheForegroundWithANotificationThatOpensMainActivity() throws Exception {
        long now = System.currentTimeMillis();
        module.startService(JavaOnlyArray.of(cue("start.mp3", now + 1000)), JavaOnlyMap.of("volume", 1.0));

        AndroidBackgroundTimerService service = startHandedService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The service always posts its foreground notification under id 100.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(AndroidBackgroundTimerService.isForegroundStarted());
        assertEquals(NotificationIcons.smallIcon, notification.getSmallIcon().getResId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Exactly these two flags, so a tap brings back the running MainActivity instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.getFlags());
    }

    @Test
    public void startServicePlaysTheCuesInTimeOrderFromTheirFoldersAndThenStops() throws Exception {
        long now = System.currentTimeMillis();
        // The cues arrive out of time order, and the service must sort them. start.mp3 is expected
        // from sounds/common even though both paths name sounds/default.
        module.startService(
                JavaOnlyArray.of(cue("round2.mp3", now + 3000), cue("start.mp3", now + 1500)),
                JavaOnlyMap.of("volume", 0.5, "voicePath", "sounds/default", "soundPath", "sounds/default"));
        AndroidBackgroundTimerService service = startHandedService();

        // A cue plays up to 500 ms early, and at most one a second.
        AndroidHost.runUntil(now + 500);
        assertEquals(Collections.emptyList(), played);
        // start.mp3 is due at now + 1500, so it may play from now + 1000; by now + 2300 it has
        // played, and round2 (due at now + 3000) has not.
        AndroidHost.runUntil(now + 2300);
        assertEquals(Arrays.asList("sounds/common/start.mp3"), played);
        // The service keeps running while a cue is still pending.
        assertFalse(shadowOf(service).isStoppedBySelf());

        AndroidHost.runUntil(now + 4600);
        assertEquals(Arrays.asList("sounds/common/start.mp3", "sounds/default/round2.mp3"), played);
        // Once round2 has played, no cues are left, so the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startEndlessEmomServicePlaysTheLeadInThenTheListedIntervalCues() throws Exception {
        long now = System.currentTimeMillis();
        // With an interval of 4 s the start cue falls on second 1 (4 - 3), halfway on second 2.
        module.startEndlessEmomService(JavaOnlyArray.of(cue("lets_go.mp3", now + 200)),
                JavaOnlyMap.of("interval", 4, "startTimestamp", (double) (now + 1500),
                        "playableSoundStrings", JavaOnlyArray.of("start.mp3", "halfway.mp3", "halfway_voice.mp3")));
        startHandedService();

        AndroidHost.runUntil(now + 4700);
        // By now + 4700 the first interval, starting at now + 1500, has given its start cue at
        // about now + 2500 and its halfway cue at about now + 3500. With both halfway names
        // listed, only the voice one plays.
        assertEquals(Arrays.asList("sounds/default/lets_go.mp3", "sounds/common/start.mp3",
                "sounds/default/halfway_voice.mp3"), played);
        // Destroyed and cleared here so the second call gets a fresh service and tearDown does not
        // destroy this one twice.
        controller.destroy();
        controller = null;

        // Only what is listed plays: no start cue, and the plain halfway cue.
        played.clear();
        now = System.currentTimeMillis();
        module.startEndlessEmomService(new JavaOnlyArray(),
                JavaOnlyMap.of("interval", 4, "startTimestamp", (double) now,
                        "playableSoundStrings", JavaOnlyArray.of("halfway.mp3")));
        startHandedService();
        // The interval starts at now, so halfway falls at now + 2000. Second 1 stays silent
        // because start.mp3 is not listed.
        AndroidHost.runUntil(now + 4000);
        assertEquals(Arrays.asList("sounds/common/halfway.mp3"), played);
    }

    @Test
    public void stopServiceIsHeldWhileTheStartIsPendingAndStopsARunningService() throws Exception {
        long now = System.currentTimeMillis();
        module.startService(JavaOnlyArray.of(cue("done.mp3", now + 5000)), JavaOnlyMap.of("volume", 1.0));
        module.stopService();
        // The stop is requested before the service exists, so no stop reaches Android yet.
        assertNull(shadowOf(app).getNextStoppedService());
        AndroidBackgroundTimerService service = startHandedService();
        // Instead, the held stop makes the service stop itself and leave the foreground as soon as
        // it starts.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.destroy();

        module.startService(JavaOnlyArray.of(cue("done.mp3", now + 5000)), JavaOnlyMap.of("volume", 1.0));
        service = startHandedService();
        // With the service running, the stop goes through Android's stopService rather than the
        // service stopping itself.
        module.stopService();
        assertFalse(shadowOf(service).isStoppedBySelf());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(AndroidBackgroundTimerService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void badInputStartsNoServiceAndAnUnplayableCueIsSkipped() throws Exception {
        // An empty cue list starts no service.
        module.startService(new JavaOnlyArray(), JavaOnlyMap.of("volume", 1.0));
        assertNull(shadowOf(app).getNextStartedService());
        // An endless call with no cues and only an interval also starts nothing.
        module.startEndlessEmomService(new JavaOnlyArray(), JavaOnlyMap.of("interval", 4));
        assertNull(shadowOf(app).getNextStartedService());

        // An unknown name, then start.mp3 from a sound folder that does not exist (soundType 1),
        // then a cue that plays.
        long now = System.currentTimeMillis();
        module.startService(
                JavaOnlyArray.of(cue("unknown.mp3", now), cue("start.mp3", now + 1), cue("round1.mp3", now + 2)),
                JavaOnlyMap.of("volume", 1.0, "soundType", 1, "soundPath", "sounds/missing"));
        startHandedService();
        AndroidHost.runUntil(now + 3000);
        // unknown.mp3 and the start.mp3 from the missing folder are skipped without ending the
        // playlist, so only round1 from sounds/default is heard.
        assertEquals(Arrays.asList("sounds/default/round1.mp3"), played);
    }
}
