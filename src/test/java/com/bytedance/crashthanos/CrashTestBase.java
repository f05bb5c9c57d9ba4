package com.bytedance.crashthanos;

import android.app.Application;

import com.bytedance.thanos.hunter.crash.CrashReportInit;

import java.util.ArrayList;
import java.util.List;

import local.server.ApmConfigServer;
import local.server.CrashServer;
import local.server.RecordingServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Servers on 127.0.0.1, the settings pointing at them, and the app's start as ThanosApplication does it. */
abstract class CrashTestBase {
    private Thread.UncaughtExceptionHandler savedHandler;
    CrashServer crashServer;
    ApmConfigServer configServer;
    Application app;

    String config() {
        return "{}";
    }

    @Before
    public void setUpServers() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashTestSupport.newProcess();
        CrashTestSupport.setDid("7001");
        crashServer = new CrashServer(0);
        configServer = new ApmConfigServer(0, config());
        System.setProperty("crashthanos.crash.url", crashServer.getUrl());
        System.setProperty("crashthanos.config.url", configServer.getUrl() + "/config");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDownServers() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        System.clearProperty("crashthanos.crash.url");
        System.clearProperty("crashthanos.config.url");
        crashServer.stop();
        configServer.stop();
    }

    /** attachBaseContext's initCrashReport, then onCreate's CrashReporter.init(). */
    void startApp() {
        CrashReportInit.initCrashReport(app);
        CrashReporter.init();
        CrashTestSupport.idleScheduler();
    }

    static void crashOnThread(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        t.start();
        t.join();
    }

    List<RecordingServer.Request> requests(String path) {
        List<RecordingServer.Request> result = new ArrayList<>();
        for (RecordingServer.Request r : crashServer.getRequests()) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }
}
