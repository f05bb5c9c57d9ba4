/*
 * Calls ManifestDumper.dumpManifest on the APK the build made for this app and on a plain text
 * file. The Config uses a plain Application so ThanosApplication's start does not run here. On
 * success the dump is written to AndroidManifest.xml in the given folder with the error builder
 * left empty; on failure it returns false and the builder starts with the dumper's tag.
 */
package com.bytedance.thanos.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.thanos.common.util.ManifestDumper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/** The hot-update installer dumps a new APK's binary AndroidManifest.xml to text (AxmlParser). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestDumperTest {
    /**
     * TemporaryFolder gives each test its own folders and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The APK that aapt built for this app (binary manifest inside). */
    private static String builtApk() throws Exception {
        Properties p = new Properties();
        // The properties file on the test classpath names the resource APK under
        // android_resource_apk; if it is absent, load gets a null stream and throws.
        try (InputStream in = ManifestDumperTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            p.load(in);
        }
        return p.getProperty("android_resource_apk");
    }

    @Test
    public void dumpsTheAppsBinaryManifestAsText() throws Exception {
        StringBuilder error = new StringBuilder();
        File dir = tmp.newFolder("inc");

        // The error builder is the assertion message, so a failed dump shows its reason.
        assertTrue(error.toString(), ManifestDumper.dumpManifest(builtApk(), dir.getPath(), null, error));
        assertEquals("", error.toString());

        String text = new String(Files.readAllBytes(new File(dir, "AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
        // The dump starts with an XML declaration and puts each attribute of the manifest tag on
        // its own tab-indented line, with nested elements one tab deeper.
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest\n"));
        assertTrue(text, text.contains("\txmlns:android=\"http://schemas.android.com/apk/res/android\""));
        assertTrue(text, text.contains("package=\"com.playgame.havefun.bkl2\""));
        assertTrue(text, text.contains("\t\tandroid:name=\"com.bytedance.thanos.ui.activity.DialogActivity\""));
        assertTrue(text, text.contains("android:grantUriPermissions=\"true\""));
        // trim lets a trailing newline follow the closing tag.
        assertTrue(text, text.trim().endsWith("</manifest>"));
    }

    @Test
    public void aFileWithoutBinaryManifestFailsWithALog() throws Exception {
        File notApk = tmp.newFile("not.apk");
        Files.write(notApk.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        StringBuilder error = new StringBuilder();

        // Plain text is not a zip holding a binary manifest, so the dump returns false.
        assertFalse(ManifestDumper.dumpManifest(notApk.getPath(), tmp.newFolder("out").getPath(), null, error));
        // The reason written to error carries the AndroidManifestDumper prefix and is itself the
        // assertion message.
        assertTrue(error.toString(), error.toString().startsWith("AndroidManifestDumper: "));
    }
}
