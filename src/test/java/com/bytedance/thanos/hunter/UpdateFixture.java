package com.bytedance.thanos.hunter;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.install.HotUpdateInstaller;
import com.bytedance.thanos.v2.ThanosV2;
import com.bytedance.thanos.v2.callback.ProgressListener;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacks;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.model.ThanosTaskModel;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;
import com.bytedance.thanos.v2.util.ThanosCommonApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import local.server.HunterServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update server stand-in with a folder of APKs, the installed app signed with "release" (as
 * PackageManager reports it), Android 13 (hot update needs SDK <= 33), and the SDK's static state
 * reset (Robolectric keeps statics between tests).
 */
final class UpdateFixture {
    private static final int COMPONENTS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS;
    final Application app = RuntimeEnvironment.getApplication();
    final String packageName = app.getPackageName();
    final File apkDir = new File(app.getCacheDir(), "server-apks");
    final HunterServer server;
    private final int realSdk = Build.VERSION.SDK_INT;
    /** Offers a version that declares no receiver (its PackageInfo.receivers is then null). */
    boolean withoutReceivers;
    /** Components and entries that only the offered version has. */
    String newComponents = "";
    final Map<String, byte[]> newEntries = new LinkedHashMap<>();

    UpdateFixture() throws Exception {
        ShadowLog.stream = System.out;
        if (ThanosGlobals.application != app) {
            // what ThanosApplication.attachBaseContext publishes when it is the process's Application
            ThanosGlobals.set(app, app.getBaseContext());
        }
        apkDir.mkdirs();
        server = new HunterServer(apkDir, 0);
        System.setProperty("thanos.online_domain", server.getBaseUrl());
        PackageInfo installed = app.getPackageManager().getPackageInfo(packageName, COMPONENTS);
        installed.signatures = new Signature[]{new Signature(TestApks.certificate("release"))};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(app.getPackageResourcePath(), installed);
        // a device's default process name, which Robolectric leaves null
        app.getApplicationInfo().processName = packageName;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        ReflectionHelpers.setStaticField(ThanosV2.class, "sGlobalThanosConfig", null);
        ThanosV2.setAlreadyStartedThanosTask(false);
        ThanosTaskModel.getInstance().reset();
        ThanosCommonApi.resetThanosCacheDir();
        HotUpdateInstaller.clearInstallState();
    }

    /** A class that only the offered version has, compiled from its body. */
    void addClass(String className, String body) throws Exception {
        newEntries.put(className.replace('.', '/') + ".class", TestApks.compile(className, body));
    }

    /** ThanosV2's configuration as HotUpdateManager gives it, pointed at the update server stand-in. */
    void initThanos() {
        ThanosV2.init(new ThanosV2.ThanosConfig.Builder().aid("YOUR_APP_ID").channel("test").did("did")
                .onlineDomain(server.getBaseUrl()).build());
    }

    /** The update task as HotUpdateManager starts it, run to its end. */
    Recorder runUpdate() throws InterruptedException {
        Recorder recorder = new Recorder();
        ThanosV2.start(new UpgradeRequestAndHandleTask.Builder().build(), recorder);
        idleUntil(() -> recorder.code != null);
        return recorder;
    }

    void close() {
        server.stop();
        System.clearProperty("thanos.online_domain");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
    }

    /** A new APK of this app offered by the server: hot-update ready (.so for this ABI, BuildConfig). */
    File offerApk(int versionCode, String signer) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("assets/thanos_config.txt", ("{\"buildTime\":\"" + versionCode + "\"}").getBytes(StandardCharsets.UTF_8));
        entries.put("lib/" + Build.SUPPORTED_ABIS[0] + "/libgame.so", ("so of " + versionCode).getBytes(StandardCharsets.UTF_8));
        entries.put("com/bytedance/thanos/BuildConfig.class", TestApks.buildConfigClass("1.0.0-rc12"));
        entries.putAll(newEntries);
        try (ZipFile base = new ZipFile(app.getPackageResourcePath())) {
            // the app's own resources, with the ids its code was built with
            for (ZipEntry e : java.util.Collections.list(base.entries())) {
                if (e.getName().equals("resources.arsc") || e.getName().startsWith("res/")) {
                    entries.put(e.getName(), base.getInputStream(e).readAllBytes());
                }
            }
        }
        return TestApks.build(apkDir, packageName, versionCode, manifest(versionCode), signer,
                new File(app.getPackageResourcePath()), entries);
    }

    /** The app's own manifest at this version, with the components that only this version has. */
    private String manifest(int versionCode) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8)
                .replace("android:versionCode=\"1\"", "android:versionCode=\"" + versionCode + "\"");
        if (withoutReceivers) {
            text = text.replaceAll("<receiver [^>]*/>", "");
        }
        return text.replace("</application>", newComponents + "</application>");
    }

    File versionDir(int versionCode) {
        return new File(app.getFilesDir(), "hotUpdate/version-" + versionCode);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Continues at every prompt and records the progress events and the end of the task. */
    static final class Recorder extends ThanosTaskLifecycleCallbacks {
        volatile Integer code;
        volatile int detailCode;
        volatile String detailMessage;
        final List<String> events = new ArrayList<>();

        private final ProgressListener progress = new ProgressListener() {
            @Override
            public void onBegin(int type, float initial) {
                events.add("begin " + type);
            }

            @Override
            public void onProgress(int type, float value, Bundle extras) {
                events.add("progress " + type + " " + value);
            }

            @Override
            public void onEnd(int type, int endCode, String message) {
                events.add("end " + type + " " + endCode);
            }
        };

        private void go(InteractiveController controller) {
            try {
                controller.continueExecution(progress);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onPrepareToDownload(boolean isWifi, long length, InteractiveController controller) {
            go(controller);
        }

        @Override
        public void onPrepareToHotUpdateInstall(int versionCode, InteractiveController controller) {
            go(controller);
        }

        @Override
        public void onPrepareToSynthesize(InteractiveController controller) {
            go(controller);
        }

        @Override
        public void onReadyToOverwriteInstall(String apkPath) {
            events.add("overwrite " + apkPath);
        }

        @Override
        public void onTaskStop(int code, String message, int detailCode, String detailMessage) {
            super.onTaskStop(code, message, detailCode, detailMessage);
            this.detailCode = detailCode;
            this.detailMessage = detailMessage;
            this.code = code;
        }
    }
}
