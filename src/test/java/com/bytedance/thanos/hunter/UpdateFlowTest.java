/*
 * These tests drive ThanosV2's upgrade task end to end under Robolectric, against the update
 * server held by UpdateFixture, with shadows in place of the dex-opt and hdiff helpers. Each test
 * sets up what the server offers, either with offerApk or by rewriting the response through
 * packageEditor. It then runs the update and checks the Recorder's code and detailCode, and the
 * files under versionDir. Tests that check patch handling upload entry infos before the update
 * runs.
 */
package com.bytedance.thanos.hunter;

import android.content.Intent;
import android.os.Parcel;

import com.bytedance.monitor.sdk.client.MonitorTypes;
import com.bytedance.thanos.hunter.request.UploadApkEntryInfosTask;
import com.bytedance.thanos.v2.ThanosV2;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The whole-app update flow (ThanosV2.start with an UpgradeRequestAndHandleTask, as
 * HotUpdateManager starts it) against the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDexOptUtils.class, ShadowHDifferHelper.class})
public class UpdateFlowTest {
    // Rebuilt in setUp for every test and closed in tearDown, so each test starts from a new
    // fixture.
    private UpdateFixture f;

    @Before
    public void setUp() throws Exception {
        f = new UpdateFixture();
        // Thanos is initialised here, before any test body starts an update.
        f.initThanos();
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, because @After always runs.
        f.close();
    }

    // Starts the upload, then returns only once the server reports hasEntryInfos, so a later
    // runUpdate sees the uploaded infos.
    private void uploadEntryInfos() throws InterruptedException {
        UploadApkEntryInfosTask.startUpload();
        UpdateFixture.idleUntil(f.server::hasEntryInfos);
    }

    @Test
    public void nothingNewerEndsWithNoUpdate() throws Exception {
        // With no APK offered, the run must end with code 4097.
        assertEquals(4097, (int) f.runUpdate().code);
    }

    @Test
    public void zipDiffPatchIsRebuiltVerifiedAndInstalled() throws Exception {
        File offered = f.offerApk(2, "release");
        // reportsOf returns a new list, so reports keeps the count from before the upload; the
        // upload's report is then the one at index reports.size().
        List<MonitorTypes.Report> reports = MonitorTypes.reportsOf("upload_entry_info");
        uploadEntryInfos();
        // the upload's report says it succeeded
        UpdateFixture.idleUntil(() -> MonitorTypes.reportsOf("upload_entry_info").size() > reports.size());
        assertEquals(1, MonitorTypes.reportsOf("upload_entry_info").get(reports.size()).category.getInt("is_success"));

        UpdateFixture.Recorder r = f.runUpdate();

        // The detailMessage is shown as the assertion message when the code is not 8199.
        assertEquals(r.detailMessage, 8199, (int) r.code);
        assertTrue(r.events.contains("end 1 9"));
        File installed = new File(f.versionDir(2), "base.apk");
        assertTrue(installed.isFile());
        // The installed APK must have the same length as the offered one, which shows the patch
        // rebuilt the whole file.
        assertEquals(offered.length(), installed.length());
        assertTrue(new File(f.versionDir(2), "libs").isDirectory());
    }

    @Test
    public void subProcessTaskRunsTheSameFlowInHunterService() throws Exception {
        f.offerApk(2, "release");
        UpdateFixture.Recorder r = new UpdateFixture.Recorder();
        // With executeInSubProcess the work is sent to HunterService by startService, and the
        // shadow captures that intent.
        ThanosV2.start(new UpgradeRequestAndHandleTask.Builder().executeInSubProcess(true).build(), r);
        Intent sent = shadowOf(f.app).getNextStartedService();
        assertEquals(HunterService.class.getName(), sent.getComponent().getClassName());

        // into ":hunter" the intent travels as a Parcel; the callbacks come back over their binder
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back unmarshals the extras as another
        // process would.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras class loader has to be set before HunterService reads the extras.
        received.setExtrasClassLoader(HunterService.class.getClassLoader());
        Robolectric.buildService(HunterService.class, received).create().startCommand(0, 1);
        // The Recorder's code is set only when the callback arrives, so the test waits for it.
        UpdateFixture.idleUntil(() -> r.code != null);

        assertEquals(r.detailMessage, 8199, (int) r.code);
        assertTrue(new File(f.versionDir(2), "base.apk").isFile());
    }

    @Test
    public void versionWithoutReceiversIsInstalled() throws Exception {
        f.withoutReceivers = true;
        f.offerApk(2, "release");

        UpdateFixture.Recorder r = f.runUpdate();

        assertEquals(r.detailMessage, 8199, (int) r.code);
        // An update built without receivers still installs, and leaves an increment file in the
        // version directory.
        assertTrue(new File(f.versionDir(2), "increment").isFile());
    }

    @Test
    public void apkSignedWithAnotherCertificateIsRefused() throws Exception {
        f.offerApk(2, "other");

        UpdateFixture.Recorder r = f.runUpdate();

        assertEquals(8201, (int) r.code);
        // The expected detail is 67108864 + 50002 = 67158866.
        assertEquals(67108864 + 50002, r.detailCode);
        assertFalse(new File(f.versionDir(2), "base.apk").exists());
    }

    @Test
    public void hdiffPatchFailureAsksForTheFullApkNextTime() throws Exception {
        f.offerApk(2, "release");
        uploadEntryInfos();
        // Sets pack_type to 2 on every package the server returns, which in this test leads to the
        // shadowed hdiff helper and its NATIVE_UNAVAILABLE failure.
        f.server.packageEditor = pkg -> pkg.addProperty("pack_type", 2);

        UpdateFixture.Recorder r = f.runUpdate();

        assertEquals(8196, (int) r.code);
        assertEquals(50331648 + 100 + ShadowHDifferHelper.NATIVE_UNAVAILABLE, r.detailCode);
        // With the editor cleared, the second run succeeds, and its last request must carry
        // dispatch_type "2".
        f.server.packageEditor = null;
        assertEquals(8199, (int) f.runUpdate().code);
        List<Map<String, String>> requests = f.server.getValidRequests();
        assertEquals("2", requests.get(requests.size() - 1).get("dispatch_type"));
    }

    @Test
    public void badResponseFieldStopsBeforeDownload() throws Exception {
        f.offerApk(2, "release");
        // An empty url stops the task before any download, with code 4096 and detail 3.
        f.server.packageEditor = pkg -> pkg.addProperty("url", "");

        UpdateFixture.Recorder r = f.runUpdate();

        assertEquals(4096, (int) r.code);
        assertEquals(3, r.detailCode);
    }

    @Test
    public void failedDownloadStopsTheTask() throws Exception {
        f.offerApk(2, "release");
        // Points the url at a file the server does not have, so the download fails with code 8195.
        f.server.packageEditor = pkg -> pkg.addProperty("url", f.server.getBaseUrl() + "files/missing.apk");

        UpdateFixture.Recorder r = f.runUpdate();

        assertEquals(8195, (int) r.code);
        // Holds when the version directory is missing or has no base.apk.
        assertFalse(f.versionDir(2).exists() && new File(f.versionDir(2), "base.apk").exists());
    }

    @Test
    public void patchWithWrongIdentityIsRejected() throws Exception {
        f.offerApk(2, "release");
        uploadEntryInfos();
        // Overrides apk_identity so the patch is rejected with code 8196 and detail 50331648 + 8.
        f.server.packageEditor = pkg -> pkg.addProperty("apk_identity", "0_0");

        UpdateFixture.Recorder r = f.runUpdate();

        assertEquals(8196, (int) r.code);
        assertEquals(50331648 + 8, r.detailCode);
    }
}
