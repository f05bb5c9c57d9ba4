/*
 * Serves miniapk_launch_type 2 before the app starts, waits until MiniApkSettingsManager reports
 * that mode, then checks that MainActivity starts the host and is finishing.
 */
package com.bytedance.stark;

import com.bytedance.stark.settings.MiniApkSettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Launch type 2 from the settings server makes MainActivity close after the launch. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.stark.sandbox.launchtype") // own sandbox: settings of this process only
public class LaunchTypeFromServerTest extends SettingsServerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // serve sets stark.settings.host in @BeforeClass, before Robolectric creates the app whose
        // start fetches the settings.
        serve("{\"miniapk_launch_type\":2}");
    }

    @Test
    public void launchTypeTwoLaunchesAndCloses() {
        // The settings come from a background fetch; starting the flow before they arrive would
        // run with the default mode 1.
        Wait.until("settings", () -> MiniApkSettingsManager.getLaunchMode() == 2);
        StartFlow.install(StartFlow.DOUYIN);
        MainActivity main = StartFlow.toMain();
        assertEquals("snssdk1128", StartFlow.next(main).getData().getScheme());
        // Mode 2 makes MainActivity finish itself once the host is started.
        assertTrue(main.isFinishing());
    }
}
