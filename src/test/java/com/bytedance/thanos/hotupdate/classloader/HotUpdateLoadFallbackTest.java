/*
 * Writes bytes that are not a zip where version 2's APK belongs, records version 2 in
 * HotUpdatePrefs as the installed update, and runs HotUpdateLoader.load. The test expects result
 * code 4 with an error attached, meaning the start continues on the base APK.
 */
package com.bytedance.thanos.hotupdate.classloader;

import android.app.Application;

import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.hotupdate.sdkupdate.SdkUpdateResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** An installed update whose APK is broken is not loaded; the start keeps the base APK. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateLoadFallbackTest {

    @Test
    public void brokenUpdateFallsBackToTheBase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "hotUpdate/version-2/base.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("not an apk".getBytes());
        }
        HotUpdatePrefs.getInstance().putInt(app, "key_hot_update_version_code", 2);

        LoadResult result = HotUpdateLoader.load(app, new SdkUpdateResult(false, true, null));

        // Code 4 is the broken-update outcome checked here; a non-null error shows the failure was
        // recorded, not ignored.
        assertEquals(4, result.resultCode);
        assertNotNull(result.error);
    }
}
