/*
 * Full-screen dialog-style activity that shows a title and message from intent extras and, for the
 * replace-install type, a button that hands an APK file to ApkInstaller. launch packs every
 * argument into extras; onCreate reads them back first, then binds views and, for replace-install,
 * wires the button and counts the open dialog. The static runningReplaceInstalls counter rises in
 * onCreate and falls in onDestroy only for that type. Back presses are ignored, so the dialog
 * cannot be dismissed that way.
 */
package com.bytedance.thanos.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.R;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.ui.common.ApkInstaller;

import java.io.File;

public class MultiProcessDialogActivity extends Activity {
    /**
     * Shared across the process; changed only by replace-install dialogs, in onCreate and
     * onDestroy.
     */
    public static volatile int runningReplaceInstalls = 0;

    /**
     * TYPE_RESTART gets no click handler and leaves the button as the layout defines it.
     */
    public enum DialogUseType {
        TYPE_RESTART,
        TYPE_REPLACE_INSTALL, // 显示 title, message, 和 positive-button
    }

    private boolean isPredownloaded;
    private String title, content, installReason;
    private DialogUseType useType;
    private File apkFile;

    private TextView titleView, contentView;
    private Button positiveButton;
    private ViewGroup progressBarContainer;

    /**
     * Non-Activity contexts need FLAG_ACTIVITY_NEW_TASK to start an activity. The File and the
     * enum travel as Serializable extras; the file is left out when null, so readIntentExtras
     * reads null back.
     */
    public static void launch(
            boolean isPredownloaded,
            @NonNull Context context,
            @NonNull String title,
            @NonNull String content,
            @NonNull DialogUseType useType,
            @NonNull String installReason,
            @Nullable File apkFile
    ) {
        Intent intent = new Intent(context, MultiProcessDialogActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (apkFile != null) intent.putExtra("extra_dialog_apk_file", apkFile);
        intent.putExtra("extra_dialog_title", title);
        intent.putExtra("extra_dialog_content", content);
        intent.putExtra("extra_dialog_use_type", useType);
        intent.putExtra("extra_is_predownloaded", isPredownloaded);
        intent.putExtra("extra_install_reason", installReason);
        context.startActivity(intent);
    }

    public MultiProcessDialogActivity() {
        // Logs which process instantiates the dialog.
        Log.i("MultiProcessDialogActiv", "MultiProcessDialogActivity: processName: " + ProcessUtils.getProcessName(ThanosGlobals.application));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_process_dialog);
        // Extras must be read first, because initViews and bindViewData branch on useType and the
        // click handler uses apkFile.
        readIntentExtras();
        initViews();
        bindViewData();
        if (useType == DialogUseType.TYPE_REPLACE_INSTALL) runningReplaceInstalls++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (useType == DialogUseType.TYPE_REPLACE_INSTALL) runningReplaceInstalls--;
    }

    /**
     * Back is swallowed, so the dialog stays on screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void initViews() {
        WindowManager.LayoutParams wmp = getWindow().getAttributes();
        wmp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(wmp);

        titleView = findViewById(R.id.tv_dialog_title);
        contentView = findViewById(R.id.tv_dialog_content);
        positiveButton = findViewById(R.id.btn_dialog_positive);
        progressBarContainer = findViewById(R.id.progress_bar_container);

        if (useType == DialogUseType.TYPE_REPLACE_INSTALL) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file is checked at click time rather than at launch, so a file removed
                    // in between only logs and leaves the dialog open.
                    if (apkFile == null || !apkFile.exists() || !apkFile.isFile()) {
                        CommonLog.logDebug2("MultiProcessDialogActivity->useType == replace_install but apkFile not valid.");
                        return;
                    }
                    // The install result is ignored; the dialog stays open either way.
                    ApkInstaller.installApkFile(isPredownloaded, MultiProcessDialogActivity.this, apkFile, installReason, new ApkInstaller.ResultCallback() {
                        @Override
                        public void onResult(boolean resultStatus) {

                        }
                    });
                }
            });
        }
    }

    private void readIntentExtras() {
        Intent i = getIntent();
        this.title = i.getStringExtra("extra_dialog_title");
        this.content = i.getStringExtra("extra_dialog_content");
        this.useType = (DialogUseType) i.getSerializableExtra("extra_dialog_use_type");
        this.apkFile = (File) i.getSerializableExtra("extra_dialog_apk_file");
        this.isPredownloaded = i.getBooleanExtra("extra_is_predownloaded", false);
        this.installReason = i.getStringExtra("extra_install_reason");
        // A missing reason becomes unknown, so the installer always gets a non-null reason.
        if (this.installReason == null) installReason = "unknown";
    }

    private void bindViewData() {
        this.titleView.setText(title);
        this.contentView.setText(content);
        // Only replace-install makes the button visible; other types leave it as the layout
        // defines it.
        if (useType == DialogUseType.TYPE_REPLACE_INSTALL) {
            positiveButton.setVisibility(View.VISIBLE);
        }
    }
}
