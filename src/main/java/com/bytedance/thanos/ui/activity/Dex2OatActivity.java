/*
 * Shows a blocking screen with a dot animation while optimized dex output is deleted and its sizes
 * recomputed on a worker thread, then saves a fingerprint, shows a toast and restarts the app.
 * start() opens it from the application context. onCreate starts the animation before the work, so
 * the screen animates for the whole run.
 */
package com.bytedance.thanos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.thanos.R;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.common.util.dexopt.DexOptUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;

public class Dex2OatActivity extends AppCompatActivity {

    private TextView loadingText;
    private int frameIndex = 0;
    private static final String[] loadingFrames = {".   ", "..  ", "... "};


    /**
     * The launch uses the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed;
     * SINGLE_TOP stops a repeated call from stacking a second copy on top. A launch failure is
     * logged and swallowed.
     */
    public static void start() {
        Context context = ThanosGlobals.appContext;
        Intent intent = new Intent(context, Dex2OatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
            HotUpdateLogger.logDebug("start Dex2oatActivity failed.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dex2oat);
        loadingText = (TextView) findViewById(R.id.tv_loading);

        scheduleLoadingAnimation();

        runDex2Oat();
    }

    private void scheduleLoadingAnimation() {
        loadingText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposts itself before updating, so the frame changes every 500 ms.
                scheduleLoadingAnimation();
                // Cycles 0→1→2→0; starting from 0, the first tick shows "..  ", then "... ", then
                // ".   ".
                frameIndex = frameIndex > 1 ? 0 : frameIndex + 1;
                loadingText.setText(loadingFrames[frameIndex]);
            }
        }, 500);
    }

    private void runDex2Oat() {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DexOptUtils.deleteOptimizedFilesInAll();
                DexOptUtils.computeSizesAsync(new DexOptUtils.SizeCallback() {
                    @Override
                    public void onResult(@Nullable DexOptUtils.DexFileSizes sizes) {
                        // Runs whether or not sizes is null; the fingerprint is saved before
                        // restartApp is called.
                        HotUpdateUtils.saveFingerprint(Dex2OatActivity.this);
                        Toast.makeText(Dex2OatActivity.this, "优化已完成，重启后进入新版本", Toast.LENGTH_SHORT).show();
                        ProcessUtils.restartApp(Dex2OatActivity.this, 0);
                    }
                });
            }
        });
    }

    /**
     * Swallows the back key, so the screen stays until the restart.
     */
    @Override
    public void onBackPressed() {
    }
}
