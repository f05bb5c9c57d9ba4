/*
 * Plays the host's side of the bridge. call builds an explicit intent to the exported
 * MiniApkBridgeActivity with funcName, params and event_id 7. result checks the finished
 * activity's reply, code 1001 with funcName and event_id echoed, and returns its miniapk_result
 * string. Each test sends one function with no plugin installed and checks its answer or side
 * effect, such as the start of the update-check service or a "noplugin" answer. The last case uses
 * the view-URI form of the call instead of extras.
 */
package com.bytedance.stark;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.stark.bridge.MiniApkBridgeActivity;
import com.bytedance.stark.download.ApkUpdateCheckService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's bridge calls, each task once, without the plugin. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** The host's call: the bridge activity of the manifest, with the bridge extras. */
    public static Activity call(String funcName, String params) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity has to be exported, because the host starts it by explicit component from
        // outside this package.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, MiniApkBridgeActivity.class), 0).exported);
        // event_id 7 is the value result expects to be echoed back.
        Intent intent = new Intent().setClassName(app, MiniApkBridgeActivity.class.getName())
                .putExtra("funcName", funcName).putExtra("params", params).putExtra("event_id", 7);
        return Robolectric.buildActivity(MiniApkBridgeActivity.class, intent).setup().get();
    }

    /** What the host gets back: result 1001, its own call echoed, and the task's answer. */
    static String result(Activity bridge, String funcName) {
        assertTrue(bridge.isFinishing());
        assertEquals(1001, shadowOf(bridge).getResultCode());
        Intent result = shadowOf(bridge).getResultIntent();
        assertEquals(funcName, result.getStringExtra("funcName"));
        assertEquals(7, result.getIntExtra("event_id", 0));
        // Null when the task sends no answer, as GameLaunch, GameQuit and ShowUpdateWindow do
        // here.
        return result.getStringExtra("miniapk_result");
    }

    @Test
    public void gameLaunchStartsTheUpdateCheckService() throws Exception {
        Activity bridge = call("Common.GameLaunch", "{}");
        assertNull(result(bridge, "Common.GameLaunch"));
        // getNextStartedService removes the recorded start it returns, so the check sees the
        // service start from this call.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApkUpdateCheckService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.bytedance.stark.download.action.check", service.getAction());
    }

    @Test
    public void gameQuitAnswers() throws Exception {
        assertNull(result(call("Common.GameQuit", "{}"), "Common.GameQuit"));
    }

    @Test
    public void versionCheckTellsOfACachedNewerApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first check runs with no cached APK and gets false; a cached APK of this package at
        // version 2.0.0 then makes the same call answer true.
        assertEquals(false, new JSONObject(result(call("Common.VersionCheck", "{}"), "Common.VersionCheck")).getBoolean("needUpdate"));
        // The APK is placed under the cache dir at the same file name CachedUpdateTest uses.
        TestApks.build(new File(app.getCacheDir(), "tt5a7b9c1d3e5f7a9b.apk"), app.getPackageName(), "2.0.0");
        assertEquals(true, new JSONObject(result(call("Common.VersionCheck", "{}"), "Common.VersionCheck")).getBoolean("needUpdate"));
    }

    @Test
    public void showUpdateWindowWithoutACachedApkAnswersAtOnce() throws Exception {
        assertNull(result(call("Common.ShowUpdateWindow", "{}"), "Common.ShowUpdateWindow"));
    }

    @Test
    public void pluginCheckWithoutThePluginAnswersMinusOne() throws Exception {
        // With no plugin installed, the version reported is -1.
        assertEquals(-1, new JSONObject(result(call("Common.PluginCheck", "{}"), "Common.PluginCheck")).getInt("pluginVersion"));
    }

    @Test
    public void playVideoAdWithoutThePluginAnswersNoPlugin() throws Exception {
        Activity bridge = call("Ad.PlayVideoAd", "{\"scene\":1}");
        JSONObject answer = new JSONObject(result(bridge, "Ad.PlayVideoAd"));
        assertEquals(-3, answer.getInt("code"));
        assertEquals("noplugin", answer.getString("message"));
        // The reply's params extra carries the call's own scene back, along with an adAppId key
        // that the call did not send.
        JSONObject params = new JSONObject(shadowOf(bridge).getResultIntent().getStringExtra("params"));
        assertEquals(1, params.getInt("scene"));
        assertTrue(params.has("adAppId"));
    }

    @Test
    public void playVideoAdWithoutParamsAnswersToo() throws Exception {
        // A null params extra still yields the -3 answer instead of failing.
        assertEquals(-3, new JSONObject(result(call("Ad.PlayVideoAd", null), "Ad.PlayVideoAd")).getInt("code"));
    }

    @Test
    public void aV1GameLaunchUriStartsTheServiceAndCloses() {
        // The v1 form: a view intent with msgType=game_launch and no bridge extras.
        Activity bridge = Robolectric.buildActivity(MiniApkBridgeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("starkminiapk_tt5a7b9c1d3e5f7a9b://bridge?msgType=game_launch"))).setup().get();
        assertTrue(bridge.isFinishing());
        // This form is checked only for finishing and the service start; no result intent is
        // asserted.
        assertEquals(ApkUpdateCheckService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
