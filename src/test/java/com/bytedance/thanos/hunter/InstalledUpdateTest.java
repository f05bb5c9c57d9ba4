/*
 * Base for tests of the process start after the update flow has installed version 2. Before each
 * test, setUp builds an UpdateFixture, declares an activity, a service, two providers and a
 * receiver the installed app lacks, gives each its class source, offers version 2 as a release APK
 * and runs the update, requiring result code 8199. The @Config shadows make the activity, task and
 * package manager calls, the content resolver and dex optimisation behave as start() needs.
 * Subclasses call start() to build the next start's application, and mainHandlerReceives to
 * deliver a system message to the main thread.
 */
package com.bytedance.thanos.hunter;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Message;

import com.bytedance.thanos.ThanosApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/**
 * The start after an update was installed by the update flow. The update declares an
 * activity, a service, providers and a receiver that the installed app lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDexOptUtils.class, ShadowUpdateLoadedApk.class, ShadowUpdateLoadedApk.ShadowContext.class,
        ActivityManagerServiceStandIn.ShadowManager.class, ActivityManagerServiceStandIn.ShadowTaskManager.class,
        ActivityManagerServiceStandIn.ShadowResolver.class,
        PackageManagerServiceStandIn.ShadowThread.class, PackageManagerServiceStandIn.ShadowPackageManagerClient.class})
public abstract class InstalledUpdateTest {
    // Each class name here is declared in newComponents and given source through addClass in
    // setUp.
    static final String NEW_ACTIVITY = "com.bytedance.stark.news.NewActivity";
    static final String NEW_SERVICE = "com.bytedance.stark.news.NewService";
    static final String NEW_PROVIDER = "com.bytedance.stark.news.NewProvider";
    // Authority of NEW_PROVIDER, not exported.
    static final String NEW_AUTHORITY = "com.playgame.havefun.bkl2.news";
    static final String NEW_RECEIVER = "com.bytedance.stark.news.NewReceiver";
    static final String NEW_FILE_PROVIDER = "com.bytedance.stark.news.NewFileProvider";
    // Authority of NEW_FILE_PROVIDER, which also grants URI permissions.
    static final String NEW_FILES = "com.playgame.havefun.bkl2.news.files";
    /** The actions that only the update's activity and receiver answer. */
    static final String OPEN = "com.bytedance.stark.news.OPEN";
    static final String PING = "com.bytedance.stark.news.PING";
    /** Main-process starts since the update last reached its own start (hunter.crash.HotUpdateUtils). */
    static final String START_COUNT = "key_sp_hotupdate_start_count_";
    // A new fixture is created in each setUp and closed in tearDown.
    UpdateFixture f;

    @Before
    public void setUp() throws Exception {
        f = new UpdateFixture();
        // Thanos is set up before components and classes are added, and before the update is
        // offered and run.
        f.initThanos();
        // The activity's filter carries DEFAULT so that an implicit OPEN start can match it; the
        // receiver answers PING. The FileProvider's paths come from the @xml/thanos_file_paths
        // resource.
        f.newComponents = "<activity android:name=\"" + NEW_ACTIVITY + "\"><intent-filter><action android:name=\"" + OPEN
                + "\"/><category android:name=\"android.intent.category.DEFAULT\"/></intent-filter></activity>"
                + "<service android:name=\"" + NEW_SERVICE + "\"/>"
                + "<provider android:name=\"" + NEW_PROVIDER + "\" android:authorities=\"" + NEW_AUTHORITY + "\" android:exported=\"false\"/>"
                + "<receiver android:name=\"" + NEW_RECEIVER + "\"><intent-filter><action android:name=\"" + PING
                + "\"/></intent-filter></receiver>"
                + "<provider android:name=\"" + NEW_FILE_PROVIDER + "\" android:authorities=\"" + NEW_FILES + "\" android:exported=\"false\""
                + " android:grantUriPermissions=\"true\"><meta-data android:name=\"android.support.FILE_PROVIDER_PATHS\""
                + " android:resource=\"@xml/thanos_file_paths\"/></provider>";
        f.addClass(NEW_ACTIVITY, "public class NewActivity extends android.app.Activity {}");
        f.addClass(NEW_SERVICE, "public class NewService"
                + " extends android.app.Service { public android.os.IBinder onBind(android.content.Intent i) { return null; } }");
        // query returns one row holding the provider's own class name, so a caller can tell which
        // class answered.
        f.addClass(NEW_PROVIDER, "import android.net.Uri;"
                + " import android.content.ContentValues; public class NewProvider extends android.content.ContentProvider {"
                + " public boolean onCreate() { return true; }"
                + " public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {"
                + " android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{\"name\"});"
                + " c.addRow(new Object[]{getClass().getName()}); return c; }"
                + " public String getType(Uri u) { return null; } public Uri insert(Uri u, ContentValues v) { return null; }"
                + " public int delete(Uri u, String s, String[] a) { return 0; }"
                + " public int update(Uri u, ContentValues v, String s, String[] a) { return 0; } }");
        // onReceive stores the action in a static field, so a test can read what arrived without
        // keeping the instance.
        f.addClass(NEW_RECEIVER, "public class NewReceiver"
                + " extends android.content.BroadcastReceiver { public static String received;"
                + " public void onReceive(android.content.Context c, android.content.Intent i) { received = i.getAction(); } }");
        f.addClass(NEW_FILE_PROVIDER, "public class NewFileProvider extends androidx.core.content.FileProvider {}");
        // Offers the APK as version 2 on the release channel; this is the version-2 directory that
        // the load test expects as the resource path.
        f.offerApk(2, "release");
        UpdateFixture.Recorder r = f.runUpdate();
        // On failure, the message shown is the update flow's detail message; 8199 is the code that
        // setUp requires before any test runs.
        assertEquals(r.detailMessage, 8199, (int) r.code);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** The process's next start: the installed APK's ThanosApplication, as Android makes it. */
    Application start() throws Exception {
        // the framework's binding of the process fills the managers' singletons
        ActivityManager.getService();
        ActivityTaskManager.getService();
        // Creates a ThanosApplication from the test classpath on the fixture app's base context,
        // as the framework would.
        Application app = Instrumentation.newApplication(ThanosApplication.class, f.app.getBaseContext());
        // onCreate performs the load; the load test finds code 1 and a different ThanosApplication
        // class afterwards.
        app.onCreate();
        // Returns the ActivityThread's initial application instead of the instance created above,
        // because after onCreate the thread can hold a different application.
        return ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInitialApplication");
    }

    /** What the system sends the app's main thread. */
    static void mainHandlerReceives(int what, Object obj) {
        // mH is the ActivityThread's main-thread handler.
        Handler handler = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mH");
        // Calls the handler's mCallback directly instead of sending the message, so whatever
        // callback is installed on mH sees it right away. This requires a callback to be set,
        // otherwise handleMessage is called on null.
        ReflectionHelpers.<Handler.Callback>getField(handler, "mCallback").handleMessage(Message.obtain(handler, what, obj));
    }
}
