/*
 * Serves launch type 3 and a loading icon URL, waits for the launch mode to change, then checks
 * the icon URL and the path and query of the first request the server recorded.
 */
package com.bytedance.stark;

import com.bytedance.stark.settings.MiniApkSettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The settings the server sends reach MiniApkSettingsManager at app start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromServerTest extends SettingsServerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Both settings come in one JSON answer.
        serve("{\"miniapk_launch_type\":3,\"miniapk_loading_icon\":\"http://127.0.0.1:9/icon.png\"}");
    }

    @Test
    public void appStartFetchesTheServerSettings() {
        // Mode 3 is read first because its default is 1, so the change shows the answer has been
        // applied.
        Wait.until("settings", () -> MiniApkSettingsManager.getLaunchMode() == 3);
        assertEquals("http://127.0.0.1:9/icon.png", MiniApkSettingsManager.getLoadingIconUrl());
        // The settings request goes to the v3 settings path with caller_name=starkcontainer as its
        // query.
        assertEquals("/service/settings/v3/", server.getRequests().get(0).path);
        assertEquals("caller_name=starkcontainer", server.getRequests().get(0).query);
    }
}
