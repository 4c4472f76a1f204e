/*
 * Foreground service that plays timed audio cues from app assets while the app is in the
 * background. The caller runs markStarting and then starts the service. onStartCommand posts a
 * notification, enters the foreground, carries out any stop that arrived in the meantime, takes a
 * wake lock and passes the intent to a worker thread. initFromIntent copies the extras into fields
 * and posts scheduleTicks to the main looper. scheduleTicks runs either playRunnable for a fixed
 * cue list or emomRunnable for a repeating interval clock, and both play through playCue. Static
 * flags tell the calling module whether an instance exists, is in the foreground or is still
 * starting.
 */
package net.landalor.timer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import support.NotificationIcons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidBackgroundTimerService extends Service {

    /**
     * Static, so it describes whichever instance exists. It is set in onCreate, cleared in
     * onDestroy and read by the module through isCreated.
     */
    private static boolean created = false;

    /**
     * True from startForeground in onStartCommand until onDestroy. The module stops a running
     * instance before a new start only when both this and created are set.
     */
    private static boolean foregroundStarted = false;

    public static boolean isForegroundStarted() {
        return foregroundStarted;
    }

    private MediaPlayer primaryPlayer;
    private MediaPlayer secondaryPlayer;

    // set by markStarting() once a start has been requested, cleared again in
    // onStartCommand once the service is in the foreground. if a stop arrives
    // while this is set, the stop is held and onStartCommand stops the
    // service itself as soon as it's running.
    private static volatile boolean starting = false;
    /**
     * Holds a stop that arrived while starting was true. It is read and cleared in onStartCommand,
     * and reset by markStarting, clearStartState and onDestroy.
     */
    private static volatile boolean stopRequested = false;

    // when markStarting() last ran, so a start that never reaches
    // onStartCommand doesn't keep later stops deferred.
    private static volatile long startTime = 0;
    // how long a start can stay marked before we assume the foreground start
    // got lost and reset the state so the next session isn't stuck deferred.
    private static final long START_TIMEOUT_MS = 15000;

    /**
     * Called by the module just before startForegroundService; it also drops any stop still held
     * from an earlier start.
     */
    static void markStarting() {
        starting = true;
        stopRequested = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Used when the start call throws and when a start is judged stale. startTime is left alone,
     * since it matters only while starting is set.
     */
    static void clearStartState() {
        starting = false;
        stopRequested = false;
    }

    /**
     * Called when a stop is requested. While the service is still mid-start
     * the request is held and onStartCommand stops the service itself once
     * it's in the foreground. If the start has been pending too long, the
     * state is treated as stale and cleared. Returns true if the actual
     * service stop should be deferred.
     */
    static boolean cancelStartIfPending() {
        // No start is pending, so the module stops the service directly.
        if (!starting) return false;
        // Example: markStarting runs at t=0. A stop at t=10000 is deferred. A stop at t=16000
        // exceeds 15000, so the state is cleared and the module calls stopService itself.
        if (System.currentTimeMillis() - startTime > START_TIMEOUT_MS) {
            clearStartState();
            return false;
        }
        stopRequested = true;
        return true;
    }

    /**
     * Partial wake lock that keeps the CPU running between ticks with the screen off. It has no
     * timeout, so it stays held until acquireWakeLock or onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Main-looper handler that both tick loops post to; it is replaced on every scheduleTicks
     * call.
     */
    private Handler handler;

    /**
     * Sorted in reverse, so the next due BackgroundTimerSound is always the last element.
     */
    private List pendingSounds;
    /**
     * Playback settings copied from the start intent; these defaults stay in force for any extra
     * the intent leaves out.
     */
    private double volume = 1;
    private String voicePath = "sounds/default";
    private String soundPath = "sounds/default";
    private int soundType = 0;

    /**
     * EMOM settings, filled only when scheduleTicks picks emomRunnable: the interval length in
     * seconds and the epoch millis at which interval counting begins.
     */
    private int intervalSeconds;
    private long startTimestamp;
    /**
     * Cue names the interval clock may play; only start.mp3, halfway_voice.mp3, halfway.mp3 and
     * ten_seconds.mp3 are looked up.
     */
    private ArrayList playableSounds;

    private int lastPlayedSecond;

    /**
     * Release errors are logged and swallowed so cleanup still goes on to the other player and the
     * wake lock.
     */
    private void releasePlayer(MediaPlayer player) {
        if (null == player) return;
        try {
            player.release();
        } catch (Exception e) {
            Log.w("AndroidBackgroundTimerService", "MediaPlayer release failed", e);
        }
    }

    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                Log.w("AndroidBackgroundTimerService", "wake lock release failed", e);
            }
        }
        // Cleared even when the lock was not held, so acquireWakeLock always builds a fresh one.
        wakeLock = null;
    }

    private void acquireWakeLock() {
        // Releasing first keeps repeated onStartCommand calls from stacking several held locks.
        releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "landalor:BackgroundTimerServiceLock");
        wakeLock.acquire();
    }

    // player errors are logged and the player reset instead of crashing.
    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        // Keeps the CPU awake while this player is playing.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // A static listener, so the callback holds no reference to the service.
        player.setOnErrorListener(AndroidBackgroundTimerService::onPlayerError);
        return player;
    }

    private static boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        Log.w("AndroidBackgroundTimerService", "MediaPlayer error what=" + what + " extra=" + extra);
        try {
            // reset puts the player back into the idle state; a failure here is ignored.
            mp.reset();
        } catch (Exception ignored) {
        }
        // returning true tells the platform we handled it, so onCompletion
        // isn't fired on top of a dead player.
        return true;
    }

    // throws IOException for a cue name that isn't known.
    private AssetFileDescriptor openCueFd(String sound) throws IOException {
        // Numbered round cues such as round3.mp3 come from the voice folder. Names like round.mp3
        // or round3.wav do not match and fall through to the switch.
        if (sound.matches("^round\\d+\\.mp3$")) {
            return getApplicationContext().getAssets().openFd(voicePath + "/" + sound);
        }

        switch (sound) {
            case "start.mp3":
                // soundType 1 takes the start cue from soundPath; any other value uses the shared
                // common folder.
                return soundType == 1
                        ? getApplicationContext().getAssets().openFd(soundPath + "/start.mp3")
                        : getApplicationContext().getAssets().openFd("sounds/common/start.mp3");
            case "inbetween.mp3":
                return getApplicationContext().getAssets().openFd("sounds/common/inbetween.mp3");
            case "sound.mp3":
                return getApplicationContext().getAssets().openFd(soundPath + "/sound.mp3");
            case "halfway_voice.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/halfway_voice.mp3");
            case "rest.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/rest.mp3");
            case "nextround.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/nextround.mp3");
            case "lastround.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/lastround.mp3");
            case "one_minute.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/one_minute.mp3");
            case "halfway_voice_only.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/halfway_voice_only.mp3");
            case "ten_seconds.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/ten_seconds.mp3");
            case "halfway.mp3":
                return getApplicationContext().getAssets().openFd("sounds/common/halfway.mp3");
            case "done.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/done.mp3");
            case "setrest.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/setrest.mp3");
            case "lets_go.mp3":
                return getApplicationContext().getAssets().openFd(voicePath + "/lets_go.mp3");
            default:
                // Caught by playCue, so an unknown name only logs a warning and plays nothing.
                throw new IOException();
        }
    }

    /**
     * A null player, or one whose isPlaying throws IllegalStateException, counts as idle, so the
     * caller can release and replace it.
     */
    private boolean isPlayerActive(MediaPlayer player) {
        if (null == player) return false;

        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Builds a fresh player for each cue. prepare runs synchronously on the calling thread, so a
     * slow asset delays that tick.
     */
    private MediaPlayer startPlayer(AssetFileDescriptor assetFileDescriptor) throws IOException {
        MediaPlayer mediaPlayer = createPlayer();
        mediaPlayer.setVolume((float)volume, (float)volume);
        // Plays only the cue's byte range inside the asset file, using its offset and length.
        mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        mediaPlayer.prepare();
        mediaPlayer.start();
        return mediaPlayer;
    }

    /**
     * Tick loop for the fixed cue list; on failure it tries again after 500 ms.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run () {
            // an exception inside the tick must not escape and tear down the
            // service; log it and keep ticking.
            try {
                tickPlayback();
            } catch (Throwable t) {
                Log.e("AndroidBackgroundTimerService", "tickPlayback() failed, keeping the timer alive", t);
                if (null != handler) {
                    handler.postDelayed(playRunnable, 500);
                }
            }
        }
    };

    /**
     * Reads the last element, which holds the earliest remaining timestamp. It stops the
     * foreground state and the service once the list is empty.
     */
    private void tickPlayback() {
        if (pendingSounds == null || pendingSounds.size() <= 0){
            stopForeground(true);
            this.stopSelf();
            return;
        }

        var nextSound = (BackgroundTimerSound)pendingSounds.get(pendingSounds.size() - 1);
        // A cue plays up to 500 ms early. For example, timestamp 10000 plays on the first tick at
        // or after 9500, and ticks come 500 ms apart while waiting.
        if (System.currentTimeMillis() < nextSound.getTimestamp() - 500) {
            handler.postDelayed(playRunnable, 500);
            return;
        }

        // Removed before playing, so a cue whose playback fails is not tried again.
        pendingSounds.remove(pendingSounds.size() - 1);

        // Frees finished players so that at most two stay allocated.
        releaseIdlePlayers();

        playCue(nextSound.getSound());

        // After a cue the loop waits a full second, so two cues due within the same second play
        // about one second apart.
        handler.postDelayed(playRunnable, 1000);
    }

    /**
     * Tick loop for the interval clock; failures are retried after 500 ms, as in playRunnable.
     */
    private Runnable emomRunnable = new Runnable() {
        @Override
        public void run() {
            // same guard as playRunnable: an exception here has to leave the
            // service running.
            try {
                emomTick();
            } catch (Throwable t) {
                Log.e("AndroidBackgroundTimerService", "emomTick() failed, keeping the timer alive", t);
                if (null != handler) {
                    handler.postDelayed(emomRunnable, 500);
                }
            }
        }
    };

    /**
     * Before startTimestamp it plays the pre-start cue list just like tickPlayback, except that an
     * empty list keeps polling instead of stopping the service. From startTimestamp on, cues come
     * from the elapsed seconds.
     */
    private void emomTick() {
        long now = System.currentTimeMillis();
        if (now < startTimestamp) {
            if (pendingSounds == null || pendingSounds.size() <= 0) {
                handler.postDelayed(emomRunnable, 500);
                return;
            }

            var nextSound = (BackgroundTimerSound)pendingSounds.get(pendingSounds.size() - 1);
            if (now < nextSound.getTimestamp() - 500) {
                handler.postDelayed(emomRunnable, 500);
                return;
            }

            pendingSounds.remove(pendingSounds.size() - 1);

            releaseIdlePlayers();

            playCue(nextSound.getSound());

            handler.postDelayed(emomRunnable, 1000);
            return;
        }

        releaseIdlePlayers();

        if (now == lastPlayedSecond) {
            handler.postDelayed(emomRunnable, 500);
            return;
        }

        // Whole seconds since startTimestamp; for example, now = startTimestamp + 57400 gives 57.
        // intervalSeconds must be non-zero, or the modulo below throws.
        int currentSecond = (int)((now - startTimestamp) / 1000);
        // Checks run in this order and the first match wins. With intervalSeconds 60, the start
        // cue plays at seconds 57, 117, …, the halfway cue at 30, 90, … and the ten-second cue at
        // 50, 110, …. With 20, the halfway and ten-second cues both fall on second 10, and halfway
        // wins.
        if (currentSecond % intervalSeconds == intervalSeconds - 3 && playableSounds.contains("start.mp3")) {
            playCue("start.mp3");
            lastPlayedSecond = currentSecond;
            // Waiting a full second after a cue moves the next check into a later second, so the
            // same cue does not play twice in one second.
            handler.postDelayed(emomRunnable, 1000);
            return;
        }
        // Integer division, so an odd interval such as 45 gives second 22. The voice cue is
        // preferred over the plain one, and the second is recorded even if neither is playable.
        if (currentSecond % intervalSeconds == intervalSeconds / 2) {
            if (playableSounds.contains("halfway_voice.mp3")) {
                playCue("halfway_voice.mp3");
            } else if (playableSounds.contains("halfway.mp3")) {
                playCue("halfway.mp3");
            }
            lastPlayedSecond = currentSecond;
            handler.postDelayed(emomRunnable, 1000);
            return;
        }
        if (currentSecond % intervalSeconds == intervalSeconds - 10 && playableSounds.contains("ten_seconds.mp3")) {
            playCue("ten_seconds.mp3");
            lastPlayedSecond = currentSecond;
            handler.postDelayed(emomRunnable, 1000);
            return;
        }

        // No cue this second; check again in half a second so that each second is normally
        // checked.
        handler.postDelayed(emomRunnable, 500);
    }

    /**
     * Plays one cue on the primary player unless it is still sounding; otherwise the secondary
     * player is replaced. At most two cues overlap, and a cue arriving while both are playing cuts
     * off the secondary one.
     */
    private void playCue(String sound) {
        // a missing or unplayable asset must never crash the service -- that
        // would kill the whole timer for a single bad cue. log it and let the
        // tick carry on so the clock keeps running without that one sound.
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = openCueFd(sound);
            if (!isPlayerActive(primaryPlayer)) {
                releasePlayer(primaryPlayer);
                primaryPlayer = null;
                primaryPlayer = startPlayer(assetFileDescriptor);
            } else {
                releasePlayer(secondaryPlayer);
                secondaryPlayer = null;
                secondaryPlayer = startPlayer(assetFileDescriptor);
            }
        } catch (Exception e) {
            Log.w("AndroidBackgroundTimerService", "could not play cue " + sound, e);
        } finally {
            // The descriptor is closed whether or not playback started.
            if (null != assetFileDescriptor) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Runs on the worker thread started in onStartCommand.
     */
    private void handleStartIntent(Intent intent) {
        initFromIntent(intent);
    }

    /**
     * Runs on the main looper. Removing the old handler's callbacks first keeps a repeated start
     * from leaving two tick loops running.
     */
    private void scheduleTicks(Intent intent) {
        if (null != handler) {
            handler.removeCallbacks(playRunnable);
            handler.removeCallbacks(emomRunnable);
        }

        handler = new Handler(Looper.getMainLooper());

        // Interval mode needs all three extras, which startEndlessEmomService always sets.
        // startService sets none of them, so its intents run playRunnable.
        if (intent.getSerializableExtra("interval") != null && intent.getSerializableExtra("startTimestamp") != null && intent.getSerializableExtra("playableSoundsStringsArray") != null) {
            intervalSeconds = (Integer) intent.getSerializableExtra("interval");
            startTimestamp = (Long) intent.getSerializableExtra("startTimestamp");
            playableSounds = (ArrayList) intent.getSerializableExtra("playableSoundsStringsArray");

            handler.post(emomRunnable);
            return;
        }

        handler.post(playRunnable);
    }

    private void initFromIntent(Intent intent) {
        // With START_STICKY the system can restart the service with a null intent; such a restart
        // stops it.
        if (intent == null) {
            stopSelf();
            return;
        }

        // Both extras are required; without them there is nothing to play.
        if (
          intent.getSerializableExtra("sounds") == null || intent.getSerializableExtra("volume") == null
        ) {
            stopSelf();
            return;
        }

        pendingSounds = (List)intent.getSerializableExtra("sounds");
        // The module stores volume as a boxed Double, which this cast expects.
        volume = (Double)intent.getSerializableExtra("volume");

        if (intent.getSerializableExtra("voicePath") != null) {
            voicePath = (String) intent.getSerializableExtra("voicePath");
        }
        if (intent.getSerializableExtra("soundPath") != null) {
            soundPath = (String) intent.getSerializableExtra("soundPath");
        }

        if(intent.getSerializableExtra("soundType") != null){
            soundType = (Integer)intent.getSerializableExtra("soundType");
        }

        // Drops the players from a previous start before creating the new pair.
        releaseAllPlayers();

        primaryPlayer = createPlayer();
        secondaryPlayer = createPlayer();

        // Tick setup is posted to the main looper, so from here on the handler, the players and
        // pendingSounds are used from that thread.
        new Handler(Looper.getMainLooper()).post(() -> scheduleTicks(intent));

        Log.d("AndroidBackgroundTimerService", "Looper started.");
    }

    private void releaseIdlePlayers() {
        if (!isPlayerActive(primaryPlayer)) {
            releasePlayer(primaryPlayer);
            primaryPlayer = null;
        }
        if (!isPlayerActive(secondaryPlayer)) {
            releasePlayer(secondaryPlayer);
            secondaryPlayer = null;
        }
    }

    /**
     * Releases both players whatever their state; used on restart and on destroy.
     */
    private void releaseAllPlayers() {
        releasePlayer(primaryPlayer);
        releasePlayer(secondaryPlayer);
        primaryPlayer = null;
        secondaryPlayer = null;
    }

    public static boolean isCreated() { return created; }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These are static fields, shared by every instance.
        created = true;
        // A new instance is not in the foreground until onStartCommand calls startForeground.
        foregroundStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing every static flag lets the module treat the next start as fresh, including one
        // requested while a start was still pending.
        created = false;
        foregroundStarted = false;
        starting = false;
        stopRequested = false;

        releaseWakeLock();

        releaseAllPlayers();

        // Removing the callbacks keeps any queued tick from running on the destroyed service.
        if (null != handler) {
            handler.removeCallbacks(playRunnable);
            handler.removeCallbacks(emomRunnable);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on each start is harmless.
        NotificationChannel channel = new NotificationChannel("ForegroundServiceChannel",
                "Workout Timer", NotificationManager.IMPORTANCE_HIGH);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, "ForegroundServiceChannel")
                .setContentTitle("LandaLor Background Timer")
                .setContentText("Running...")
                .setSmallIcon(NotificationIcons.smallIcon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true);

        // on android 12+ show the foreground notification immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(
                    NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The flags above
        // make a tap on the notification bring MainActivity forward instead of stacking a new
        // copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();

        // From Android 10 on, the foreground type is declared as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            startForeground(100, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {

            startForeground(100, notification);
        }
        Log.d("AndroidBackgroundTimerService", "Foreground started.");

        // the service is now in the foreground and no longer counts as
        // "starting"; a stop that arrived during start is finished here.
        foregroundStarted = true;
        starting = false;
        // After startForegroundService, startForeground has to run before the service may stop.
        // That is why a stop held during the start is carried out only here.
        if (stopRequested) {
            stopRequested = false;
            Log.d("AndroidBackgroundTimerService", "Stop was requested while starting - stopping now.");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only reached when the service keeps running, so a deferred stop never takes a wake lock.
        acquireWakeLock();

        // the intent is read on its own thread; playback ticks are then
        // scheduled on the main looper.
        new Thread(() -> handleStartIntent(intent)).start();

        Log.d("AndroidBackgroundTimerService", "Looper started.");
        // START_STICKY asks the system to restart the service if it is killed; initFromIntent
        // handles the null intent such a restart may bring.
        return START_STICKY;
    }
}
