package net.landalor.timer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;


import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.Collections;

/**
 * React Native module registered as "AndroidBackgroundTimer". It turns the JS arguments into
 * Intent extras and starts AndroidBackgroundTimerService in the foreground.
 */
public class AndroidBackgroundTimerModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "AndroidBackgroundTimer";

    private static final String TAG = "AndroidBackgroundTimerModule";

    @Override
    @NonNull
    public String getName() {
        return REACT_CLASS;
    }

    public AndroidBackgroundTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Starts the service in the foreground. If the system refuses the start
     * with an IllegalStateException, the pending start state is cleared and
     * a warning is logged instead of crashing.
     */
    private static void startForegroundSafely(Context ctx, Intent intent) {
        // This has to run before startForegroundService. A stopService call that arrives before
        // onStartCommand is then held back instead of being lost.
        AndroidBackgroundTimerService.markStarting();
        try {
            ctx.startForegroundService(intent);
        } catch (IllegalStateException e) {
            AndroidBackgroundTimerService.clearStartState();
            Log.w(TAG, "Background timer service not allowed to start", e);
        }
    }

    /**
     * @param sounds [{sound: 'folderName', timestamp: 1885460524000}, {sound: 'folderName', timestamp: 1885460525000}, ...]
     *               Set timed sounds in sorted order of the event timestamps
     * @param settings {volume: double, voicePath: 'sounds/male', soundPath: 'sounds/default/semi-automatic', soundType: int, interval: int, startTimestamp: timestamp, playableSoundStrings: [sound1, sound2, ...]}
     */
    @ReactMethod
    public void startEndlessEmomService(ReadableArray sounds, ReadableMap settings) {
        if (null == sounds) return;

        double volume = settings.hasKey("volume") ? settings.getDouble("volume") : 1;
        int interval = settings.hasKey("interval") ? settings.getInt("interval") : 1;
        String voicePath = settings.hasKey("voicePath") ? settings.getString("voicePath") : "sounds/default";
        String soundPath = settings.hasKey("soundPath") ? settings.getString("soundPath") : "sounds/default";
        int soundType = settings.hasKey("soundType") ? settings.getInt("soundType") : 0;
        // JS numbers arrive as doubles, so this is truncated to long milliseconds.
        long startTimestamp = settings.hasKey("startTimestamp") ? (long)settings.getDouble("startTimestamp") : 1;
        ReadableArray playableSoundStrings = settings.hasKey("playableSoundStrings") ? settings.getArray("playableSoundStrings") : null;

        // Without a list of playable sounds, no service is started.
        if (null == playableSoundStrings) return;

        ArrayList<Object> playableSoundStringsArray = playableSoundStrings.toArrayList();
        if (playableSoundStringsArray.isEmpty()) return;

        ArrayList<BackgroundTimerSound> timedSounds = new ArrayList<>();
        for (int i = 0; i < sounds.size(); i++) {
            ReadableMap item = sounds.getMap(i);
            if (null != item) {
                timedSounds.add(new BackgroundTimerSound(item.getString("sound"), (long)item.getDouble("timestamp")));
            }
        }

        // An empty sound list is still accepted when an interval is given, because EMOM cues come
        // from the interval and not from the list.
        if (timedSounds.isEmpty() && !settings.hasKey("interval")) return;

        // The service takes the next cue from the end of the list, so this reverses BackgroundTimerSound's
        // natural order to put the next due sound last.
        Collections.sort(timedSounds, Collections.reverseOrder());

        ReactApplicationContext context = getReactApplicationContext();
        Intent serviceIntent = new Intent(context, AndroidBackgroundTimerService.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("sounds", timedSounds);
        bundle.putSerializable("volume", volume);
        bundle.putSerializable("voicePath", voicePath);
        bundle.putSerializable("soundPath", soundPath);
        bundle.putSerializable("soundType", soundType);
        // When interval, startTimestamp and playableSoundsStringsArray are all present, the
        // service runs the EMOM loop instead of the plain playlist.
        bundle.putSerializable("interval", interval);
        bundle.putSerializable("startTimestamp", startTimestamp);
        // The key spelling must match the one the service reads back.
        bundle.putSerializable("playableSoundsStringsArray", playableSoundStringsArray);
        serviceIntent.putExtras(bundle);

        startForegroundSafely(context, serviceIntent);
    }

    /**
     * @param sounds [{sound: 'folderName', timestamp: 1885460524000}, {sound: 'folderName', timestamp: 1885460525000}, ...]
     *               Set timed sounds in sorted order of the event timestamps
     * @param settings {volume: double, voicePath: 'sounds/male'}
     */
    @ReactMethod
    public void startService(ReadableArray sounds, ReadableMap settings) {
        if (null == sounds || null == settings) return;

        Log.d(TAG, "Start Service.");

        Context context = getReactApplicationContext();
        Intent serviceIntent = new Intent(context, AndroidBackgroundTimerService.class);

        if(AndroidBackgroundTimerService.isCreated() && AndroidBackgroundTimerService.isForegroundStarted()){
            // a previous service instance is still running; stop it before starting again
            context.stopService(serviceIntent);
        }

        double volume = settings.hasKey("volume") ? settings.getDouble("volume") : 1;
        String voicePath = settings.hasKey("voicePath") ? settings.getString("voicePath") : "sounds/default";
        String soundPath = settings.hasKey("soundPath") ? settings.getString("soundPath") : "sounds/default";
        int soundType = settings.hasKey("soundType") ? settings.getInt("soundType") : 0;


        ArrayList<BackgroundTimerSound> timedSounds = new ArrayList<>();
        for (int i = 0; i < sounds.size(); i++) {
            ReadableMap item = sounds.getMap(i);
            if (null != item) {
                timedSounds.add(new BackgroundTimerSound(item.getString("sound"), (long)item.getDouble("timestamp")));
            }
        }

        // With no sounds there is nothing to play, so the service is not started.
        if (timedSounds.size() == 0) return;


        Collections.sort(timedSounds, Collections.reverseOrder());

        Bundle bundle = new Bundle();
        bundle.putSerializable("sounds", timedSounds);
        bundle.putSerializable("volume", volume);
        bundle.putSerializable("voicePath", voicePath);
        bundle.putSerializable("soundPath", soundPath);
        bundle.putSerializable("soundType", soundType);
        // No interval extras are set, so the service plays this list and stops itself once the
        // list is empty.
        serviceIntent.putExtras(bundle);

        startForegroundSafely(context, serviceIntent);
    }

    @ReactMethod
    public void stopService() {
        // while a start is still pending, the stop is remembered and
        // onStartCommand finishes it once the service is in the foreground.
        if (AndroidBackgroundTimerService.cancelStartIfPending()) return;

        Context context = getReactApplicationContext();
        Intent serviceIntent = new Intent(context, AndroidBackgroundTimerService.class);
        context.stopService(serviceIntent);
    }
}
