/*
 * Polls the AudioManager every 3 seconds to classify the current audio output and passes the
 * resulting route code to a weakly held callback. start registers a headset-plug receiver and
 * posts the first check, and each check reposts itself while running is true. stop unregisters the
 * receiver and removes any pending check. A headset plug broadcast cancels the pending check and
 * runs one at once, so a plug change is reported without waiting for the next poll. setCallback
 * must be called before start, because the check reads callbackRef without a null test.
 */
package garvorio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.daldato.optimizer.engine.antispam.RadioMonitorChangedCallback;

import java.lang.ref.WeakReference;

/**
 * 用户使用手机时，当前声音的状态
 */
public class AudioRouteMonitor {
    /**
     * Single shared monitor, created lazily by getInstance and reused by every caller.
     */
    private static AudioRouteMonitor instance;
    private Context context;
    private static boolean DEBUG = EngineConfig.debugEnabled;

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the monitor, and routeChecker runs on that thread.
     */
    private Handler handler = new Handler();

    private boolean running = false;

    private AudioManager audioManager;

    private HeadsetPlugReceiver headsetReceiver;

    /**
     * Last computed route code: 8, 5, 6 or 7, as chosen by the checks in routeChecker.
     */
    private int audioRoute;

    private WeakReference<RadioMonitorChangedCallback> callbackRef;

    Runnable routeChecker = new Runnable() {

        @Override
        public void run() {
            // Later checks overwrite earlier ones, so a wired headset wins over Bluetooth A2DP,
            // which wins over the speaker test. For example, with a headset plugged in and A2DP
            // on, the result is 8.
            if (audioManager.isSpeakerphoneOn()) {
                audioRoute = 6;
            } else {
                audioRoute = 7;
            }

            if (audioManager.isBluetoothA2dpOn()) {
                audioRoute = 5;
            }

            if (audioManager.isWiredHeadsetOn()) {
                audioRoute = 8;
            }

            // The callback is held weakly, so the monitor never keeps it alive. If it has been
            // collected, the result is dropped but polling continues.
            if (callbackRef.get() != null) {
                callbackRef.get().onAudioRouteChanged(audioRoute);
            }
            // Polling reschedules only while running; stop clears the flag and also removes the
            // already queued check.
            if (running) {
                handler.postDelayed(routeChecker, 3000);
            }

        }
    };

    private AudioRouteMonitor(Context context) {
        // The application context is kept so that this long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 获取该类的实例。
     * 
     * @param context
     * @return
     */
    public static AudioRouteMonitor getInstance(Context context) {
        // The class lock guards only creation; a context passed on later calls is ignored.
        synchronized (AudioRouteMonitor.class) {
            if (instance == null) {
                instance = new AudioRouteMonitor(context);
            }
        }

        return instance;
    }

    public void start() {
        // The guard makes a repeated start a no-op, so the receiver is never registered twice.
        if (!running) {
            String service = Context.AUDIO_SERVICE;
            audioManager = (AudioManager) context.getSystemService(service);
            headsetReceiver = new HeadsetPlugReceiver();
            /** 监听HEADSET插拔的广播 */
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headsetReceiver, headsetFilter);
            handler.post(routeChecker);

            running = true;
        }

    }

    public void stop() {
        if (running) {
            // Runs only when running is true, which matches the single registration made in start.
            context.unregisterReceiver(headsetReceiver);
            handler.removeCallbacks(routeChecker);
            running = false;
        }
    }

    /**
     * This replaces the reference at any time; the next check reports to the new callback.
     */
    public void setCallback(RadioMonitorChangedCallback callback) {
        callbackRef = new WeakReference<RadioMonitorChangedCallback>(callback);
    }

    /**
     * HeadsetPlugReceiver类，该类是HEADSET插拔事件的监听器
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /** 监听HEADSET插拔的广播 */
            String action = intent.getAction();
            // The pending check is removed before posting, so only one polling chain stays alive
            // after the immediate recheck.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                /** HEADSET插拔后立即重新检查声音状态 */
                handler.removeCallbacks(routeChecker);
                handler.post(routeChecker);
            }
        }
    }
}
