/*
 * Runs the plugin update against a local PluginConfigServer that lists the plugin at version 3
 * with a 256-byte file. The test does the SDK setup itself, calls Common.GameLaunch on the bridge,
 * takes the service intent the bridge started and runs ApkUpdateCheckService on it directly, since
 * Robolectric only records started services. It then checks Mira's installed version and bytes,
 * the ready flag, and the two requests the server recorded: the config query first, then the
 * plugin download.
 */
package com.bytedance.stark.download;

import android.app.Application;
import android.content.Intent;

import com.bytedance.mira.Mira;
import com.bytedance.stark.BridgeTest;
import com.bytedance.stark.applog.ApplogInitiator;
import com.bytedance.stark.core.report.event.EventReporter;
import com.bytedance.stark.morpheus.MorpheusInitiator;
import com.bytedance.stark.plugin.PluginManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

import local.server.PluginConfigServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridge's Common.GameLaunch starts the update service, which gets the
 * plugin list from the plugin-config server, downloads and installs the newer plugin byte for byte,
 * and the state listener marks it ready. Own sandbox, so the plugin state starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.stark.sandbox.pluginupdate")
public class PluginUpdateTest {
    static final String PLUGIN = "com.bytedance.starkminiapk_plugins";
    static PluginConfigServer server;
    /** A file with every byte value, which a text conversion would change. */
    static final byte[] APK = new byte[256];

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PluginConfigServer(0);
        // Byte i gets value i, so values 128 to 255 become negative Java bytes and the file holds
        // each byte value once.
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
        // The config URL is set in @BeforeClass, before the SDK setup in the test reads it.
        server.addPlugin(PLUGIN, 3, APK);
        System.setProperty("morpheus.config.url", server.getUrl() + "/plugin/config");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("morpheus.config.url");
        server.stop();
    }

    @Test
    public void gameLaunchInstallsTheNewerListedPluginAndMarksItReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What PermissionActivity.initSdk does for plugins.
        ApplogInitiator.init(app, EventReporter.getInstance());
        PluginManager.registerStateListener();
        MorpheusInitiator.init(app, app);
        // The plugin is not ready before the bridge call, so the ready state checked later comes
        // from this update.
        assertFalse(PluginManager.isPluginReady());

        // The bridge only starts the update service; the service intent is then taken from the
        // application's shadow.
        BridgeTest.call("Common.GameLaunch", "{}");
        Intent started = shadowOf(app).getNextStartedService();
        // create and handleIntent run the service's work on the test thread, so the download and
        // install have finished by the next line.
        Robolectric.buildIntentService(ApkUpdateCheckService.class, started).create().handleIntent();

        assertEquals(3, Mira.getPlugin(PLUGIN).mVersionCode);
        // Comparing the installed file byte for byte with APK shows the download kept every byte
        // value unchanged.
        assertArrayEquals(APK, Files.readAllBytes(Mira.getPlugin(PLUGIN).mApk.toPath()));
        assertTrue(PluginManager.isPluginReady());
        String query = server.getRequests().get(0).query;
        // The config query begins with aid=4477 and the device id that ApplogInitiator encoded;
        // the query is the failure message.
        assertTrue(query, query.startsWith("aid=4477&device_id=" + ApplogInitiator.getEncodedDeviceId() + "&"));
        // The second request downloads the file named after the plugin package.
        assertEquals("/plugins/" + PLUGIN + ".apk", server.getRequests().get(1).path);
    }
}
