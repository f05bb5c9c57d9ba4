/*
 * Full-screen progress screen that cannot be dismissed with back, showing download, resource-load
 * and hot-update phases pushed through a ProgressListener. The static launch method packs a
 * ProgressListenerRegisterWrapper into an intent; onCreate recognizes that action and registers
 * the listener on the wrapper, and onDestroy unregisters it. Each listener callback routes by
 * event type to a show method, and every show method funnels into updateViews. Begin events start
 * a main-looper dot animation and end events stop it. An optional looping background track follows
 * the activity's start, stop and destroy callbacks.
 */
package com.bytedance.thanos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.bytedance.thanos.R;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ScreenUtils;
import com.bytedance.thanos.common.util.tracker.ActivityTracker;
import com.bytedance.thanos.ui.common.UiLog;
import com.bytedance.thanos.v2.callback.ProgressListener;
import com.bytedance.thanos.v2.callback.ProgressListenerRegisterWrapper;
import com.bytedance.thanos.v2.util.DimenUtils;
import com.bytedance.thanos.v2.util.ViewUtils;

import java.util.Locale;

public class LoadActivity extends BaseActivity {
    /**
     * Null when no thanos_bgm raw resource exists or creation fails; every lifecycle use checks
     * for null first.
     */
    private MediaPlayer player;
    /**
     * Dots label that dotsHandler animates and that startDotsAnimation and stopDotsAnimation show
     * or hide.
     */
    private TextView tvInfoRight;

    // dot handler
    private int dotIndex = 1; // 1, 2, 3
    /**
     * Runs on the main looper, so it may touch views directly. Each message 1 writes one, two or
     * three dots, advances dotIndex (3 wraps back to 1) and reposts itself one second later, so
     * the label cycles through . .. ... until the message is removed.
     */
    private final Handler dotsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                switch (dotIndex) {
                    case 1:
                        tvInfoRight.setText(".");
                        break;
                    case 2:
                        tvInfoRight.setText("..");
                        break;
                    case 3:
                        tvInfoRight.setText("...");
                        break;
                }
                dotIndex++;
                if (dotIndex >= 4) dotIndex = 1;

                // Clearing first leaves at most one pending tick, so an extra send cannot make the
                // dots advance faster.
                dotsHandler.removeMessages(1);
                dotsHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
    /**
     * Bound in initViews and written only through updateViews.
     */
    private ProgressBar mPbProgressBar;
    private TextView mTvProgress, mTvSpeed, mTvProgressStatus, mTvProgressPercent, mTvSteps;

    // v2 stuff
    private boolean isV2Launch = false;
    /**
     * Starts the screen from the application context, which has no task of its own and therefore
     * needs FLAG_ACTIVITY_NEW_TASK. The action string and extra key must match the ones onCreate
     * checks, or the activity opens without a listener.
     */
    public static void launch(@NonNull ProgressListenerRegisterWrapper registerWrapper) {
        Context context = ThanosGlobals.appContext;
        Intent intent = new Intent(context, LoadActivity.class);
        intent.setAction("action_launch_load_activity_v2");
        intent.putExtra("extra_register_wrapper", (Parcelable) registerWrapper);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiLog.logInfo("LoadActivity onCreate");
        ActivityTracker.getInstance().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thanos_activity_load_layout);
        // Music and views are set up before the listener is registered, because progress callbacks
        // write to the views initViews binds.
        this.initBackgroundMusic();
        this.initViews();

        // Only starts made through launch carry this action; any other start shows the static
        // layout and never registers or unregisters a listener.
        this.isV2Launch = "action_launch_load_activity_v2".equals(getIntent().getAction());
        if (this.isV2Launch) {
            registerWrapper = getIntent().getParcelableExtra("extra_register_wrapper");

            try {
                // A failed remote registration is only printed, which leaves the screen without
                // progress updates.
                registerWrapper.registerSingleProgressListener(progressListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        UiLog.logInfo("LoadActivity onStart");
        super.onStart();
        // Resumes the looping track whenever the activity becomes visible; player errors are
        // printed and ignored.
        if (player != null) {
            try {
                player.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        UiLog.logInfo("LoadActivity onStop");
        super.onStop();
        // Pauses rather than releases, so onStart can resume the same player.
        if (player != null) {
            try {
                player.pause();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        UiLog.logInfo("LoadActivity onDestory");
        super.onDestroy();
        // Frees the player's resources once the activity is destroyed.
        if (player != null) {
            try {
                player.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Unregisters only when onCreate registered, mirroring the isV2Launch check there.
        if (isV2Launch) {
            try {
                registerWrapper.unregisterSingleProgressListener();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Drops any pending dot tick, so the handler stops reposting after the activity is gone.
        dotsHandler.removeMessages(1);
    }

    /**
     * The empty override swallows the back key, so the user cannot dismiss the screen with it.
     */
    @Override
    public void onBackPressed() {
    }

    // v2 use
    private ProgressListenerRegisterWrapper registerWrapper = null;
    /**
     * Routes by event type: 0 is the download phase, 1 resource loading and 2 hot update; any
     * other type is only logged. onBegin starts the dots, onProgress fills in steps and figures,
     * and onEnd stops the dots and shows the finished text.
     */
    private final ProgressListener progressListener = new ProgressListener() {
        private final String tag = "thanosv2-ui";

        @Override
        public void onBegin(int eventType, float initialProgress) {
            Log.d(tag, "onBegin: eventType: " + eventType + ", initialProgress: " + initialProgress);
            switch (eventType) {
                case 0:
                    showPreparing(initialProgress);
                    break;
                case 1:
                    showLoading(initialProgress);
                    break;
                case 2:
                    showHotUpdate(initialProgress);
                    break;

            }
        }

        @Override
        public void onProgress(int eventType, float progress, Bundle extras) {
            Log.d(tag, "onProgress: eventType: " + eventType + ", progress: " + progress + ", extras: " + extras);
            // Step count and index are read for every event type, while speed and lengths are
            // parsed only for type 0.
            int totalSteps = ProgressListener.parseAllHandleStepCount(extras);
            int currentStep = ProgressListener.parseCurHandleStepIndex(extras);
            switch (eventType) {
                case 0:
                    long speed = ProgressListener.parseDownloadSpeed(extras);
                    long curDownloadLen = ProgressListener.parseCurDownloadLength(extras);
                    long totalLength = ProgressListener.parseTotalDownloadLength(extras);
                    showDownloading(progress, currentStep, totalSteps, speed, curDownloadLen, totalLength);
                    break;
                case 1:
                    showLoadingSteps(progress, currentStep, totalSteps);
                    break;
                case 2:
                    showHotUpdateSteps(progress, currentStep, totalSteps);
                    break;
            }
        }

        @Override
        public void onEnd(int eventType, int resultCode, String message) {
            Log.d(tag, "onEnd: eventType: " + eventType + ", endCode: " + resultCode + ", endMessage: " + message);
            switch (eventType) {
                case 0:
                    showDownloadFinished(resultCode, message);
                    break;
                case 1:
                    showExtractFinished(resultCode, message);
                    break;
                case 2:
                    showRestartPending(resultCode, message);
                    break;
            }
        }
    };

    /**
     * Time of the last drawn download update in milliseconds; -1 lets the first update always pass
     * the 300 ms throttle.
     */
    private long lastUpdateTime = -1L;

    /**
     * Empty strings clear size, speed and steps left over from an earlier phase, where null would
     * keep them.
     */
    private void showPreparing(float initialProgress) {
        startDotsAnimation();
        updateViews(
                initialProgress,
                getResources().getString(R.string.thanos_load_activity_prepare_to_download),
                "",
                "",
                ""
        );
    }

    private void showDownloading(float progress, int curStep, int totalSteps, long speed, long curDownloadLen, long totalLength) {
        // 300ms refresh time
        long curTime = System.currentTimeMillis();
        // Drops updates that arrive within 300 ms of the last drawn one unless progress has
        // reached 100, so the final value always shows. For example, after a draw at t=1000, a 50
        // percent update at t=1200 is skipped while a 100 percent update at t=1200 is drawn.
        if (curTime - lastUpdateTime < 300 && progress < 100f) return;
        lastUpdateTime = curTime;

        String speedText;
        // Speeds of at least 1048576 are shown in MB and others in KB, both with two decimals:
        // 1572864 gives 1.50MB/S and 512000 gives 500.00KB/S. Locale.CHINA keeps a dot as the
        // decimal separator whatever the device locale.
        if (speed >= 1024 * 1024) {
            speedText = String.format(Locale.CHINA, " %.2fMB/S", speed / 1024f / 1024f);
        } else {
            speedText = String.format(Locale.CHINA, " %.2fKB/S", speed / 1024f);
        }
        String progressText;
        // Both lengths are divided by 1048576, so 5242880 of 10485760 reads 5.00M / 10.00M.
        progressText = String.format(Locale.CHINA, "%.2fM / %.2fM", curDownloadLen / 1024f / 1024f, totalLength / 1024f / 1024f);
        String stepsText = getString(R.string.thanos_update_step_state, "" + curStep, "" + totalSteps);
        updateViews(progress, getResources().getString(R.string.thanos_load_activity_downloading), progressText, speedText, stepsText);
    }

    /**
     * Passing -1 keeps the bar and percent at their last value and passing null keeps the step
     * text; the finish code and message are not shown.
     */
    private void showDownloadFinished(int finishCode, String finishMessage) {
        stopDotsAnimation();
        updateViews(-1f, getResources().getString(R.string.thanos_load_activity_download_finished), "", "", null);
    }

    private void showLoading(float initialProgress) {
        startDotsAnimation();
        updateViews(initialProgress, getResources().getString(R.string.thanos_load_resources_load_text), "", "", "");
    }

    /**
     * Step updates keep the loading status text and pass empty strings, so size and speed stay
     * blank.
     */
    private void showLoadingSteps(float progress, int curStep, int totalSteps) {
        String stepsText = getString(R.string.thanos_update_step_state, "" + curStep, "" + totalSteps);
        updateViews(progress, getResources().getString(R.string.thanos_load_resources_load_text), "", "", stepsText);
    }

    private void showExtractFinished(int finishCode, String finishMessage) {
        stopDotsAnimation();
        updateViews(-1f, getResources().getString(R.string.thanos_load_activity_resource_extract_finished), "", "", null);
    }

    private void showHotUpdate(float initialProgress) {
        startDotsAnimation();
        updateViews(initialProgress, getResources().getString(R.string.thanos_load_hotupdate_text), "", "", "");
    }

    private void showHotUpdateSteps(float progress, int curStep, int totalSteps) {
        String stepsText = getString(R.string.thanos_update_step_state, "" + curStep, "" + totalSteps);
        updateViews(progress, getResources().getString(R.string.thanos_load_hotupdate_text), "", "", stepsText);
    }


    /**
     * Final state of the hot-update phase; like the other end handlers, it freezes the bar at its
     * last value.
     */
    private void showRestartPending(int finishCode, String finishMessage) {
        stopDotsAnimation();
        updateViews(-1f, getResources().getString(R.string.thanos_update_restart_text), "", "", null);
    }


    // dot animation
    private void startDotsAnimation() {
        // A pending tick means the animation is already running, so a second begin event neither
        // restarts it nor speeds it up.
        if (dotsHandler.hasMessages(1)) return;
        tvInfoRight.setVisibility(View.VISIBLE);
        dotsHandler.sendEmptyMessage(1);
    }

    /**
     * Hides the label and drops the pending tick; the next start shows it again from the current
     * dotIndex.
     */
    private void stopDotsAnimation() {
        tvInfoRight.setVisibility(View.INVISIBLE);
        dotsHandler.removeMessages(1);
    }

    /**
     * A negative progress leaves the bar and percent untouched, and a null string leaves its view
     * untouched while an empty string clears it. The bar gets progress times ten, truncated, so
     * 45.57 sets 455 while the percent label shows 45.6% in the default locale.
     */
    private void updateViews(
            float progress,
            @Nullable String progressStatus,
            @Nullable String progressSize,
            @Nullable String progressSpeed,
            @Nullable String progressStepInfo
    ) {
        if (progress >= 0) mPbProgressBar.setProgress((int) (progress * 10));
        if (progressStatus != null) mTvProgressStatus.setText(progressStatus);
        if (progressSize != null) mTvProgress.setText(progressSize);
        if (progress >= 0)
            mTvProgressPercent.setText(
                    String.format(Locale.getDefault(), "%.1f%%", progress)
            );
        if (progressSpeed != null) mTvSpeed.setText(progressSpeed);
        if (progressStepInfo != null) mTvSteps.setText(progressStepInfo);
    }

    /**
     * Applies fullscreen and keep-screen-on flags to the window and hides any action bar before
     * binding the views.
     */
    private void initViews() {
        WindowManager.LayoutParams wmp = getWindow().getAttributes();
        wmp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        wmp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        getWindow().setAttributes(wmp);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) supportActionBar.hide();

        mPbProgressBar = findViewById(R.id.progress_bar);
        mTvProgress = findViewById(R.id.tv_progress);
        mTvSpeed = findViewById(R.id.tv_speed);
        mTvProgressStatus = findViewById(R.id.tv_progress_status);
        tvInfoRight = findViewById(R.id.tv_info_right);
        mTvProgressPercent = findViewById(R.id.tv_progress_percent);
        mTvSteps = findViewById(R.id.tv_steps);

        adjustProgressBarWidth();
    }

    /**
     * 动态使用 raw/thanos_bgm 作为背景音乐. 如果找不到指定音乐, 则什么事情都不做
     */
    private void initBackgroundMusic() {
        // getIdentifier returns 0 when the app ships no raw thanos_bgm, which ends setup with
        // player left null.
        int resId = getResources().getIdentifier("thanos_bgm", "raw", getPackageName());
        if (resId <= 0) return;

        try {
            // MediaPlayer.create returns null when the track cannot be prepared, so looping is set
            // only on a real player.
            player = MediaPlayer.create(this, resId);
            if (player != null) {
                player.setLooping(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an optional ratio dimension and applies it only within 0.2 to 1; otherwise the layout
     * width stays. A ratio of 0.8 against a first screen-size value of 1080 sets the bar width to
     * 864.
     */
    private void adjustProgressBarWidth() {
        Float widthInRatio =
                DimenUtils.readFloatDimen(this, "thanos_load_progressbar_width_in_ratio");
        if (widthInRatio == null || widthInRatio < 0.2f || widthInRatio > 1f) return;

        final int[] wh = ScreenUtils.getScreenSize(this);
        int width = (int) (widthInRatio * wh[0]);
        ViewUtils.setViewWidth(mPbProgressBar, width);
    }
}
