/*
 * Runs the crash reporter end to end under Robolectric. A worker thread dies with an uncaught
 * exception, and the event is written as a JSON file under the app's files dir; a simulated
 * restart then uploads it to the local crash server and deletes the file. The config cases check
 * the config server's request count across starts, and check that a refetch answering "null"
 * leaves the cached module switches in place. Every test starts from the fresh servers and reset
 * SDK state that CrashTestBase prepares.
 */
package com.bytedance.crashthanos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.crashthanos.runtime.ApmConfigStore;
import com.bytedance.crashthanos.util.PathUtil;
import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.List;

import local.server.RecordingServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The jobs, from the app's start: ThanosApplication as Robolectric creates it. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterJobTest extends CrashTestBase {

    @Test
    public void exceptionOnThreadIsStoredWithHeaderAndStack() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));

        crashOnThread("boom");

        // storedEvents parses every file in npthanos/events, so one file here means the single
        // crash produced exactly one event.
        List<JSONObject> events = CrashTestSupport.storedEvents(app.getFilesDir());
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals("java", event.getString("event_type"));
        assertTrue(event.getString("stack").contains("IllegalStateException: boom"));
        JSONObject header = event.getJSONObject("header");
        // device_id and aid come from the provider installed by CrashTestSupport.setDid, whose aid
        // string "2932" is read back here as an int; channel is expected to be the package name,
        // not the provider's "test".
        assertEquals("7001", header.getString("device_id"));
        assertEquals(2932, header.getInt("aid"));
        assertEquals(app.getPackageName(), header.getString("channel"));
    }

    @Test
    public void nextStartUploadsStoredCrash() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        crashOnThread("boom");

        // restartApp clears only in-memory state, so the event file written by the crash is what
        // the new start finds and uploads.
        restartApp();

        List<RecordingServer.Request> uploads = requests("/crash");
        assertEquals(1, uploads.size());
        // The upload body is a JSON object whose "data" array holds the crash events; the first
        // one is the crash from this test.
        JSONObject crash = new JSONObject(uploads.get(0).body).getJSONArray("data").getJSONObject(0);
        assertTrue(crash.getString("stack").contains("IllegalStateException: boom"));
        assertTrue(uploads.get(0).query.contains("device_id=7001"));
        // A successful upload removes the stored event file.
        assertTrue(CrashTestSupport.storedEvents(app.getFilesDir()).isEmpty());
    }

    @Test
    public void configIsFetchedOnceThenReadFromCache() throws Exception {
        // Two starts happen here, the Application's and restartApp's, but one request is expected
        // because the second start reads the saved config.
        restartApp();

        assertEquals(1, configServer.getRequests().size());
        assertEquals(1, ApmConfigStore.getConfig().getJSONObject("exception_modules").getInt("java"));
    }

    @Test
    public void aRefetchWithoutAConfigKeepsTheOneItHad() throws Exception {
        // The server now answers "null", so the refetch forced below brings back no config.
        configServer.setConfig("null");
        // the saved config's refresh interval is over
        Files.write(new File(PathUtil.getConfigDir(app), "npthanos/configCrash/configInvalid").toPath(), "crash\n0\n21600000".getBytes());

        restartApp();

        // One request from the first start plus the forced refetch; the java switch still reads 1
        // from the config kept from the first fetch.
        assertEquals(2, configServer.getRequests().size());
        assertEquals(1, ApmConfigStore.getConfig().getJSONObject("exception_modules").getInt("java"));
    }
}
