/*
 * Drives the hot update from start to finish under Robolectric. An UpdateFixture offers a
 * version-2 APK, and each test waits until HotUpdateInstaller reports install state 6 for version
 * 2. Each test builds a fresh fixture, clears HotUpdateManager's static singleton first, and
 * closes the fixture afterwards. One test calls init itself with the download screen open. The
 * other reaches the update only through PermissionActivity's agreement dialog and a denied
 * phone-state permission.
 */
package com.bytedance.thanos.hunter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.bytedance.stark.DownloadActivity;
import com.bytedance.stark.PermissionActivity;
import com.bytedance.stark.download.HotUpdateManager;
import com.bytedance.thanos.hunter.install.HotUpdateInstaller;
import com.playgame.havefun.bkl2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start of the update: agreeing in PermissionActivity (AppLog then gives the device
 * id to HotUpdateManager.init) and DownloadActivity's progress screen, against the update server
 * stand-in offering a full APK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDexOptUtils.class})
public class UpdateFromAppStartTest {
    private UpdateFixture f;

    @Before
    public void setUp() throws Exception {
        f = new UpdateFixture();
        // Clearing the static "instance" field lets getInstance build a new manager for this
        // fixture instead of reusing one left by an earlier test in the same process.
        ReflectionHelpers.setStaticField(HotUpdateManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void fullApkIsDownloadedVerifiedAndInstalledWithProgressShown() throws Exception {
        File offered = f.offerApk(2, "release");

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The download screen is created before init starts the update, so its progress text can
        // be checked at the end.
        HotUpdateManager.getInstance().init(f.app, "did", "channel");
        // idleUntil keeps running the looper until the predicate holds. State 6 for version 2 is
        // the point after which the installed file is checked.
        UpdateFixture.idleUntil(() -> HotUpdateInstaller.getInstallState(f.app, 2) == 6);

        File installed = new File(f.versionDir(2), "base.apk");
        assertTrue(installed.isFile());
        // Equal lengths show that the whole offered file arrived as base.apk in the version-2
        // directory.
        assertEquals(offered.length(), installed.length());
        // The first valid request carries the running version code "1", which is below the offered
        // 2.
        assertEquals("1", f.server.getValidRequests().get(0).get("version_code"));
        // The percent label may trail the install state, so it is polled as well rather than read
        // once.
        UpdateFixture.idleUntil(() -> "100.0%".contentEquals(
                ((TextView) activity.findViewById(R.id.loading_progress_txt)).getText()));
    }

    @Test
    public void agreeingInTheLauncherStartsTheUpdateOnceAppLogHasTheDeviceId() throws Exception {
        f.offerApk(2, "release");

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Confirming the agreement and then denying READ_PHONE_STATE under request code 100 is the
        // only thing this test does to start the update; it never calls init itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.bdp_tv_confirm).performClick();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        UpdateFixture.idleUntil(() -> HotUpdateInstaller.getInstallState(f.app, 2) == 6);

        assertTrue(new File(f.versionDir(2), "base.apk").isFile());
    }
}
