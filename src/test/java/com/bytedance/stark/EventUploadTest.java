package com.bytedance.stark;

import android.app.Application;

import com.bytedance.stark.applog.ApplogInitiator;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.report.event.EventReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import local.server.EventServer;
import local.server.RecordingServer;

import static org.junit.Assert.assertEquals;

/**
 * Issue 5 job 4: the click event of the app start reaches the event server once AppLog has a
 * device id. Own sandbox (instrumentedPackages), so this process's first start is this test's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.stark.sandbox.events")
public class EventUploadTest {
    static EventServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new EventServer(0);
        System.setProperty("stark.event.url", server.getUrl() + "/v1/list");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("stark.event.url");
        server.stop();
    }

    @Test
    public void clickEventIsUploadedWithTheDeviceId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What PermissionActivity.initSdk does for events.
        ApplogInitiator.init(app, EventReporter.getInstance());
        EventReporter.getInstance().init(Integer.parseInt(GameConfig.getAppCloudId()),
                GameConfig.getMiniApkVersionName(), GameConfig.getLaunchFrom(), GameConfig.getGameAppId(),
                GameConfig.getGameName());

        Wait.until("click event", () -> find(server, "mp_miniapk_click") != null);
        JSONObject batch = new JSONArray(find(server, "mp_miniapk_click").body).getJSONObject(0);
        assertEquals(ApplogInitiator.getEncodedDeviceId(), batch.getJSONObject("user").getString("user_unique_id"));
        assertEquals(1001, batch.getJSONObject("header").getInt("app_id"));
        JSONObject params = new JSONObject(batch.getJSONArray("events").getJSONObject(0).getString("params"));
        assertEquals("tt5a7b9c1d3e5f7a9b", params.getString("mp_id"));
        assertEquals(ApplogInitiator.getEncodedDeviceId(), params.getString("did"));
    }

    static RecordingServer.Request find(RecordingServer server, String event) {
        for (RecordingServer.Request r : server.getRequests()) {
            if (r.body.contains("\"event\":\"" + event + "\"")) {
                return r;
            }
        }
        return null;
    }
}
