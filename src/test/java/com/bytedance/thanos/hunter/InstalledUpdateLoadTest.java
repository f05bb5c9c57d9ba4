package com.bytedance.thanos.hunter;

import android.app.Application;
import android.app.Instrumentation;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjector;
import com.bytedance.thanos.v2.ThanosV2;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8: the start after an update was installed (by the update flow) runs the update's APK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDexOptUtils.class, ShadowUpdateLoadedApk.class, ShadowUpdateLoadedApk.ShadowContext.class,
        PackageManagerServiceStandIn.ShadowThread.class, PackageManagerServiceStandIn.ShadowPackageManagerClient.class})
public class InstalledUpdateLoadTest {
    private static final String NEW_ACTIVITY = "com.bytedance.stark.news.NewActivity";
    private UpdateFixture f;

    @Before
    public void setUp() throws Exception {
        f = new UpdateFixture();
        f.initThanos();
        f.newComponents = "<activity android:name=\"" + NEW_ACTIVITY + "\"/>";
        f.newEntries.put(NEW_ACTIVITY.replace('.', '/') + ".class",
                TestApks.compile(NEW_ACTIVITY, "public class NewActivity extends android.app.Activity {}"));
        f.offerApk(2, "release");
        UpdateFixture.Recorder r = new UpdateFixture.Recorder();
        ThanosV2.start(new UpgradeRequestAndHandleTask.Builder().build(), r);
        UpdateFixture.idleUntil(() -> r.code != null);
        assertEquals(r.detailMessage, 8199, (int) r.code);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** The process's next start: the installed APK's ThanosApplication, as Android makes it. */
    private Application start() throws Exception {
        Application app = Instrumentation.newApplication(ThanosApplication.class, f.app.getBaseContext());
        app.onCreate();
        return ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInitialApplication");
    }

    @Test
    public void installedUpdateBecomesTheRunningApp() throws Exception {
        Application running = start();

        LoadResult result = ReflectionHelpers.getStaticField(ThanosApplicationInjector.class, "thanosLoaderResult");
        assertEquals(1, result.resultCode);
        assertEquals(ThanosApplication.class.getName(), running.getClass().getName());
        assertNotSame(ThanosApplication.class, running.getClass());
        assertTrue(running.getPackageResourcePath(), running.getPackageResourcePath().endsWith("hotUpdate/version-2/base.apk"));
        assertEquals(NEW_ACTIVITY, running.getClassLoader().loadClass(NEW_ACTIVITY).getName());
    }
}
