package com.bytedance.stark;

import android.app.Application;

import com.bytedance.mira.Mira;
import com.bytedance.stark.applog.ApplogInitiator;
import com.bytedance.stark.core.report.event.EventReporter;
import com.bytedance.stark.morpheus.MorpheusInitiator;
import com.bytedance.stark.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;

/**
 * Tests that need the game plugin installed run with
 * {@code @Config(instrumentedPackages = PluginSandbox.READY)}: a sandbox of their own, so the
 * plugin's ready state does not leak into the tests that need it absent.
 */
public final class PluginSandbox {
    public static final String READY = "com.bytedance.stark.sandbox.pluginready";
    public static final String PLUGIN = "com.bytedance.starkminiapk_plugins";

    /** Mira holds the plugin; the SDK start of PermissionActivity.initSdk then reports it ready. */
    public static void installPluginAndInitSdk(Application app) throws Exception {
        File apk = File.createTempFile("plugin", ".apk");
        Files.write(apk.toPath(), "plugin v2".getBytes());
        Mira.installPlugin(PLUGIN, 2, apk);
        ApplogInitiator.init(app, EventReporter.getInstance());
        PluginManager.registerStateListener();
        MorpheusInitiator.init(app, app);
    }
}
