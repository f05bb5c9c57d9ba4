package com.bytedance.stark;

import org.junit.AfterClass;

import local.server.SettingsServer;

/** The settings server stand-in for a test class, set up before Robolectric starts the app. */
abstract class SettingsServerTest {
    static SettingsServer server;

    static void serve(String settingsJson) throws Exception {
        server = new SettingsServer(0, settingsJson);
        System.setProperty("stark.settings.host", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("stark.settings.host");
        server.stop();
    }
}
