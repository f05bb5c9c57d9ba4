/*
 * Robolectric tests that drive DexCompiler's composeDex, compileHotMethod and registerDexToJit,
 * and CommandRunner.runCommand, asserting on integer result codes and on per-program log files.
 * Each test writes Build.VERSION.SDK_INT through sdk(), builds a small APK in a temporary folder,
 * and can make a program fail by writing its .exit file. It then checks which programs ran, with
 * which argument lines, and which image files appeared. setUp empties the log directory and resets
 * Dex2oatRunner's static state, and tearDown restores SDK_INT, so no test sees another's runs or
 * API level.
 */
package com.bytedance.common.profilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.bytedance.common.profilesdk.dex2oat.Dex2oatRunner;
import com.bytedance.common.profilesdk.dexopt.DexCompiler;
import com.bytedance.common.profilesdk.util.CommandRunner;
import com.bytedance.stark.download.HotUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The kit's jobs run from DexCompiler to the stand-in dex2oat / cmd / profman of stubs/bin, which
 * the test JVM finds on PATH (pom: surefire environmentVariables); the stand-ins log one line per
 * run into DEXOPT_STANDIN_DIR. API levels 24-30 are set through Build.VERSION.SDK_INT, the field
 * that SdkVersion and the argument builders read.
 */
@RunWith(RobolectricTestRunner.class)
public class DexCompilerTest {
    /**
     * The cmd fallback's logged command line is expected to end with this package name.
     */
    static final String PKG = "com.playgame.havefun.bkl2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when each test instance is built; if DEXOPT_STANDIN_DIR is unset, new File(null) throws
     * NullPointerException and every test fails.
     */
    private final File standin = new File(System.getenv("DEXOPT_STANDIN_DIR"));
    private Application app;
    /**
     * The SDK level from before the test, kept so tearDown can put back the static field that
     * sdk() overwrites.
     */
    private int savedSdk;

    @Before
    public void setUp() {
        savedSdk = Build.VERSION.SDK_INT;
        app = RuntimeEnvironment.getApplication();
        // Deletes the previous test's logs and .exit files, so runs() counts only this test's
        // invocations and no program is left failing.
        standin.mkdirs();
        for (File f : standin.listFiles()) {
            f.delete();
        }
        // The field is static, so a dex2oat file resolved in one test, such as the libdxo10.so
        // unpacked for API 29, would otherwise carry over into later tests.
        ReflectionHelpers.setStaticField(Dex2oatRunner.class, "dex2oatFile", null);
        DexCompiler.initialize(app, null);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, because SDK_INT is a static field shared by every later
        // test in the JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", savedSdk);
    }

    private static void sdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    /** An APK with a classes.dex; extra entries are name, content pairs. */
    private File apk(String dir, String... extra) throws Exception {
        // dir may hold slashes, as in hotUpdate/version-1; split turns it into the nested folder
        // names that newFolder takes, and base.apk goes in the innermost folder.
        File file = new File(tmp.newFolder(dir.split("/")), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("manifest".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // Eight bytes that match the magic at the start of a dex file header.
            zip.write("dex\n035\0".getBytes(StandardCharsets.UTF_8));
            // extra alternates an entry name with a path on disk whose bytes become that entry;
            // for example, lib/<abi>/libdxo10.so gets the contents of stubs/bin/dex2oat.
            for (int i = 0; i < extra.length; i += 2) {
                zip.putNextEntry(new ZipEntry(extra[i]));
                zip.write(Files.readAllBytes(new File(extra[i + 1]).toPath()));
            }
        }
        return file;
    }

    /**
     * Each program writes one line per run into <program>.log; a missing log means it never ran,
     * which gives an empty list.
     */
    private List<String> runs(String program) throws Exception {
        File log = new File(standin, program + ".log");
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /**
     * Writes 1 into <program>.exit, which makes that program's later runs fail for the rest of
     * this test.
     */
    private void failing(String program) throws Exception {
        Files.write(new File(standin, program + ".exit").toPath(), "1".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the canonical APK path and the APK's parent directory, PCL[] as class-loader context
     * and all three flags true. Normal output is discarded; only err reaches the caller.
     */
    private int compose(File apk, StringBuilder err) throws Exception {
        return DexCompiler.composeDex(app, apk.getCanonicalPath(), apk.getParent(), "PCL[]",
                true, true, true, new StringBuilder(), err);
    }

    @Test
    public void initialize_isReachedFromTheAppsHotUpdateStart() {
        // What PermissionActivity calls once AppLog gives the device id; ThanosV2.init then
        // configures the compiler with the app's debuggable flag.
        ReflectionHelpers.setStaticField(DexCompiler.class, "initialized", false);
        // Clearing the singleton makes getInstance build a fresh manager, so init runs its
        // DexCompiler setup again.
        ReflectionHelpers.setStaticField(HotUpdateManager.class, "instance", null);
        DexCompiler.setDebugMode(false);
        // With the application flagged debuggable, the debugMode that init sets is expected to
        // become true.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        HotUpdateManager.getInstance().init(app, "did", "channel");

        assertTrue(DexCompiler.debugMode);
        // Clears the static flag so later tests run with debugging off.
        DexCompiler.setDebugMode(false);
    }

    @Test
    public void composeDex_runsDex2oatWithBuiltArgs_andPlacesTheImage() throws Exception {
        sdk(28);
        File apk = apk("hotUpdate/version-1");
        String dir = apk.getParentFile().getCanonicalPath();
        String isa = ProfileSdk.getInstructionSet();
        // On API 28 the images go to oat/<isa>/ beside the APK.
        String oat = dir + "/oat/" + isa + "/";

        // 2 is the code expected when dex2oat itself succeeds.
        assertEquals(2, compose(apk, new StringBuilder()));

        // No profile can be generated here (DexLoader needs DexFile(ByteBuffer), absent from
        // the SDK 35 runtime), so the filter is "speed".
        assertEquals(Collections.singletonList("--runtime-arg -classpath --runtime-arg & --instruction-set=" + isa
                + " --dex-file=" + dir + "/base.apk --oat-file=" + oat + "temp.odex --app-image-file=" + oat
                + "temp.art --class-loader-context=PCL[] --compiler-filter=speed --image-format=lz4"), runs("dex2oat"));
        // The run writes temp.odex and temp.art; afterwards base.odex, base.art and base.vdex must
        // exist and temp.art must be gone.
        for (String name : Arrays.asList("base.odex", "base.art", "base.vdex")) {
            assertTrue(name, new File(oat + name).isFile());
        }
        assertFalse(new File(oat + "temp.art").exists());
        // A successful dex2oat must not trigger the cmd fallback.
        assertTrue(runs("cmd").isEmpty());
    }

    @Test
    public void composeDex_whenDex2oatFails_fallsBackToPms_andReportsFailureWhenThatFailsToo() throws Exception {
        sdk(28);
        File apk = apk("v1");
        failing("dex2oat");
        // With dex2oat failing, 3 means the cmd package compile fallback succeeded; its one log
        // line shows a forced bg-dexopt secondary-dex compile of PKG.
        assertEquals(3, compose(apk, new StringBuilder()));
        assertEquals(Collections.singletonList("package compile -f -r bg-dexopt --secondary-dex " + PKG), runs("cmd"));

        failing("cmd");
        StringBuilder err = new StringBuilder();
        // With both dex2oat and cmd failing, the result is 101 and err carries the message.
        assertEquals(101, compose(apk, err));
        assertEquals(2, runs("dex2oat").size());
        // 1 + 5: one cmd run from the first call and five from the second call, in which cmd keeps
        // failing.
        assertEquals(1 + 5, runs("cmd").size());
        assertTrue(err.toString(), err.toString().contains("could not be compiled"));
    }

    @Test
    public void composeDex_api29WithoutItsDex2oatBuild_runsOnlyThePmsFallback() throws Exception {
        sdk(29);
        // API 29 with no libdxo10.so in the APK: dex2oat is never run and the cmd fallback gives
        // 3.
        assertEquals(3, compose(apk("v1"), new StringBuilder()));
        assertTrue(runs("dex2oat").isEmpty());
        assertEquals(1, runs("cmd").size());
    }

    @Test
    public void composeDex_api29_unpacksAndRunsItsOwnDex2oatBuildFromTheApk() throws Exception {
        sdk(29);
        // Adds the library entry for this CPU ABI with the dex2oat script's bytes, so the unpacked
        // file logs under its own name.
        File apk = apk("v1", "lib/" + Build.CPU_ABI + "/libdxo10.so", "stubs/bin/dex2oat");
        // sourceDir points at this test APK, which is where the library is unpacked from.
        app.getApplicationInfo().sourceDir = apk.getAbsolutePath();

        assertEquals(2, compose(apk, new StringBuilder()));
        // The expected unpack location is files/jato_lib/, with the executable bit set.
        File binary = new File(app.getFilesDir(), "jato_lib/libdxo10.so");
        assertTrue(binary.canExecute());
        assertEquals(1, runs("libdxo10.so").size());
        // API 29 places no --base and reads no boot class path: the same arguments as on 28.
        assertTrue(runs("libdxo10.so").get(0).contains("--compiler-filter=speed --image-format=lz4"));
    }

    @Test
    public void composeDex_beforeO_writesDexNamedImagesIntoTheGivenDirectory_withoutContext_debuggable() throws Exception {
        sdk(25);
        File apk = apk("v1");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String dir = apk.getParentFile().getCanonicalPath();
        assertEquals(2, compose(apk, new StringBuilder()));
        // Before API 26 the oat file is temp.dex in the given directory itself and no
        // --class-loader-context is passed; the debuggable flag adds --debuggable at the end.
        assertEquals("--runtime-arg -classpath --runtime-arg & --instruction-set=" + ProfileSdk.getInstructionSet()
                + " --dex-file=" + dir + "/base.apk --oat-file=" + dir + "/temp.dex --app-image-file=" + dir
                + "/temp.art --compiler-filter=speed --image-format=lz4 --debuggable", runs("dex2oat").get(0));
        // The results end up as base.dex and base.art in that same directory.
        assertTrue(new File(dir, "base.dex").isFile());
        assertTrue(new File(dir, "base.art").isFile());
    }

    @Test
    public void composeDex_outsideApi24To30_isNotSupported_andRunsNothing() throws Exception {
        File apk = apk("v1");
        // Robolectric's default level here is 35, above the supported range; 100 is the
        // not-supported code, and 23 below the range gives the same.
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals(100, compose(apk, new StringBuilder()));
        sdk(23);
        assertEquals(100, compose(apk, new StringBuilder()));
        assertTrue(runs("dex2oat").isEmpty());
        assertTrue(runs("cmd").isEmpty());
    }

    @Test
    public void composeDex_missingDex_throws() throws Exception {
        sdk(28);
        try {
            // none.apk was never created, so the call must throw FileNotFoundException; reaching
            // fail() means it returned instead.
            DexCompiler.composeDex(app, tmp.getRoot() + "/none.apk", tmp.getRoot().getPath(), "PCL[]",
                    true, true, true, null, null);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void compileHotMethod_mergesTheCurrentProfile_andCompilesWithSpeedProfile() throws Exception {
        sdk(28);
        File apk = apk("v1");
        String dex = apk.getCanonicalPath();
        File cur = ProfileManager.getCurrentProfileFile(dex);
        File ref = ProfileManager.getProfileFile(dex);
        // One class line in the current profile gives profman something to merge into the
        // reference profile.
        Files.write(cur.toPath(), "Lcom/a/Hot;\n".getBytes(StandardCharsets.UTF_8));

        // 1 is expected for a merge followed by a speed-profile compile; profman's log shows the
        // current file as --profile-file and the reference file as --reference-profile-file.
        assertEquals(1, DexCompiler.compileHotMethod(app, dex, "PCL[]", true, new StringBuilder(), new StringBuilder()));
        assertEquals(Collections.singletonList("--profile-file=" + cur + " --reference-profile-file=" + ref), runs("profman"));
        assertTrue(runs("dex2oat").get(0).contains("--compiler-filter=speed-profile --profile-file=" + ref + " "));
        // The merged data left the current profile.
        assertEquals(0, cur.length());
        // With the current profile now empty, the result is 5.
        assertEquals(5, DexCompiler.compileHotMethod(app, dex, "PCL[]", true, null, null));

        // A current profile with nothing the reference lacks: profman skips, nothing compiles.
        Files.write(cur.toPath(), "Lcom/a/Hot;\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(4, DexCompiler.compileHotMethod(app, dex, "PCL[]", true, null, null));
        // Still one dex2oat run across all three calls.
        assertEquals(1, runs("dex2oat").size());
    }

    @Test
    public void compileHotMethod_api30_hasNoDex2oat_andUsesThePmsFallback() throws Exception {
        sdk(30);
        File apk = apk("v1");
        String dex = apk.getCanonicalPath();
        Files.write(ProfileManager.getCurrentProfileFile(dex).toPath(), "Lcom/a/Hot;\n".getBytes(StandardCharsets.UTF_8));
        // On API 30 with a current profile, 3 again marks the cmd fallback.
        assertEquals(3, DexCompiler.compileHotMethod(app, dex, "PCL[]", true, null, null));
        assertTrue(runs("dex2oat").isEmpty());
        assertEquals(1, runs("cmd").size());

        sdk(27);
        // On 27 the result is 0; logs are not checked for this call.
        assertEquals(0, DexCompiler.compileHotMethod(app, dex, "PCL[]", true, null, null));
    }

    @Test
    public void registerDexToJit_codesFollowTheApiLevel() throws Exception {
        String dex = apk("v1").getCanonicalPath();
        sdk(27);
        assertEquals(0, DexCompiler.registerDexToJit(dex));
        // API 28-29 call VMRuntime.registerAppInfo(String, String[]), which the SDK 35 runtime
        // here does not have: the registration fails.
        sdk(28);
        assertEquals(101, DexCompiler.registerDexToJit(dex));
        // The current profile file is created even though the registration fails.
        assertTrue(ProfileManager.getCurrentProfileFile(dex).exists());
        sdk(35);
        // 35 is outside the supported range and gives 100, as in composeDex.
        assertEquals(100, DexCompiler.registerDexToJit(dex));
    }

    @Test
    public void runCommand_readsTheErrorStreamWhileTheOutputIsOpen() {
        // More error text than a pipe holds, written before the output ends; `timeout` ends a
        // command that stays blocked.
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // 2000 lines of 100 bytes (99 zeros and a newline), about 200 KB, go to stderr before done
        // is printed; an exit code of 0 shows the command finished on its own, since timeout
        // returns 124 when it kills the command.
        assertEquals(0, CommandRunner.runCommand(Arrays.asList("timeout", "30", "sh", "-c",
                "i=0; while [ $i -lt 2000 ]; do printf '%099d\\n' 0 >&2; i=$((i+1)); done; echo done"), null, null, out, err));
        // The output holds done followed by a line that CommandRunner appends, starting with #cmd:
        // .
        assertTrue(out.toString(), out.toString().startsWith("done\n#cmd: "));
        // The error text is cut off at MAX_BUFFER_SIZE characters rather than kept whole.
        assertEquals(CommandRunner.MAX_BUFFER_SIZE, err.length());
    }
}
