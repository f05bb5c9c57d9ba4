/*
 * Installs a fake plugin through PluginSandbox at the start of each test, then checks that
 * MainActivity and the bridge activity hand their work to the plugin's activities and still answer
 * their caller when the plugin answers, cancels or closes. installPluginAndInitSdk runs before any
 * activity starts, so the plugin is already reported ready. Plugin activities are started for a
 * result, which the tests feed back with receiveResult.
 */
package com.bytedance.stark;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A ready plugin's activities are started by MainActivity and the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = PluginSandbox.READY)
public class PluginReadyTest {

    @Test
    public void mainActivityStartsThePlugin() throws Exception {
        PluginSandbox.installPluginAndInitSdk(RuntimeEnvironment.getApplication());
        StartFlow.install(StartFlow.DOUYIN);
        MainActivity main = StartFlow.toMain();
        // With the plugin ready, MainActivity first starts the plugin's MainActivity instead of
        // the host's VIEW intent.
        assertEquals(PluginSandbox.PLUGIN + ".MainActivity", StartFlow.next(main).getComponent().getClassName());
    }

    @Test
    public void thePluginCoveringMainActivityGetsItsAnswerToTheGameLaunch() throws Exception {
        PluginSandbox.installPluginAndInitSdk(RuntimeEnvironment.getApplication());
        StartFlow.install(StartFlow.DOUYIN);
        // The controller is kept so the activity can be paused and stopped, as when the plugin
        // covers it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, StartFlow.agree()).setup();
        MainActivity main = controller.get();
        Intent toPlugin = shadowOf(main).getNextStartedActivityForResult().intent;

        // Being stopped under the plugin does not finish MainActivity, so it is still there to
        // receive the plugin's result.
        controller.pause().stop();
        assertFalse(main.isFinishing());
        // A cancelled result with no data still leads MainActivity to start the host with the game
        // URI.
        shadowOf(main).receiveResult(toPlugin, Activity.RESULT_CANCELED, null);

        assertEquals("snssdk1128", StartFlow.next(main).getData().getScheme());
    }

    @Test
    public void thePluginClosingWithoutAnAnswerStillAnswersTheHost() throws Exception {
        PluginSandbox.installPluginAndInitSdk(RuntimeEnvironment.getApplication());
        // Both calls go the same way: the plugin activity is cancelled without data, and
        // BridgeTest.result must still find the bridge's answer for the call.
        for (String call : new String[]{"Common.PluginCheck", "Common.VersionCheck"}) {
            Activity bridge = BridgeTest.call(call, "{}");
            Intent toPlugin = shadowOf(bridge).getNextStartedActivityForResult().intent;
            shadowOf(bridge).receiveResult(toPlugin, Activity.RESULT_CANCELED, null);
            BridgeTest.result(bridge, call);
        }
    }

    @Test
    public void theBridgeAsksThePluginAndReturnsItsAnswer() throws Exception {
        PluginSandbox.installPluginAndInitSdk(RuntimeEnvironment.getApplication());
        Activity bridge = BridgeTest.call("Common.PluginCheck", "{}");

        Intent toPlugin = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // The bridge sends the call name in the funcName extra to the plugin's receiver activity.
        assertEquals(PluginSandbox.PLUGIN + ".bridge.PluginReceiverActivity", toPlugin.getComponent().getClassName());
        assertEquals("Common.PluginCheck", toPlugin.getStringExtra("funcName"));
        // Result code 1002 with a miniapk_result extra is the plugin's answer to the bridge.
        shadowOf(bridge).receiveResult(toPlugin, 1002, new Intent().putExtra("miniapk_result", "{}"));

        // pluginVersion 2 is the version PluginSandbox gave Mira.installPlugin.
        assertEquals(2, new JSONObject(BridgeTest.result(bridge, "Common.PluginCheck")).getInt("pluginVersion"));
    }
}
