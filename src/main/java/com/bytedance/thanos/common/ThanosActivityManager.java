/*
 * Turns activity lifecycle events into app-wide foreground and background notifications for
 * registered listeners. A lazily created single instance owns a lifecycle tracker and a broadcast
 * receiver, and init registers both at most once. On most lifecycle callbacks the tracker posts a
 * check to the main thread. That check compares a stored ready flag with the current foreground
 * state, updates the flag through HotUpdatePrefs, and sends a package-scoped broadcast on a
 * transition. The receiver turns those broadcasts into calls on the listener list, so listeners
 * hear events only after init has registered the receiver.
 */
package com.bytedance.thanos.common;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Thanos 中统一监听 Activity 生命周期的类，并通过广播对外通知 app 的前后台状态切换
 */
public class ThanosActivityManager {

    /**
     * Callbacks run on the thread that delivers the receiver's onReceive, which is the main thread
     * because register passes no handler.
     */
    public interface AppStateListener {
        void onApplicationComeToForeground();

        void onApplicationComeToBackground();
    }

    /**
     * An inner class so onReceive can reach the outer instance's dispatch methods.
     */
    private class AppStateReceiver extends BroadcastReceiver {

        private final Application application;
        private final String foregroundAction = "action_application_come_to_foreground";
        private final String backgroundAction = "action_application_come_to_background";

        private AppStateReceiver() {
            // The application is read once, when the single instance is built, so
            // ThanosGlobals.application must already be set before the first getInstance call.
            this.application = ThanosGlobals.application;
        }

        public void sendForegroundBroadcast() {
            Intent intent = new Intent(foregroundAction);
            // setPackage limits delivery to receivers in this app's own package, so other apps
            // never get these broadcasts.
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);
        }

        public void sendBackgroundBroadcast() {
            Intent intent = new Intent(backgroundAction);
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(foregroundAction);
            filter.addAction(backgroundAction);
            // Registered with no handler, so onReceive runs on the main thread of each process
            // that called init.
            application.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or an unknown action is ignored without dispatching.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (foregroundAction.equals(action)) {
                dispatchForeground();
            } else if (backgroundAction.equals(action)) {
                dispatchBackground();
            }
        }
    }

    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Ensures the restart success report goes out at most once for this tracker. For example,
         * if two activities are each created with a restart intent, only the first one reports.
         */
        private boolean restartReported = false;

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            CommonLog.logInfo(TAG, "onActivityCreated: " + activity + ", intent: " + activity.getIntent() + ", hasRestartFlag: " + ProcessUtils.isRestartIntent(activity.getIntent()));

            // The restart check runs on every create, but the report fires only for the first
            // matching intent.
            if (ProcessUtils.isRestartIntent(activity.getIntent()) && !restartReported) {
                Reporter.reportRestartApp("restart_success", null);
                restartReported = true;
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            CommonLog.logInfo(TAG, "onActivityStarted: " + activity);
            refreshForegroundState();

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            CommonLog.logInfo(TAG, "onActivityResumed: " + activity);
            refreshForegroundState();
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) { /** do nothing **/ }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            CommonLog.logInfo(TAG, "onActivityStopped: " + activity);
            refreshForegroundState();
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            CommonLog.logInfo(TAG, "onActivitySaveInstanceState: " + activity);
            // Stores the app's installed source path in the saved bundle under this fixed key
            // before the state refresh.
            outState.putString("thanos.key_saved_instance_state_identity", activity.getApplicationInfo().sourceDir);
            refreshForegroundState();
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            CommonLog.logInfo(TAG, "onActivityDestroyed: " + activity);
            refreshForegroundState();
        }

        /**
         * The check runs on the main thread, so it does not overlap with lifecycle callbacks.
         * Traced outcomes: previous true and foreground false writes false, then sends background
         * if the flag now reads false. Previous false and foreground true writes true and sends
         * foreground. Both true rewrites true with no broadcast. Both false does nothing.
         */
        private void refreshForegroundState() {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = ThanosGlobals.context;
                        boolean previous = ProcessUtils.isCompManagerReady(context);
                        boolean foreground = ProcessUtils.isInForeground();
                        if (previous && !foreground) {
                            HotUpdatePrefs.getInstance().syncCompManager(false);
                            // The flag is read again after the write, so the background broadcast
                            // depends on what the stored flag actually holds, not on the value
                            // just passed in.
                            if (!ProcessUtils.isCompManagerReady(context)) {
                                receiver.sendBackgroundBroadcast();
                            }
                        } else if (foreground) {
                            HotUpdatePrefs.getInstance().syncCompManager(true);
                            if (!previous) {
                                receiver.sendForegroundBroadcast();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        CommonLog.logError("catch exception when refreshAppGroundStateIfNeed", e);
                    }
                }
            });
        }
    }

    private static final String TAG = "ThanosActivityManager";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ThanosActivityManager sInstance;

    public static ThanosActivityManager getInstance() {
        if (sInstance == null) {
            synchronized (ThanosActivityManager.class) {
                if (sInstance == null) {
                    sInstance = new ThanosActivityManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Read and written only inside the synchronized init, so repeated calls register nothing
     * twice.
     */
    private boolean initialized;
    private final AppStateReceiver receiver;
    private final ActivityLifecycleTracker lifecycleCallbacks;
    private final List<AppStateListener> listeners;

    private ThanosActivityManager() {
        this.receiver = new AppStateReceiver();
        this.listeners = new ArrayList<>();
        this.lifecycleCallbacks = new ActivityLifecycleTracker();
    }

    /**
     * 注册回调
     *
     * @param listener 回调
     */
    public void addListener(@NonNull AppStateListener listener) {
        // Uses the same lock as the dispatch methods, so an add from another thread waits until a
        // dispatch in progress finishes.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public synchronized void init(@NonNull Application application, boolean thanosProcess) {
        if (initialized) {
            return;
        }
        CommonLog.logInfo(TAG, "ThanosActivityManger inited");
        receiver.register();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        initialized = true;
        // In the main process only, the foreground key is set to true before the first state check
        // runs.
        if (ProcessUtils.isMainProcess(ThanosGlobals.context)) {
            HotUpdatePrefs.getInstance().putBoolean(ThanosGlobals.context, "key_app_in_foreground", true);
        }
        // The first check runs 500 ms after init. If scheduling it throws, one retry is posted
        // 1000 ms later, with no further retries after that.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    lifecycleCallbacks.refreshForegroundState();
                } catch (Throwable throwable) {
                    CommonLog.logError("refreshAppGroundStateIfNeed failed!", throwable);
                    ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                lifecycleCallbacks.refreshForegroundState();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                CommonLog.logError("refreshAppGroundStateIfNeed failed!", throwable);
                            }
                        }
                    }, 1000L);
                }
            }
        }, 500L);
    }

    private void dispatchForeground() {
        // The lock is held while listeners run. The loop walks a copy of the list, so a listener
        // that calls addListener from its callback on this thread does not disturb the loop.
        synchronized (listeners) {
            for (AppStateListener listener : new ArrayList<>(listeners)) {
                listener.onApplicationComeToForeground();
            }
        }
    }

    private void dispatchBackground() {
        synchronized (listeners) {
            // Works the same way as dispatchForeground: it walks a copy under the lock, but calls
            // the background callback instead.
            for (AppStateListener listener : new ArrayList<>(listeners)) {
                listener.onApplicationComeToBackground();
            }
        }
    }
}
