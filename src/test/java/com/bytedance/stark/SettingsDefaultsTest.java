/*
 * Points stark.settings.host at a server that has already stopped, so the settings fetch at app
 * start gets no answer, and checks the launch mode and icon URL defaults.
 */
package com.bytedance.stark;

import com.bytedance.stark.settings.MiniApkSettingsManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import local.server.SettingsServer;

import static org.junit.Assert.assertEquals;

/** Without an answer from the settings server the defaults hold. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDefaultsTest {
    @BeforeClass
    public static void pointAtAStoppedServer() throws Exception {
        // Starting and then stopping the server yields a real URL with nothing listening behind
        // it; the JSON passed in is not served.
        SettingsServer server = new SettingsServer(0, "{\"miniapk_launch_type\":3}");
        server.stop();
        // The property is set in @BeforeClass so the app start already uses this URL.
        System.setProperty("stark.settings.host", server.getUrl());
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("stark.settings.host");
    }

    @Test
    public void defaultsHoldWhenTheServerDoesNotAnswer() {
        // No Wait.until here, since no answer will come; the values read are the defaults, mode 1
        // and an empty URL.
        assertEquals(1, MiniApkSettingsManager.getLaunchMode());
        assertEquals("", MiniApkSettingsManager.getLoadingIconUrl());
    }
}
