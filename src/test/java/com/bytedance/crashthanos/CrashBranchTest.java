/*
 * Robolectric tests of crash storing, per-type limits, config switches, upload retry and status
 * reporting, built on the app, servers and helpers inherited from CrashTestBase. Each test
 * arranges files under files/npthanos, server responses or the clock, then crashes a thread or
 * restarts the app. It then reads the stored events through CrashTestSupport.storedEvents, or the
 * requests each server received.
 */
package com.bytedance.crashthanos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.crashthanos.collector.CollectorManager;
import com.bytedance.crashthanos.event.CrashEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The collectors' and the upload's rules. */
@RunWith(RobolectricTestRunner.class)
public class CrashBranchTest extends CrashTestBase {

    @Test
    public void crashInLaunchPeriodIsLaunchCrashWithLaunchDid() throws Exception {
        // The clock is not advanced, so this crash counts as a launch crash; the other crash tests
        // first move the clock 11 s.
        crashOnThread("early");

        JSONObject event = CrashTestSupport.storedEvents(app.getFilesDir()).get(0);
        assertEquals("launch", event.getString("event_type"));
        assertEquals("7001", event.getJSONObject("header").getString("launch_did"));
        assertFalse(event.has("magic_tag"));
    }

    @Test
    public void crashBeyondTypeLimitIsNotStored() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        File dir = new File(app.getFilesDir(), "npthanos/events");
        dir.mkdirs();
        // Twenty java_ event files already fill the java type's limit, so the next crash is
        // dropped and the count stays at 20.
        for (int i = 0; i < 20; i++) {
            Files.write(new File(dir, "java_" + i + ".json").toPath(), "{}".getBytes());
        }

        crashOnThread("one too many");

        List<JSONObject> events = CrashTestSupport.storedEvents(app.getFilesDir());
        assertEquals(20, events.size());
        assertFalse(events.toString().contains("one too many"));
    }

    @Test
    public void typeSwitchedOffByConfigIsNotStored() throws Exception {
        // The config turns the java module off; deleting configInvalid makes the next start fetch
        // this config rather than keep the cached one.
        configServer.setConfig("{\"exception_modules\":{\"java\":0}}");
        new File(app.getFilesDir(), "npthanos/configCrash/configInvalid").delete();
        restartApp();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));

        crashOnThread("off");

        assertTrue(CrashTestSupport.storedEvents(app.getFilesDir()).isEmpty());
    }

    @Test
    public void refusedUploadKeepsCrashForNextStart() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        crashOnThread("kept");
        // A 500 refuses the upload, so the stored event must survive the restart.
        crashServer.setStatus(500);

        restartApp();
        assertEquals(1, CrashTestSupport.storedEvents(app.getFilesDir()).size());

        crashServer.setStatus(200);
        restartApp();
        assertTrue(CrashTestSupport.storedEvents(app.getFilesDir()).isEmpty());
        // get(1) is the second crash request, the one accepted after the status went back to 200.
        assertTrue(requests("/crash").get(1).body.contains("kept"));
    }

    @Test
    public void statusWaitsForDeviceId() throws Exception {
        CrashTestSupport.setDid("0");
        // Device id 0 and no saved did, so the status report for this start has to wait.
        app.getSharedPreferences("npth_launch", 0).edit().clear().commit(); // no did saved by a start before
        restartApp();
        assertEquals(1, requests("/status").size()); // the app's own start's, with 7001

        CrashTestSupport.setDid("7002");
        // Once the id changes, moving the clock 15 s and idling the scheduler lets the waiting
        // status request go out with 7002.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        CrashTestSupport.idleScheduler();

        assertEquals(2, requests("/status").size());
        assertEquals("7002", new JSONObject(requests("/status").get(1).body).getString("device_id"));
    }

    @Test
    public void ensureEventIsStoredWithoutHeaderOrDeviceId() throws Exception {
        CrashEvent event = new CrashEvent().put("message", "dex2oat return 1");
        // The ENSURE event goes straight to CollectorManager rather than coming from a thrown
        // exception; idling the scheduler lets it be stored.
        CollectorManager.getInstance().collect(CrashType.ENSURE, event);
        CrashTestSupport.idleScheduler();

        JSONObject stored = CrashTestSupport.storedEvents(app.getFilesDir()).get(0);
        assertEquals("ensure", stored.getString("event_type"));
        assertEquals("dex2oat return 1", stored.getString("message"));
        assertFalse(stored.has("header"));
        assertFalse(stored.has("device_id"));
    }

    @Test
    public void cachedConfigOlderThanItsIntervalIsFetchedAgain() throws Exception {
        File invalid = new File(app.getFilesDir(), "npthanos/configCrash/configInvalid");
        long sevenHoursAgo = System.currentTimeMillis() - 7 * 3600_000L;
        // Type, fetch time and interval in ms: 21600000 is 6 h, so a fetch time 7 h old is already
        // expired.
        Files.write(invalid.toPath(), ("crash\n" + sevenHoursAgo + "\n21600000").getBytes());

        restartApp();

        // The expired entry makes this start request the config again, bringing the server's count
        // to 2.
        assertEquals(2, configServer.getRequests().size());
    }
}
