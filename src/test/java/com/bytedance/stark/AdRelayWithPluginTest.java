package com.bytedance.stark;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With the plugin ready, the host's ad intent is relayed to the plugin's ad activity. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = PluginSandbox.READY)
public class AdRelayWithPluginTest {
    @Test
    public void theAdRequestIsRelayedToThePlugin() throws Exception {
        PluginSandbox.installPluginAndInitSdk(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(AdActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(AdRelayTest.AD_URI))).setup().get();

        Intent relayed = shadowOf(activity).getNextStartedActivity();
        assertEquals(PluginSandbox.PLUGIN + ".AdActivity", relayed.getComponent().getClassName());
        // The ids come from the app's config (empty here), the result file from the host.
        assertEquals(Uri.parse("starkminiapk_tt5a7b9c1d3e5f7a9b://ad?adAppId=&adCodeId=&file=check_ad_0.txt"),
                relayed.getData());
        assertTrue(activity.isFinishing());
    }
}
