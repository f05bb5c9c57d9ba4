package com.bytedance.thanos.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.ProcessUtils;

/**
 * A 1-pixel translucent activity in its own ":killer" process that carries out a restart: it
 * kills the app's other processes, starts the launcher activity again (marked as a restart
 * intent) and ends its own process.
 */
public class TranslucentOnePixelActivity extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, TranslucentOnePixelActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);

        ProcessUtils.killOtherProcesses(this);
        Intent launch = ProcessUtils.getRestartLaunchIntent(this);
        if (launch != null) {
            startActivity(launch);
        } else {
            CommonLog.logInfo("TranslucentOnePixelActivity: no launch intent, nothing restarted");
        }
        finish();
        if (!getPackageName().equals(ProcessUtils.getProcessName(this))) {
            // Only in the ":killer" process: the main process must not end itself here.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
