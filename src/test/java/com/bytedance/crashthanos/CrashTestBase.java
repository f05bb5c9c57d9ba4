/*
 * Shared test harness. It starts a local crash server and a local config server on free ports and
 * points the SDK at them through system properties, and it does this before the Application's
 * start and again after each test, so every test meets new servers. freshServersAndProcess
 * restores the uncaught-exception handler captured at class start, resets SDK state through
 * CrashTestSupport and fixes the device id. restartApp replays a new process's two init calls and
 * waits for their jobs; crashOnThread and requests let tests cause crashes and inspect uploads.
 */
package com.bytedance.crashthanos;

import android.app.Application;

import com.bytedance.thanos.hunter.crash.CrashReportInit;

import java.util.ArrayList;
import java.util.List;

import local.server.ApmConfigServer;
import local.server.CrashServer;
import local.server.RecordingServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Servers on 127.0.0.1 and the settings pointing at them, set before Robolectric creates the
 * manifest's Application (ThanosApplication), whose start is each test's first start.
 */
abstract class CrashTestBase {
    /**
     * Captured once before any test, then restored before each fresh process, so no test inherits
     * a handler installed by an earlier start.
     */
    private static Thread.UncaughtExceptionHandler savedHandler;
    static CrashServer crashServer;
    static ApmConfigServer configServer;
    Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        freshServersAndProcess();
    }

    @Before
    public void waitForAppStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Blocks until the SDK's scheduler thread has drained its queue, so the jobs of the
        // Application's start finish before the test body runs.
        CrashTestSupport.idleScheduler();
    }

    /** The next test's Application starts a new process against new servers. */
    @After
    public void newServers() throws Exception {
        crashServer.stop();
        configServer.stop();
        // The next test's Application is created before its @Before runs, so its servers and
        // properties must already exist when this test ends.
        freshServersAndProcess();
    }

    @AfterClass
    public static void stopServers() {
        crashServer.stop();
        configServer.stop();
        // Without clearing, later test classes would still point the SDK at servers that are
        // stopped.
        System.clearProperty("crashthanos.crash.url");
        System.clearProperty("crashthanos.config.url");
    }

    private static void freshServersAndProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        CrashTestSupport.newProcess();
        CrashTestSupport.setDid("7001");
        // Port 0 lets the OS pick a free port; the URLs set below are read back from the servers.
        crashServer = new CrashServer(0);
        // The config served is exception_modules.java = 1, the value the config tests read back
        // from ApmConfigStore.
        configServer = new ApmConfigServer(0, "{\"exception_modules\":{\"java\":1}}");
        System.setProperty("crashthanos.crash.url", crashServer.getUrl());
        System.setProperty("crashthanos.config.url", configServer.getUrl() + "/config");
    }

    /** A new process of the same app: attachBaseContext's initCrashReport, then onCreate's CrashReporter.init(). */
    void restartApp() throws Exception {
        CrashTestSupport.newProcess();
        // initCrashReport comes before CrashReporter.init, matching attachBaseContext before
        // onCreate; idleScheduler then waits for the work they queue.
        CrashReportInit.initCrashReport(app);
        CrashReporter.init();
        CrashTestSupport.idleScheduler();
    }

    static void crashOnThread(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        t.start();
        // join makes the thread's death, and any handler work done on that thread, finish before
        // the caller looks at stored files.
        t.join();
    }

    /**
     * Keeps only the crash server's requests whose path equals the argument exactly, in the order
     * the server recorded them.
     */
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
