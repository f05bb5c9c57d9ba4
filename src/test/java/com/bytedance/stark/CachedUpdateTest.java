/*
 * Checks how MainActivity handles an APK of the same package already in the cache, using StartFlow
 * to install a launcher target and reach MainActivity, and TestApks to write the APK. A cached
 * version 2.0.0 brings up the update dialog; confirming starts a package-archive install intent,
 * finishes MainActivity, clears the stored update info and keeps the file. A cached 1.0.0 is
 * deleted, and the next intent MainActivity starts is the launch URI.
 */
package com.bytedance.stark;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bytedance.stark.update.MiniApkPrefs;
import com.playgame.havefun.bkl2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newer APK of the game in the cache is offered by MainActivity and installed. */
@RunWith(RobolectricTestRunner.class)
public class CachedUpdateTest {

    @Test
    public void aNewerCachedApkIsOfferedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartFlow.install(StartFlow.DOUYIN);
        File cached = TestApks.build(new File(app.getCacheDir(), "tt5a7b9c1d3e5f7a9b.apk"), app.getPackageName(), "2.0.0");
        MainActivity main = StartFlow.toMain();

        Dialog prompt = ShadowDialog.getLatestDialog();
        // The latest dialog must be the update prompt, identified by its title text.
        assertEquals("更新提示", ((TextView) prompt.findViewById(R.id.bdp_tv_title)).getText().toString());
        prompt.findViewById(R.id.bdp_tv_confirm).performClick();
        // Lets the tasks posted by the confirm click run before the install intent is read.
        ShadowLooper.idleMainLooper();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(main.isFinishing());
        // No stored update info remains once the install has started.
        assertNull(MiniApkPrefs.getUpdateInfo());
        assertTrue(cached.exists());
    }

    @Test
    public void aCachedApkOfTheInstalledVersionIsDroppedAndTheGameLaunches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartFlow.install(StartFlow.DOUYIN);
        File cached = TestApks.build(new File(app.getCacheDir(), "tt5a7b9c1d3e5f7a9b.apk"), app.getPackageName(), "1.0.0");
        MainActivity main = StartFlow.toMain();

        assertEquals("snssdk1128", StartFlow.next(main).getData().getScheme());
        // A cached APK of the installed version is deleted instead of being offered.
        assertFalse(cached.exists());
    }
}
