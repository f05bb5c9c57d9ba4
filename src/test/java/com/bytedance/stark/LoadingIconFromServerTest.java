/*
 * Serves a settings answer with only a loading icon URL, waits for it to reach
 * MiniApkSettingsManager, then checks that MainActivity makes the icon view visible.
 */
package com.bytedance.stark;

import android.view.View;

import com.bytedance.stark.settings.MiniApkSettingsManager;
import com.playgame.havefun.bkl2.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** A loading icon from the settings server is shown while the game launches. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.stark.sandbox.icon") // own sandbox: settings of this process only
public class LoadingIconFromServerTest extends SettingsServerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Only the view's visibility is checked, not whether an image loads from this URL.
        serve("{\"miniapk_loading_icon\":\"http://127.0.0.1:9/icon.png\"}");
    }

    @Test
    public void theServersIconIsShown() {
        // The default icon URL is an empty string, so a non-empty value means the server's answer
        // arrived.
        Wait.until("settings", () -> !MiniApkSettingsManager.getLoadingIconUrl().isEmpty());
        StartFlow.install(StartFlow.DOUYIN);
        MainActivity main = StartFlow.toMain();
        // The view is visible right after setup, while the host launch is under way.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_icon).getVisibility());
    }
}
