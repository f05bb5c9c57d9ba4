/*
 * Shows a full-screen prompt whose variant comes from the "extra_use_type" extra: 0 and 3 ask
 * whether to continue a download of a given length and answer through an InteractiveController, 1
 * offers to install a ready APK, and 2 shows a failure text with no buttons. The static starters
 * fill the extras. onCreate reads them into fields, then binds views and button handlers that
 * switch on the same use type, then sets the texts. The back key is swallowed, so the dialog
 * closes only through a button handler.
 */
package com.bytedance.thanos.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.thanos.R;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.tracker.ActivityTracker;
import com.bytedance.thanos.hunter.download.DownloadManager;
import com.bytedance.thanos.ui.common.ApkInstaller;
import com.bytedance.thanos.ui.common.TypefaceLoader;
import com.bytedance.thanos.ui.common.UiLog;
import com.bytedance.thanos.v2.controller.InteractiveController;

public class DialogActivity extends Activity {

    private CheckBox checkBox;
    private TextView contentView;
    private TextView titleView;
    private Button negativeButton;
    private Button positiveButton;
    /**
     * Holds 0, 1, 2 or 3 as set by the starters, or -1 when the extra is missing; with -1 no case
     * matches, the texts stay null and both buttons do nothing.
     */
    private int useType;
    private String contentText;
    private String titleText;
    /**
     * Set only for use types 0 and 3, and used by the handlers only when showWifiIntercept is
     * true.
     */
    private InteractiveController controller;
    private Resources resources;
    /**
     * APK path for use type 1, passed unchanged to ApkInstaller.
     */
    private String readyPath;
    private String installReason;
    private boolean predownloaded;

    private LinearLayout buttonContainer;
    private LinearLayout headerLayout;
    private ScrollView scrollView;
    private LinearLayout footerLayout;
    /**
     * When true, types 0 and 3 answer through controller; when false, they go to the home screen
     * or report a result code to DownloadManager instead.
     */
    private boolean showWifiIntercept;
    private ViewGroup progressBarContainer;

    /**
     * Opens the type 1 install prompt; installReason and the predownload flag are handed to
     * ApkInstaller when the user confirms.
     */
    public static void startReadyDialog(final boolean isPreDownloaded, @NonNull Context context, @NonNull String readyPath, @NonNull String installReason) {
        Intent i = new Intent(context, DialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("extra_ready_path", readyPath);
        i.putExtra("extra_use_type", 1);
        i.putExtra("thanos_is_predownloaded", isPreDownloaded);
        i.putExtra("thanos_dialog_install_reason", installReason);
        context.startActivity(i);
    }

    /**
     * Opens the type 0 prompt; downloadLength goes into the content string as given. The
     * controller is cast to Parcelable to travel in the Intent, so it must implement Parcelable or
     * the cast throws ClassCastException.
     */
    public static void startWifiInterceptDialog(@NonNull Context context, @NonNull String downloadLength, @NonNull InteractiveController controller) {
        Intent i = new Intent(context, DialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("extra_download_length", downloadLength);
        i.putExtra("extra_use_type", 0);
        i.putExtra("thanos_dialog_is_v2_show_wifi_intercept", true);
        i.putExtra("thanos_dialog_interactive_controller", (Parcelable) controller);
        context.startActivity(i);
    }

    /**
     * Same extras as the type 0 starter but with use type 3, which keeps both buttons and uses the
     * predownload title and text.
     */
    public static void startPredownloadDialog(@NonNull Context context, @NonNull String downloadLength, @NonNull InteractiveController controller) {
        Intent i = new Intent(context, DialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("extra_download_length", downloadLength);
        i.putExtra("extra_use_type", 3);
        i.putExtra("thanos_dialog_is_v2_show_wifi_intercept", true);
        i.putExtra("thanos_dialog_interactive_controller", (Parcelable) controller);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with ActivityTracker before super.onCreate runs.
        ActivityTracker.getInstance().track(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thanos_activity_dialog_layout);
        // Keeps the screen on for as long as the dialog window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resources = getResources();
        UiLog.logInfo("dialog oncreate");
        // Order matters: bindViews switches on useType to choose listeners and hide buttons, and
        // applyContent needs both the bound views and the texts read here.
        readIntentExtras();
        bindViews();
        applyContent();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing extra gives -1, which matches no case below.
        useType = intent.getIntExtra("extra_use_type", -1);
        readyPath = intent.getStringExtra("extra_ready_path");
        switch (useType) {
            case 0:
                titleText = getString(R.string.thanos_dialog_not_wifi_title_text);
                String downloadLength = intent.getStringExtra("extra_download_length");
                contentText = getString(R.string.thanos_dialog_not_wifi_content_text, downloadLength);
                showWifiIntercept = intent.getBooleanExtra("thanos_dialog_is_v2_show_wifi_intercept", false);
                controller = intent.getParcelableExtra("thanos_dialog_interactive_controller");
                break;

            case 1:
                titleText = getString(R.string.thanos_dialog_download_ready_title_text);
                contentText = getString(R.string.thanos_dialog_download_ready_content_text);
                installReason = intent.getStringExtra("thanos_dialog_install_reason");
                // Falls back to "unknown" so the install call and its report never receive null.
                if (installReason == null) installReason = "unknown";
                predownloaded = intent.getBooleanExtra("thanos_is_predownloaded", false);
                break;

            case 2:
                titleText = getString(R.string.thanos_dialog_failed_common_title_text);
                // Type 2 shows the caller's "extra_dialog_content" text exactly as given.
                contentText = intent.getStringExtra("extra_dialog_content");
                break;

            case 3:
                showWifiIntercept = intent.getBooleanExtra("thanos_dialog_is_v2_show_wifi_intercept", false);
                controller = intent.getParcelableExtra("thanos_dialog_interactive_controller");
                titleText = getString(R.string.thanos_dialog_predownload_title_text);
                String length = intent.getStringExtra("extra_download_length");
                contentText = getString(R.string.thanos_dialog_predownload_content_text, length);
                break;
        }
    }

    private void bindViews() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Adds FLAG_FULLSCREEN to the window attributes, which hides the status bar while the
        // dialog is shown.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        checkBox = findViewById(R.id.cb_dialog_checkbox);
        contentView = findViewById(R.id.tv_dialog_content);
        titleView = findViewById(R.id.tv_dialog_title);
        negativeButton = findViewById(R.id.btn_dialog_negative);
        positiveButton = findViewById(R.id.btn_dialog_positive);
        buttonContainer = findViewById(R.id.ll_dialog_container);
        headerLayout = findViewById(R.id.ll_dialog_header);
        scrollView = findViewById(R.id.sv_content);
        footerLayout = findViewById(R.id.ll_dialog_footer);

        progressBarContainer = findViewById(R.id.progress_bar_container);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiLog.logInfo("mNegativeBtn onClick,mUseType = " + useType);

                // Types 0 and 3 cancel the controller's execution and close. Without the
                // controller, type 0 goes home and type 3 reports result 2. The negative button is
                // hidden for types 0 and 1 further down, so in practice only type 3 reaches this.
                switch (useType) {
                    case 0:
                        if (!showWifiIntercept) {
                            ProcessUtils.backToHome(getApplicationContext());
                        } else {
                            try {
                                // finish runs only after the remote call returns; on
                                // RemoteException the dialog stays open.
                                controller.cancelExecution();
                                finish();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 1:
                        break;

                    case 3:
                        if (!showWifiIntercept) {
                            DownloadManager.onPreDownloadResult(getApplicationContext(), 2);
                            finish();
                        } else {
                            try {
                                controller.cancelExecution();
                                finish();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiLog.logInfo("mPositiveBtn onClick,mUseType = " + useType);

                // Types 0 and 3 continue the controller's execution and close, or without it
                // report result 3 or 1 to DownloadManager; type 1 starts installing the ready APK.
                switch (useType) {
                    case 0:
                        if (!showWifiIntercept) {
                            DownloadManager.onPreDownloadResult(getApplicationContext(), 3);
                            finish();
                        } else {
                            try {
                                controller.continueExecution();
                                finish();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 1:
                        // try to install updated apk.
                        ApkInstaller.installApk(predownloaded, DialogActivity.this, readyPath, installReason, new ApkInstaller.ResultCallback() {
                            // The install result is ignored and the dialog is not finished, so it
                            // stays open behind the system installer.
                            @Override
                            public void onResult(boolean success) {
                            }
                        });
                        break;

                    case 2:
                        ProcessUtils.backToHome(getApplicationContext());

                    case 3:
                        if (!showWifiIntercept) {
                            DownloadManager.onPreDownloadResult(getApplicationContext(), 1);
                            finish();
                        } else {
                            try {
                                controller.continueExecution();
                                finish();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                }
            }
        });

        //set typeface
        Typeface defaultTypeface = TypefaceLoader.loadTypefaceByName(this, "thanos_dialog_default_typeface");
        // Title and content share the default typeface. Each button prefers its own typeface,
        // falls back to the default, and keeps the layout's typeface when neither resolves.
        if (defaultTypeface != null) {
            titleView.setTypeface(defaultTypeface);
            contentView.setTypeface(defaultTypeface);
        }

        Typeface positiveTypeface = TypefaceLoader.loadTypefaceByName(this, "thanos_dialog_positive_typeface");
        if (positiveTypeface != null) {
            positiveButton.setTypeface(positiveTypeface);
        } else if (defaultTypeface != null) {
            positiveButton.setTypeface(defaultTypeface);
        }

        Typeface negativeTypeface = TypefaceLoader.loadTypefaceByName(this, "thanos_dialog_negative_typeface");
        if (negativeTypeface != null) {
            negativeButton.setTypeface(negativeTypeface);
        } else if (defaultTypeface != null) {
            negativeButton.setTypeface(defaultTypeface);
        }

        // Runs after the views are bound, since it sets backgrounds on them.
        applyBackground();

        // Types 0 and 1 show only the positive button, type 2 shows no buttons, and type 3 keeps
        // both.
        switch (useType) {
            case 0:
            case 1:
                hideNegativeButton();
                break;

            case 2:
                hideButtons();
        }
    }

    private void applyBackground() {
        Resources res = getResources();
        if (res == null) return;
        AssetManager am = getAssets();
        if (am == null) return;
        // Looks up an optional drawable named thanos_dialog_background in the app package;
        // getIdentifier returns 0 when none exists, and the layout backgrounds are then left
        // untouched.
        int resId = res.getIdentifier("thanos_dialog_background", "drawable", getPackageName());
        if (resId <= 0) {
            return;
        }

        // The single image goes on the outer container, and the header, scroll area and footer
        // backgrounds are cleared so it shows through them.
        buttonContainer.setBackgroundResource(resId);
        headerLayout.setBackgroundResource(0);
        scrollView.setBackgroundResource(0);
        footerLayout.setBackgroundResource(0);
    }

    private void hideNegativeButton() {
        negativeButton.setVisibility(View.GONE);
    }

    private void hideButtons() {
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);

    }

    private void applyContent() {
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to 50 by
        // 50 pixels first; with empty bounds nothing would be drawn.
        Drawable drawable = resources.getDrawable(R.drawable.thanos_dialog_checkbox_background);
        drawable.setBounds(0, 0, 50, 50);
        checkBox.setCompoundDrawables(drawable, null, null, null);
        checkBox.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.thanos_dialog_checkbox_padding));
        contentView.setText(contentText);
        titleView.setText(titleText);
    }

    /**
     * Swallows the back key; the dialog closes only through button handlers that call finish or go
     * home.
     */
    @Override
    public void onBackPressed() {
    }
}
