/*
 * Starts AdActivity with the host's ad URI while no plugin is installed and checks the answer it
 * gives. The result is code 777, with code -3 and message "noplugin" in the result intent, plus a
 * JSON file named by the URI's file parameter in the cache dir. A second case passes a file name
 * that decodes to a path leaving the cache dir and checks that nothing is written there.
 */
package com.bytedance.stark;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The host's ad intent without the plugin gets the noplugin answer, in the result and the file. */
@RunWith(RobolectricTestRunner.class)
public class AdRelayTest {
    /**
     * The file parameter names the result file, which is looked up under the activity's cache dir.
     */
    static final String AD_URI = "starkminiapk_tt5a7b9c1d3e5f7a9b://ad?adAppId=a1&adCodeId=c1&file=check_ad_0.txt";

    @Test
    public void withoutThePluginTheNoPluginAnswerIsReturnedAndWritten() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AD_URI));
        // resolveActivity must find a manifest entry for this view intent, or the dereference
        // throws, so the test also covers the manifest routing for this URI.
        intent.setClassName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();

        assertEquals(777, shadowOf(activity).getResultCode());
        assertEquals(-3, shadowOf(activity).getResultIntent().getIntExtra("code", 0));
        assertEquals("noplugin", shadowOf(activity).getResultIntent().getStringExtra("message"));
        JSONObject file = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getCacheDir(), "check_ad_0.txt").toPath())));
        assertEquals(-3, file.getInt("code"));
        assertFalse(file.getBoolean("success"));
    }

    @Test
    public void aResultFileOutsideTheCacheIsNotWritten() {
        // %2F decodes to a slash, turning the file parameter into ../escape.txt, one level above
        // the cache dir.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AD_URI.replace("check_ad_0.txt", "..%2Fescape.txt")));
        Activity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals(777, shadowOf(activity).getResultCode());
        // The result code is still 777 although no file is written outside the cache.
        assertFalse(new File(activity.getCacheDir().getParentFile(), "escape.txt").exists());
    }
}
