/*
 * Resolves the launcher intent of the app's own package and checks that it lands on
 * PermissionActivity. It then builds that activity through setup and checks the agreement dialog
 * the activity shows: its title, its confirm and cancel labels, and content that contains the
 * agreement's quoted title.
 */
package com.playgame.havefun.bkl2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityShowsTheAgreementDialog() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals("com.bytedance.stark.PermissionActivity", info.activityInfo.name);

        // The activity class is loaded from the resolved name rather than named in code, so the
        // test builds whatever the manifest declares as launcher.
        Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class), main)
                .setup();

        // getLatestDialog gives the last dialog created in this test, which is the agreement
        // dialog only if setup showed nothing after it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请阅读并同意以下协议", ((TextView) dialog.findViewById(R.id.bdp_tv_title)).getText().toString());
        assertEquals("同意", ((TextView) dialog.findViewById(R.id.bdp_tv_confirm)).getText().toString());
        assertEquals("不同意", ((TextView) dialog.findViewById(R.id.bdp_tv_cancel)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.bdp_tv_content)).getText().toString().contains("《用户协议与隐私政策》"));
    }
}
