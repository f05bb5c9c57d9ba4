package com.bytedance.thanos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.thanos.R;
import com.bytedance.thanos.ui.activity.Dex2OatActivity;
import com.bytedance.thanos.ui.activity.LoadActivity;
import com.bytedance.thanos.ui.activity.MultiProcessDialogActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The other Thanos screens open from the intents their callers build. */
@RunWith(RobolectricTestRunner.class)
public class UiActivitiesTest {

    @Test
    public void replaceInstallPromptHandsTheApkToTheSystemInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots in a static cache; each test has new folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        File apk = new File(app.getExternalFilesDir(null), "hotUpdateFailed/failed.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{'P', 'K', 3, 4});
        }

        MultiProcessDialogActivity.launch(false, app, "提示", "请安装新版本",
                MultiProcessDialogActivity.DialogUseType.TYPE_REPLACE_INSTALL, "test", apk);
        Intent started = shadowOf(app).getNextStartedActivity();
        MultiProcessDialogActivity a = Robolectric.buildActivity(MultiProcessDialogActivity.class, started).setup().get();
        assertEquals("提示", ((TextView) a.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("请安装新版本", ((TextView) a.findViewById(R.id.tv_dialog_content)).getText().toString());
        View positive = a.findViewById(R.id.btn_dialog_positive);
        assertEquals(View.VISIBLE, positive.getVisibility());

        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".thanos.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void restartNoticeHasNoButton() {
        Application app = RuntimeEnvironment.getApplication();
        MultiProcessDialogActivity.launch(false, app, "提示", app.getString(R.string.thanos_dialog_restart),
                MultiProcessDialogActivity.DialogUseType.TYPE_RESTART, "unknown", null);
        MultiProcessDialogActivity a = Robolectric.buildActivity(MultiProcessDialogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("更新完成，重启后生效", ((TextView) a.findViewById(R.id.tv_dialog_content)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btn_dialog_positive).getVisibility());
    }

    @Test
    public void dex2OatWaitScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();
        Dex2OatActivity.start();
        Intent started = shadowOf(app).getNextStartedActivity();
        Dex2OatActivity a = Robolectric.buildActivity(Dex2OatActivity.class, started).setup().get();
        assertTrue(a.findViewById(R.id.tv_loading).isShown());
    }

    @Test
    public void loadScreenShowsTheProgressItsRegisteredListenerGets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What DefaultUIThanosTaskLifecycleCallbacks builds and hands to LoadActivity.launch.
        DefaultUIThanosTaskLifecycleCallbacks callbacks = new DefaultUIThanosTaskLifecycleCallbacks();
        LoadActivity.launch(new ProgressListenerRegisterWrapper(callbacks));
        LoadActivity a = Robolectric.buildActivity(LoadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The task goes on with the callbacks' delegate listener, which fans out to the screen's.
        // The test package's download URL comes from the global setting "url".
        android.provider.Settings.Global.putString(app.getContentResolver(), "url", "http://127.0.0.1/new.apk");
        callbacks.onSelectUpgrade(false, new UpgradeInfoListCarrier(Collections.singletonList(
                new UpgradeInfo.Builder().apkInfo(ApkInfo.generateTestApkInfo())
                        .upgradeType(UpgradeInfo.UpgradeType.UPGRADE_TYPE_HOT_UPDATE)
                        .effectiveMode(UpgradeInfo.EffectiveMode.EFFECTIVE_LATER).build())),
                new SelectPackageController());
        InteractiveController controller = new InteractiveController();
        callbacks.onPrepareToSynthesize(controller);
        controller.getProgressListenerWrapper().onBegin(ProgressListener.EventType.TYPE_SYNTHESIZE, 45.67f);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("正在加载资源", ((TextView) a.findViewById(R.id.tv_progress_status)).getText().toString());
        assertEquals("45.7%", ((TextView) a.findViewById(R.id.tv_progress_percent)).getText().toString());
        assertEquals(456, ((ProgressBar) a.findViewById(R.id.progress_bar)).getProgress());

        controller.getProgressListenerWrapper().onProgress(ProgressListener.EventType.TYPE_SYNTHESIZE, 45.67f,
                new ProgressListener.ExtraDataBuilder().allHandleStepCount(3).curHandleStepIndex(2).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(2/3)", ((TextView) a.findViewById(R.id.tv_steps)).getText().toString());
    }
}
