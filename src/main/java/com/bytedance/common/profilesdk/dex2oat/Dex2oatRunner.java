/*
 * Runs a dex2oat binary as a child process with a prepared argument list and reports the exit
 * code. When SdkVersion.isApi24To28() holds, the system "dex2oat" is invoked by name. When
 * isApi29() holds, a bundled binary is installed through FileUtils.installBinary and its file is
 * cached in a static field shared by all runners. The Builder collects the arguments. run puts the
 * binary in front of them, sets LD_LIBRARY_PATH for the matching levels, times the command through
 * CommandRunner, then logs the full command line with any captured output.
 */
package com.bytedance.common.profilesdk.dex2oat;

import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.util.CommandRunner;
import com.bytedance.common.profilesdk.util.DeximageLog;
import com.bytedance.common.profilesdk.util.FileUtils;
import com.bytedance.common.profilesdk.util.SdkVersion;
import com.bytedance.services.apm.api.ApmReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dex2oatRunner {

    /**
     * Shared by every instance and set once per process. If extraction returns null, the field
     * stays null and the next run tries again.
     */
    static File dex2oatFile;
    List<String> args;

    File outputFile;


    /**
     * Returns the process exit code, -1 if the bundled binary is missing, or -100 when neither
     * level check holds. out and err may be null; when given, they receive the captured output and
     * error messages.
     */
    public int run(@Nullable StringBuilder out, @Nullable StringBuilder err) {
        String runtime;
        if (SdkVersion.isApi24To28()) {
            runtime = "dex2oat";
        } else if (SdkVersion.isApi29()) {
            if (dex2oatFile == null) {
                dex2oatFile = extractBinary();
                DeximageLog.debug("install dex2oat, path=" + dex2oatFile);
            }
            // Existence is checked on every call, so a cached file deleted after installation is
            // also caught here.
            if (dex2oatFile == null || !dex2oatFile.exists()) {
                DeximageLog.debug("dex2oat not exists");
                CommandRunner.appendLimited(err, "dex2oat not exists");
                ApmReporter.reportFailure("dex2oat not exists");
                return -1;
            }
            runtime = dex2oatFile.getAbsolutePath();
        } else {
            CommandRunner.appendLimited(err, "Dex2oat.run: !VersionUtils.isNOP() && !(VersionUtils.isQ() && BuildConfig.INTEGRATION == 2)");
            return -100;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(runtime);
        cmd.addAll(this.args);

        // env holds only overrides passed to CommandRunner; it stays empty unless isApi29 or
        // isApi30 holds.
        Map<String, String> env = new HashMap<>();

        if (SdkVersion.isApi29()) {
            env.put("LD_LIBRARY_PATH", "/apex/com.android.runtime/lib");
        }

        if (SdkVersion.isApi30()) {
            env.put("LD_LIBRARY_PATH", "/apex/com.android.art/lib");
        }

        // uptimeMillis stops during deep sleep, so took measures the command's running time while
        // the device is awake.
        long took = SystemClock.uptimeMillis();
        int ret = CommandRunner.runCommand(cmd, env, outputFile, out, err);
        took = SystemClock.uptimeMillis() - took;

        StringBuilder cmdLog = new StringBuilder();
        for (String c : cmd) {
            cmdLog.append(c).append(" ");
        }

        // A non-zero exit is reported but not thrown; the caller decides what to do from the
        // returned code.
        ApmReporter.ensureTrue(ret == 0, "dex2oat return " + ret);

        StringBuilder message = new StringBuilder("dex2oat took " + took + "ms, ret=" + ret + ", cmd="
                + cmdLog);

        if (out != null) {
            message.append(", normal output: ").append(out);
        }
        if (err != null) {
            message.append(", error output: ").append(err);
        }
        if (outputFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            message.append(", redirectOutput: ").append(outputFile);
        }

        DeximageLog.debug(message.toString());
        return ret;
    }

    /**
     * Picks the bundled binary name: "dxo11" when isApi30 holds, otherwise "dxo10".
     */
    static File extractBinary() {
        if (SdkVersion.isApi30()) {
            return FileUtils.installBinary("dxo11");
        }

        return FileUtils.installBinary("dxo10");
    }

    public static boolean isSupported() {
        return SdkVersion.isApi24To29Or();
    }

    public static class Builder {
        List<String> args = new ArrayList<>();
        File outputFile;

        public Builder addArgs(List<String> args) {
            this.args.addAll(args);
            return this;
        }

        public Dex2oatRunner build() {
            Dex2oatRunner runner = new Dex2oatRunner();
            // The runner shares the Builder's list rather than a copy, so later addArgs calls on
            // the same Builder would change the runner's arguments.
            runner.args = this.args;
            runner.outputFile = this.outputFile;
            return runner;
        }
    }
}
