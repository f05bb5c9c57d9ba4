/*
 * Asks the ActivityStubManagerService singleton for stub activity names for ActivityInfo targets
 * built here, and checks the names by pattern. Portrait targets get Portrait stubs 00 and 01, and
 * a third falls back to a Behind stub. A translucent theme gets a _T stub. A stub whose only
 * activity was created and then destroyed is handed out again. Each test uses its own target names
 * against the shared singleton.
 */
package com.bytedance.thanos.hotupdate.comp.server;

import android.app.Application;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Which stub activity an update's activity is given (the stubs of the manifest). */
@RunWith(RobolectricTestRunner.class)
public class ActivityStubManagerServiceTest {
    /**
     * getInstance returns one service whose stub assignments every test in this class shares.
     */
    private final ActivityStubManagerService service = ActivityStubManagerService.getInstance();

    /**
     * Uses LAUNCH_MULTIPLE, the standard launch mode, which matches the Standard part of every
     * expected stub name; the orientation and theme choose the stub family.
     */
    private static ActivityInfo target(String name, int orientation, int theme) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.name = name;
        info.packageName = app.getPackageName();
        info.processName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        info.launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        info.screenOrientation = orientation;
        info.theme = theme;
        return info;
    }

    /**
     * Theme 0 means no theme, so only the orientation affects the choice.
     */
    private String apply(String name, int orientation) {
        return service.applyForActivityStub(target(name, orientation, 0));
    }

    @Test
    public void sameOrientationFirstThenBehindAndATargetKeepsItsStub() {
        String first = apply("a.First", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        String second = apply("a.Second", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The pattern allows only stubs _00 and _01, so after two distinct targets both portrait
        // stubs are in use.
        assertTrue(first, first.matches(".*\\$P0\\$Stub_Standard_Portrait_0[01]"));
        assertTrue(second, second.matches(".*\\$P0\\$Stub_Standard_Portrait_0[01]"));
        assertNotEquals(first, second);
        // Asking again for a target that already has a stub returns the same stub, without taking
        // a new one.
        assertEquals(first, apply("a.First", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        // both portrait stubs are taken
        assertTrue(apply("a.Third", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).contains("$Stub_Standard_Behind_"));
    }

    @Test
    public void translucentTargetGetsATranslucentStub() {
        // A translucent theme with an unspecified orientation leads to a stub whose name ends in
        // _T.
        String stub = service.applyForActivityStub(target("a.Dialog", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                android.R.style.Theme_Translucent_NoTitleBar));

        assertTrue(stub, stub.matches(".*\\$P0\\$Stub_Standard_0[0-9]_T"));
    }

    @Test
    public void stubIsFreeAgainOnceItsLastActivityIsDestroyed() {
        // b.First and b.Second each take a landscape stub, so b.Third can get first's stub only
        // once it has been freed.
        String first = apply("b.First", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        apply("b.Second", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // the Instrumentation hook names the activity by its component: the real class
        service.notifyActivityOnCreate("b.First");
        // Create then destroy leaves the stub with no live activity, which frees it for the next
        // request.
        service.notifyActivityOnDestroy("b.First");

        assertEquals(first, apply("b.Third", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
    }
}
