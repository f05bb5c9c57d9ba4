/*
 * Tests DexOptUtils' hot-update compile paths at chosen API levels by reading the command lines
 * that the dex2oat, cmd and profman programs on PATH log into the DEXOPT_STANDIN_DIR directory.
 * setUp saves SDK_INT, points ThanosGlobals at the Robolectric application and empties that
 * directory, so each test counts only its own runs. tearDown puts SDK_INT back. hotUpdateApk
 * builds an APK for the code under test, and runs reads one program's log. The last test checks
 * that ProcessRunner keeps reading stdout and stderr together.
 */
package com.bytedance.thanos.common.util.dexopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.bytedance.common.profilesdk.ProfileManager;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessRunner;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hot-update dex paths of DexOptUtils down to the stand-in dex2oat / cmd / profman of
 * stubs/bin (on the test JVM's PATH, logs in DEXOPT_STANDIN_DIR). API levels are set through
 * Build.VERSION.SDK_INT, the field these paths read.
 */
@RunWith(RobolectricTestRunner.class)
public class DexOptUtilsTest {
    /**
     * The environment variable must be set, since new File(null) throws a NullPointerException
     * when the test class is instantiated.
     */
    private final File standin = new File(System.getenv("DEXOPT_STANDIN_DIR"));
    private Application app;
    private int savedSdk;

    @Before
    public void setUp() {
        // SDK_INT is a static field that the tests overwrite through reflection, so the value read
        // here is what tearDown writes back.
        savedSdk = Build.VERSION.SDK_INT;
        app = RuntimeEnvironment.getApplication();
        ThanosGlobals.application = app;
        ThanosGlobals.context = app;
        ThanosGlobals.appContext = app;
        // mkdirs comes first because listFiles returns null for a missing directory, and the loop
        // below would then throw.
        standin.mkdirs();
        for (File f : standin.listFiles()) {
            // Deleting the logs left by earlier tests means that an absent log file, seen by runs
            // as an empty list, really means the program was not started in this test.
            f.delete();
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", savedSdk);
    }

    /**
     * Builds <hot-update dir>/version-<version>/base.apk as a zip with a single classes.dex entry;
     * for example, version 3 gives .../version-3/base.apk.
     */
    private File hotUpdateApk(int version) throws Exception {
        File dir = new File(ApkInfoUtils.getHotUpdateDir(app), "version-" + version);
        dir.mkdirs();
        File apk = new File(dir, "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0".getBytes(StandardCharsets.UTF_8));
        }
        return apk;
    }

    private List<String> runs(String program) throws Exception {
        File log = new File(standin, program + ".log");
        // Each log line is one logged invocation, so size() counts runs and a missing file counts
        // as zero.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /*
     * getClassLoaderContext() finds no context on this runtime (its API 27-29 path parses the host
     * APK with the hidden PackageParser), so DexOptUtils passes "null", which dex2oat rejects as a
     * malformed --class-loader-context: the runs below end in the PMS fallback or in 101.
     */

    @Test
    public void composeDexImages_runsDex2oatOnEachHotUpdateApk_thenThePmsFallback() throws Exception {
        // API 28 falls inside the 27-29 range whose class-loader-context lookup finds nothing on
        // this runtime, as the note above explains.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        File apk = hotUpdateApk(3);
        // Uses the canonical path because the expected dex2oat arguments are compared as plain
        // text.
        String oat = apk.getParentFile().getCanonicalPath() + "/oat/arm/";

        DexOptUtils.composeDexImages();

        // One hot-update APK gives exactly one dex2oat run.
        assertEquals(1, runs("dex2oat").size());
        assertTrue(runs("dex2oat").get(0).contains("--dex-file=" + apk.getCanonicalPath() + " --oat-file=" + oat
                + "temp.odex --app-image-file=" + oat + "temp.art --class-loader-context=null --compiler-filter=speed "));
        // The malformed context makes dex2oat fail, so the only cmd run is the package manager's
        // secondary-dex compile for the app's package.
        assertEquals(Collections.singletonList("package compile -f -r bg-dexopt --secondary-dex " + app.getPackageName()),
                runs("cmd"));
    }

    @Test
    public void hotMethodOptimize_compilesWithTheMergedProfile_andFailsWhenDex2oatDoes() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String apk = hotUpdateApk(3).getCanonicalPath();
        // Writes one class line into the current profile, so profman has input to merge into the
        // profile that dex2oat reads.
        Files.write(ProfileManager.getCurrentProfileFile(apk).toPath(), "Lcom/a/Hot;\n".getBytes(StandardCharsets.UTF_8));

        // Returns false because dex2oat still fails on the null class-loader context, even with a
        // profile.
        assertFalse(DexOptUtils.hotMethodOptimize(apk));

        assertEquals(1, runs("profman").size());
        assertTrue(runs("dex2oat").get(0).contains("--compiler-filter=speed-profile --profile-file="
                + ProfileManager.getProfileFile(apk) + " "));
        // The profile path has no package-manager fallback: a failed dex2oat does not lead to a
        // cmd run.
        assertTrue(runs("cmd").isEmpty());
    }

    @Test
    public void createDexClassLoader_api29WithoutTheSdksDex2oat_composesThroughPms() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        String apk = hotUpdateApk(3).getCanonicalPath();

        // A class loader is still returned even though compilation goes through the package
        // manager.
        assertNotNull(DexOptUtils.createDexClassLoader(apk));

        assertTrue(runs("dex2oat").isEmpty());
        assertEquals(1, runs("cmd").size());
    }

    @Test
    public void runProcess_drainsBothPipes_whateverLogsItIsGiven() {
        // More than a pipe holds: errors written while the output is open, then output no log
        // asks for; `timeout` ends a command that stays blocked.
        String lines = "i=0; while [ $i -lt 2000 ]; do printf '%099d\\n' 0; i=$((i+1)); done";
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // The shell writes 2000 lines of 100 bytes each (99 zeros and a newline) to stderr before
        // it prints "done" to stdout. If stderr were not read while stdout is open, the shell
        // would block, timeout would end it after 30 seconds and the exit code would not be 0.
        assertEquals(0, ProcessRunner.runProcess(Arrays.asList("timeout", "30", "sh", "-c", "{ " + lines + "; } >&2; echo done"),
                null, null, out, err));
        assertEquals("done\n", out.toString());
        // 2000 lines × 100 bytes = 200000 characters captured from stderr.
        assertEquals(200000, err.length());
        // Here the 200000 bytes go to stdout and no builder is passed for it, so the output must
        // still be read and thrown away for the command to finish.
        assertEquals(0, ProcessRunner.runProcess(Arrays.asList("timeout", "30", "sh", "-c", lines + "; echo done >&2"),
                null, null, null, err));
    }
}
