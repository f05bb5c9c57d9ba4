/*
 * Drives the launcher, agreement and MainActivity through StartFlow, then checks the host prompt,
 * the VIEW intent that opens the game inside the host, and the events posted to a local
 * EventServer. The server starts before any test and its URL goes into the stark.event.url system
 * property, under which the uploads arrive; after all tests the property is cleared and the server
 * stopped. Each test installs the packages it needs, and install or GameConfig.reset makes the
 * host lookup run again.
 */
package com.bytedance.stark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.stark.config.GameConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import local.server.EventServer;
import local.server.RecordingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's host check and game launch, with its launch event, from the
 * launcher. Own sandbox, so the once-per-process events are this class's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.stark.sandbox.launch")
public class HostLaunchTest {
    /**
     * Shared by all tests; find scans every request recorded so far, so events from earlier tests
     * stay visible.
     */
    static EventServer events;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take a free port, which getUrl then reports.
        events = new EventServer(0);
        System.setProperty("stark.event.url", events.getUrl() + "/v1/list");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("stark.event.url");
        events.stop();
    }

    @Test
    public void withoutTheHostThePromptOpensItsMarketPage() {
        GameConfig.reset(); // the host is looked up afresh, as in a new process
        MainActivity main = StartFlow.toMain();

        // With no host package installed, MainActivity shows a dialog naming the app that has to
        // be installed.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要安装：抖音短视频", shadowOf(prompt).getMessage().toString());
        // The main looper is idled after the click so anything the click queued has run before the
        // next started activity is read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The market URI carries the host's package id, the same one the next test installs.
        assertEquals(Uri.parse("market://details?id=com.ss.android.ugc.aweme"), StartFlow.next(main).getData());
    }

    @Test
    public void anInstalledHostIsStartedWithTheGameUriAndTheEventsAreUploaded() throws Exception {
        // The host is installed before toMain so the lookup at MainActivity start finds it.
        StartFlow.install(StartFlow.DOUYIN);
        MainActivity main = StartFlow.toMain();

        Intent launch = StartFlow.next(main);
        // The game opens through a VIEW intent whose URI carries the game's app id, name, version
        // type, launch source and the ids of the app cloud and the host.
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        Uri uri = launch.getData();
        assertEquals("snssdk1128", uri.getScheme());
        assertEquals("microgame", uri.getAuthority());
        assertEquals("tt5a7b9c1d3e5f7a9b", uri.getQueryParameter("app_id"));
        assertEquals("current", uri.getQueryParameter("version_type"));
        assertEquals("开心小游戏", uri.getQueryParameter("name"));
        assertEquals("miniapk", uri.getQueryParameter("launch_from"));
        assertEquals("1001", uri.getQueryParameter("app_cloud_id"));
        assertEquals("1128", uri.getQueryParameter("host_id"));
        // Under the default launch type MainActivity stays open after starting the host;
        // LaunchTypeFromServerTest covers type 2, where it finishes.
        assertFalse(main.isFinishing());

        // The events arrive from another thread, so the test polls the server while running the
        // main looper.
        Wait.until("click and launch events", () -> find("mp_miniapk_click") != null
                && find("mp_miniapk_launch_result") != null);
        // The request body is a JSON array of batches; the first batch holds the user, the header
        // and the events list.
        JSONObject batch = new JSONArray(find("mp_miniapk_launch_result").body).getJSONObject(0);
        // The device id AppLog made, encoded to digits (the first of this process, so not asserted equal).
        assertTrue(batch.getJSONObject("user").getString("user_unique_id").matches("\\d{19}"));
        // The header's app_id equals the app_cloud_id in the launch URI.
        assertEquals(1001, batch.getJSONObject("header").getInt("app_id"));
        // params is JSON stored as a string inside the event, hence the second parse.
        JSONObject params = new JSONObject(batch.getJSONArray("events").getJSONObject(0).getString("params"));
        assertEquals("success", params.getString("result_type"));
        assertEquals("tt5a7b9c1d3e5f7a9b", params.getString("mp_id"));
    }

    @Test
    public void withTheMockPluginTheVersionAndHostArePicked() {
        StartFlow.install(StartFlow.DOUYIN);
        StartFlow.install("com.starksdk.miniapk.mockplugin");
        MainActivity main = StartFlow.toMain();

        // With the mock plugin installed two choice dialogs follow in turn: item 1 of the first
        // picks the latest version, item 3 of the second picks the host with scheme snssdk143.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // latest
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Toutiao
        Uri uri = StartFlow.next(main).getData();
        assertEquals("snssdk143", uri.getScheme());
        assertEquals("latest", uri.getQueryParameter("version_type"));
    }

    /**
     * Returns the first recorded request whose body holds the name as an "event" value, or null
     * while none has arrived, which is what Wait.until polls on.
     */
    static RecordingServer.Request find(String event) {
        for (RecordingServer.Request r : events.getRequests()) {
            if (r.body.contains("\"event\":\"" + event + "\"")) {
                return r;
            }
        }
        return null;
    }
}
