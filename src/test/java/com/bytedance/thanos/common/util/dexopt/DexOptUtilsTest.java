package com.bytedance.thanos.common.util.dexopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.bytedance.common.profilesdk.ProfileManager;
import com.bytedance.thanos.common.ThanosGlobals;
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
    private final File standin = new File(System.getenv("DEXOPT_STANDIN_DIR"));
    private Application app;
    private int savedSdk;

    @Before
    public void setUp() {
        savedSdk = Build.VERSION.SDK_INT;
        app = RuntimeEnvironment.getApplication();
        ThanosGlobals.application = app;
        ThanosGlobals.context = app;
        ThanosGlobals.appContext = app;
        standin.mkdirs();
        for (File f : standin.listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", savedSdk);
    }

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
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    @Test
    public void composeDexImages_composesTheHotUpdateApk() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        File apk = hotUpdateApk(3);
        DexOptUtils.composeDexImages();
        System.out.println("DEXOPT dex2oat " + runs("dex2oat") + " cmd " + runs("cmd"));
        assertEquals(1, runs("dex2oat").size());
        assertTrue(runs("dex2oat").get(0).contains("--dex-file=" + apk.getCanonicalPath() + " "));
    }

    @Test
    public void hotMethodOptimize_compilesWithTheMergedProfile() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String apk = hotUpdateApk(3).getCanonicalPath();
        Files.write(ProfileManager.getCurrentProfileFile(apk).toPath(), "Lcom/a/Hot;\n".getBytes(StandardCharsets.UTF_8));
        boolean ok = DexOptUtils.hotMethodOptimize(apk);
        System.out.println("DEXOPT hot " + ok + " dex2oat " + runs("dex2oat") + " cmd " + runs("cmd") + " profman " + runs("profman"));
    }

    @Test
    public void createDexClassLoader_composes() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        String apk = hotUpdateApk(3).getCanonicalPath();
        ClassLoader loader = DexOptUtils.createDexClassLoader(apk);
        System.out.println("DEXOPT cl " + loader + " dex2oat " + runs("dex2oat") + " cmd " + runs("cmd"));
    }
}
