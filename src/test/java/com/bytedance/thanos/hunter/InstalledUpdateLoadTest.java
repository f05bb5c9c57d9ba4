package com.bytedance.thanos.hunter;

import android.app.Application;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.app.servertransaction.LaunchActivityItem;
import android.app.servertransaction.ResumeActivityItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;
import com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjector;
import com.bytedance.thanos.v2.ThanosV2;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void activityOnlyTheUpdateDeclaresRunsThroughAStub() throws Exception {
        Application running = start();

        running.startActivity(new Intent().setClassName(running, NEW_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // recorded by the instrumentation beneath the app's hook
        Intent sent = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivity");
        String stub = sent.getComponent().getClassName();
        assertTrue(stub, stub.startsWith(ActivityStubs.class.getName() + "$P"));

        // the system launches the stub: the launch transaction reaches the app's main handler
        Object launch = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
        ReflectionHelpers.setField(launch, "mIntent", sent);
        ReflectionHelpers.setField(launch, "mInfo", f.app.getPackageManager().getActivityInfo(sent.getComponent(), 0));
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem((ClientTransactionItem) launch);
        transaction.addTransactionItem(ReflectionHelpers.callConstructor(ResumeActivityItem.class));
        Handler handler = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mH");
        ReflectionHelpers.<Handler.Callback>getField(handler, "mCallback").handleMessage(Message.obtain(handler, 159, transaction));

        assertEquals(NEW_ACTIVITY, sent.getComponent().getClassName());
        Class<? extends Activity> real = running.getClassLoader().loadClass(NEW_ACTIVITY).asSubclass(Activity.class);
        assertEquals(NEW_ACTIVITY, Robolectric.buildActivity(real, sent).create().get().getClass().getName());
    }
}
