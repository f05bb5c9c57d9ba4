/*
 * Opens the update library's other screens the way their callers do. A static launch or start
 * method queues an intent on the application, and the test builds the activity from it. Each test
 * then acts on the screen and checks what follows: the install intent from the replace-install
 * prompt, the missing button of the restart notice, the processes killed and the relaunch of a
 * restart, the wait screen's loading view, and the load screen's progress texts fed through
 * DefaultUIThanosTaskLifecycleCallbacks. All tests share one process, so static state such as
 * process name, restart flag and FileProvider cache is reset where a test depends on it.
 */
package com.bytedance.thanos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.thanos.R;
import com.bytedance.thanos.common.TranslucentOnePixelActivity;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.ui.activity.Dex2OatActivity;
import com.bytedance.thanos.ui.activity.LoadActivity;
import com.bytedance.thanos.ui.activity.MultiProcessDialogActivity;
import com.bytedance.thanos.ui.view.SwitchView;
import com.bytedance.thanos.v2.callback.DefaultUIThanosTaskLifecycleCallbacks;
import com.bytedance.thanos.v2.callback.ProgressListener;
import com.bytedance.thanos.v2.callback.ProgressListenerRegisterWrapper;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.controller.SelectPackageController;
import com.bytedance.thanos.v2.info.ApkInfo;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.bytedance.thanos.v2.info.UpgradeInfoListCarrier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/** The other Thanos screens open from the intents their callers build. */
@RunWith(RobolectricTestRunner.class)
public class UiActivitiesTest {

    @Test
    public void replaceInstallPromptHandsTheApkToTheSystemInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots in a static cache; each test has new folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The file sits under hotUpdateFailed in the external files directory. Only its path and
        // existence matter to what is checked; the four bytes merely begin like a zip file.
        File apk = new File(app.getExternalFilesDir(null), "hotUpdateFailed/failed.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }

        // The title and content are passed in as strings and shown as given. TYPE_REPLACE_INSTALL
        // makes the positive button the way to the installer.
        MultiProcessDialogActivity.launch(false, app, "提示", "请安装新版本",
                MultiProcessDialogActivity.DialogUseType.TYPE_REPLACE_INSTALL, "test", apk);
        Intent started = shadowOf(app).getNextStartedActivity();
        MultiProcessDialogActivity a = Robolectric.buildActivity(MultiProcessDialogActivity.class, started).setup().get();
        assertEquals("提示", ((TextView) a.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("请安装新版本", ((TextView) a.findViewById(R.id.tv_dialog_content)).getText().toString());
        View positive = a.findViewById(R.id.btn_dialog_positive);
        assertEquals(View.VISIBLE, positive.getVisibility());

        // The main looper is idled after the click so that any work the click posts has run before
        // the next started activity is read.
        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data uri's authority is the package name plus ".thanos.fileprovider", so the
        // installer is handed a content uri for the APK.
        assertEquals(app.getPackageName() + ".thanos.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void restartNoticeHasNoButton() {
        Application app = RuntimeEnvironment.getApplication();
        // A restart notice gets no file; its content is the R.string.thanos_dialog_restart text.
        MultiProcessDialogActivity.launch(false, app, "提示", app.getString(R.string.thanos_dialog_restart),
                MultiProcessDialogActivity.DialogUseType.TYPE_RESTART, "unknown", null);
        MultiProcessDialogActivity a = Robolectric.buildActivity(MultiProcessDialogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("更新完成，重启后生效", ((TextView) a.findViewById(R.id.tv_dialog_content)).getText().toString());
        // TYPE_RESTART hides the positive button, leaving the notice with no action to take.
        assertEquals(View.GONE, a.findViewById(R.id.btn_dialog_positive).getVisibility());
    }

    @Test
    public void restartKillsTheAppsOtherProcessesAndRelaunchesTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        int uid = Process.myUid();
        // The one-pixel activity runs in ":killer" (this pid); the main and ":push" processes live beside it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                processInfo(pkg + ":killer", Process.myPid(), uid), processInfo(pkg, 1001, uid),
                processInfo(pkg + ":push", 1002, uid), processInfo("other.app", 1003, uid + 1)));
        // Dropping the cached process name makes ProcessUtils look it up again from the list just
        // set, so this pid now counts as ":killer".
        ProcessUtils.resetProcessName();
        // Restart is once per process, and every test of this class shares one.
        ReflectionHelpers.setStaticField(ProcessUtils.class, "restartInvoked", false);

        // The kills and the relaunch are checked only after the one-pixel activity has been
        // created from the intent restartApp queued.
        ProcessUtils.restartApp(app, 0);
        TranslucentOnePixelActivity a = Robolectric.buildActivity(TranslucentOnePixelActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        // Reset again so the ":killer" name does not stay cached for later tests in this shared
        // process.
        ProcessUtils.resetProcessName();

        // The main, ":push" and ":killer" pids are all killed. Pid 1003, with another name and uid
        // + 1, is left alone.
        assertTrue(ShadowProcess.wasKilled(1001) && ShadowProcess.wasKilled(1002) && ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ShadowProcess.wasKilled(1003));
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        // The relaunch targets the launcher activity, is marked as a restart intent, and carries
        // FLAG_ACTIVITY_CLEAR_TASK, so the old task is cleared when it starts.
        assertEquals("com.bytedance.stark.PermissionActivity", relaunch.getComponent().getClassName());
        assertTrue(ProcessUtils.isRestartIntent(relaunch));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    /**
     * This constructor takes no uid, so it is set afterwards to give each entry the uid the test
     * assigns.
     */
    private static ActivityManager.RunningAppProcessInfo processInfo(String name, int pid, int uid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        info.uid = uid;
        return info;
    }

    @Test
    public void dex2OatWaitScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // start takes no context, yet its intent is still queued on the application's shadow.
        Dex2OatActivity.start();
        Intent started = shadowOf(app).getNextStartedActivity();
        Dex2OatActivity a = Robolectric.buildActivity(Dex2OatActivity.class, started).setup().get();
        // isShown holds only when the view and every ancestor are visible and attached, so this
        // checks that the whole screen came up.
        assertTrue(a.findViewById(R.id.tv_loading).isShown());
    }

    @Test
    public void loadScreenShowsTheProgressItsRegisteredListenerGets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What DefaultUIThanosTaskLifecycleCallbacks builds and hands to LoadActivity.launch.
        DefaultUIThanosTaskLifecycleCallbacks callbacks = new DefaultUIThanosTaskLifecycleCallbacks();
        // launch gets the callbacks wrapped; progress later sent through the callbacks reaches the
        // screen by way of this wrapper.
        LoadActivity.launch(new ProgressListenerRegisterWrapper(callbacks));
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The background image comes through Glide: decoded on Glide's threads, set on the main looper.
        SwitchView switchView = (SwitchView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ImageView background = (ImageView) switchView.getChildAt(0);
        // The loop polls for up to 10 seconds, sleeping 10 ms and idling the main looper each
        // round. It ends as soon as a drawable is set.
        for (long end = System.currentTimeMillis() + 10000; background.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Glide hands the ImageView the shape drawable turned into a bitmap (its fit/crop transformation).
        assertTrue(background.getDrawable() instanceof BitmapDrawable);

        // The task goes on with the callbacks' delegate listener, which fans out to the screen's.
        // The test package's download URL comes from the global setting "url".
        android.provider.Settings.Global.putString(app.getContentResolver(), "url", "http://127.0.0.1/new.apk");
        // Selecting one hot-update upgrade, built from ApkInfo.generateTestApkInfo with
        // EFFECTIVE_LATER, readies the callbacks for the synthesize step.
        callbacks.onSelectUpgrade(false, new UpgradeInfoListCarrier(Collections.singletonList(
                new UpgradeInfo.Builder().apkInfo(ApkInfo.generateTestApkInfo())
                        .upgradeType(UpgradeInfo.UpgradeType.UPGRADE_TYPE_HOT_UPDATE)
                        .effectiveMode(UpgradeInfo.EffectiveMode.EFFECTIVE_LATER).build())),
                new SelectPackageController());
        InteractiveController controller = new InteractiveController();
        // After onPrepareToSynthesize, events sent on this controller's listener wrapper reach the
        // screen.
        callbacks.onPrepareToSynthesize(controller);
        controller.getProgressListenerWrapper().onBegin(ProgressListener.EventType.TYPE_SYNTHESIZE, 45.67f);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("正在加载资源", ((TextView) a.findViewById(R.id.tv_progress_status)).getText().toString());
        // 45.67 is shown rounded to one decimal as "45.7%". The bar gets 456, that is 45.67 × 10 =
        // 456.7 truncated, so it counts tenths of a percent.
        assertEquals("45.7%", ((TextView) a.findViewById(R.id.tv_progress_percent)).getText().toString());
        assertEquals(456, ((ProgressBar) a.findViewById(R.id.progress_bar)).getProgress());

        // With step index 2 of 3 in the extra data, the steps label reads "(2/3)".
        controller.getProgressListenerWrapper().onProgress(ProgressListener.EventType.TYPE_SYNTHESIZE, 45.67f,
                new ProgressListener.ExtraDataBuilder().allHandleStepCount(3).curHandleStepIndex(2).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(2/3)", ((TextView) a.findViewById(R.id.tv_steps)).getText().toString());
    }
}
