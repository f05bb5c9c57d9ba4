package com.bytedance.stark.download;

import android.app.Application;
import android.content.Intent;

import com.bytedance.mira.Mira;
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

import local.server.PluginConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 6 job 4: the update service gets the plugin list from the plugin-config server, downloads
 * and installs the newer plugin, and the state listener marks it ready. Own sandbox, so the
 * plugin state starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.stark.sandbox.pluginupdate")
public class PluginUpdateTest {
    static final String PLUGIN = "com.bytedance.starkminiapk_plugins";
    static PluginConfigServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PluginConfigServer(0);
        server.addPlugin(PLUGIN, 3, "plugin v3");
        System.setProperty("morpheus.config.url", server.getUrl() + "/plugin/config");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("morpheus.config.url");
        server.stop();
    }

    @Test
    public void newerListedPluginIsDownloadedInstalledAndReady() {
        Application app = RuntimeEnvironment.getApplication();
        // What PermissionActivity.initSdk does for plugins.
        ApplogInitiator.init(app, EventReporter.getInstance());
        PluginManager.registerStateListener();
        MorpheusInitiator.init(app, app);
        assertFalse(PluginManager.isPluginReady());

        Robolectric.buildIntentService(ApkUpdateCheckService.class,
                new Intent("com.bytedance.stark.download.action.check")).create().handleIntent();

        assertEquals(3, Mira.getPlugin(PLUGIN).mVersionCode);
        assertTrue(PluginManager.isPluginReady());
        String query = server.getRequests().get(0).query;
        assertTrue(query, query.startsWith("aid=4477&device_id=" + ApplogInitiator.getEncodedDeviceId() + "&"));
        assertEquals("/plugins/" + PLUGIN + ".apk", server.getRequests().get(1).path);
    }
}
