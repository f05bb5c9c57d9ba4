/*
 * Checks, with the application the manifest declares, that Robolectric created a
 * ThanosApplication, that it registered itself in ThanosGlobals, and that the launcher intent
 * brings PermissionActivity to its agreement dialog. It then looks in Robolectric's captured log
 * for the markers of the attach and onCreate steps.
 */
package com.bytedance.thanos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bytedance.thanos.common.ThanosGlobals;
import com.playgame.havefun.bkl2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The manifest's Application is ThanosApplication: it starts the app (no hot update installed). */
@RunWith(RobolectricTestRunner.class)
public class ThanosApplicationStartTest {

    @Test
    public void startsThroughThanosApplicationToTheAgreementDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // The class name is the failure message, so a failure shows which Application was made
        // instead.
        assertTrue(app.getClass().getName(), app instanceof ThanosApplication);
        assertSame(app, ThanosGlobals.application);
        assertSame(app, ThanosGlobals.hostApplication);
        // context and appContext are compared only with each other, not with the app.
        assertSame(ThanosGlobals.context, ThanosGlobals.appContext);

        // The intent is the package manager's launch intent for this package, as a launcher would
        // send it.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(com.bytedance.stark.PermissionActivity.class, main).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title must show the agreement prompt text from the layout.
        assertEquals("请阅读并同意以下协议", ((TextView) dialog.findViewById(R.id.bdp_tv_title)).getText().toString());

        // Both markers must appear among the log lines captured during this test.
        String log = logText();
        assertTrue(log, log.contains("[ThanosApplication.attachBaseContext: OldApk]"));
        assertTrue(log, log.contains("[ThanosApp onCreate end]"));
    }

    /**
     * Joins each log item as tag, colon and message, one per line, so contains can search the
     * whole log and a failure prints it.
     */
    private static String logText() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            sb.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        return sb.toString();
    }
}
