package com.bytedance.stark;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.bytedance.stark.config.GameConfig;
import com.playgame.havefun.bkl2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The app's start as a user goes through it: launcher activity, agreement, then MainActivity. */
final class StartFlow {
    static final String DOUYIN = "com.ss.android.ugc.aweme";

    /** Installs another app, as if it was there before this app's process started. */
    static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        GameConfig.reset();
    }

    /** Agrees in the launcher's dialog (phone state denied) and returns what it starts next. */
    static Intent agree() {
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.bdp_tv_confirm).performClick();
        permission.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(permission).getNextStartedActivity();
    }

    static MainActivity toMain() {
        return Robolectric.buildActivity(MainActivity.class, agree()).setup().get();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
