/*
 * Builds the argument list for a dex2oat run that compiles one dex file into an oat file plus an
 * app image. The flags depend on the device API level, on whether a usable JIT profile exists and
 * on the app's debuggable flag. buildArgs is the entry point. It asks findBootImageBase for a
 * fixed load address, which that method derives from the last boot oat mapping in /proc/self/maps
 * on API 28 and below. A zero address means no --base flag is added, so dex2oat uses its default
 * relocation.
 */
package com.bytedance.common.profilesdk.dex2oat;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.common.profilesdk.ProfileSdk;
import com.bytedance.common.profilesdk.util.DeximageLog;
import com.bytedance.common.profilesdk.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dex2oatArgs {
    /**
     * Returns a fresh list with flags in a fixed order. outOatFile must contain a dot, because the
     * image path is made by swapping its last extension for ".art": "/data/x/temp.odex" becomes
     * "/data/x/temp.art". With no dot, substring(0, -1) throws.
     */
    public static List<String> buildArgs(String dexFile, String outOatFile, String classLoaderContext,
                                         String jitProfile, boolean compress) {
        List<String> args = new ArrayList<>();

        // From API 24 (N), the runtime classpath is given as "-classpath &" through two
        // --runtime-arg pairs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            args.add("--runtime-arg");
            args.add("-classpath");
            args.add("--runtime-arg");
            args.add("&");
        }

        args.add("--instruction-set=" + ProfileSdk.getInstructionSet());
        args.add("--dex-file=" + dexFile);
        args.add("--oat-file=" + outOatFile);
        int idx = outOatFile.lastIndexOf(".");
        String outArtFileName = outOatFile.substring(0, idx) + ".art";
        args.add("--app-image-file=" + outArtFileName);

        // The class loader context flag is added only from API 27 (O_MR1); on older levels
        // classLoaderContext is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            args.add("--class-loader-context=" + classLoaderContext);
        }

        // A null path, or one that FileUtils.isValidFile rejects, falls back to the plain speed
        // filter with no profile file.
        final boolean exist = jitProfile != null && FileUtils.isValidFile(new File(jitProfile));
        if (exist) {
            args.add("--compiler-filter=speed-profile");
            args.add("--profile-file=" + jitProfile);
        } else {
            args.add("--compiler-filter=speed");
        }

        if (compress) {
            args.add("--image-format=lz4");
        }

        // Support "App is debuggable" feature
        if ((ProfileSdk.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            args.add("--debuggable");
        }

        // base is 0 on API 29 and above, and on any lookup or parse failure; in those cases no
        // --base is added.
        long base = findBootImageBase();
        if (base != 0) {
            args.add("--base=0x" + Long.toHexString(base));
        }

        return args;
    }

    /**
     * The base of the app image when being compiled by dex2oat, derived from the boot oat
     * mapping in /proc/self/maps.
     *
     * @return The base address, 0 for error.
     */
    private static long findBootImageBase() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Upper than Android 9.0 (28), use default relocation, return 0;
            return 0L;
        }
        final File map = new File("/proc/self/maps");

        // hasFind and bootLine carry the chosen maps line out of the scan. The loop never breaks,
        // so the last matching line in the file wins.
        boolean hasFind = false;
        String bootLine = null;
        FileInputStream in = null;
        BufferedReader reader = null;
        try {
            in = new FileInputStream(map);
            reader = new BufferedReader(new InputStreamReader(in));
            // DEX2OATBOOTCLASSPATH takes precedence; BOOTCLASSPATH is used when it is unset or
            // empty.
            String bt = System.getenv("DEX2OATBOOTCLASSPATH");
            if (TextUtils.isEmpty(bt)) {
                bt = System.getenv("BOOTCLASSPATH");
            }
            if (!TextUtils.isEmpty(bt)) {
                String bt1[] = bt.split(":");
                // At least two entries are needed. The last jar's name, without directory and
                // extension, names the oat file to search for: ".../android.test.runner.jar" gives
                // "boot-android.test.runner.oat".
                if (bt1.length >= 2) {
                    String btl = bt1[bt1.length - 1]; // Get last bootclasspath such as android.test.runner.jar
                    String bootoat = "boot-" + btl.substring(btl.lastIndexOf("/") + 1, btl.lastIndexOf(".")) + ".oat";
                    DeximageLog.debug("Get last boot oat:" + bootoat);
                    String maplines;
                    while ((maplines = reader.readLine()) != null) {
                        if (maplines.endsWith(bootoat)) {
                            bootLine = maplines;
                            hasFind = true;
                        } else if (maplines.endsWith("/system@framework@boot.oat")) {
                            bootLine = maplines;
                            hasFind = true;
                        }
                    }
                } else {
                    DeximageLog.debug("Illegal bootclasspath.");
                }
            } else {
                DeximageLog.debug("Can't get bootclasspath for relocate.");
            }

            if (!hasFind) {
                // No boot oat mapping found in the maps file
                return 0L;
            }

            // Pattern: 00478000-00479e08 r--p 00000000 fc:00 1274  /system/framework/x86_64/boot.oat
            String PATTERN = "([0-9a-zA-Z]+)-([0-9a-zA-Z]+)\\s+([rwxps-]+)\\s+([0-9a-zA-Z]+)\\s+([^\\s]+)[\\s+]([^\\s]+)\\s+(.*)";
            final Pattern r = Pattern.compile(PATTERN);
            final Matcher m = r.matcher(bootLine);
            // Seven groups are required. Group 2 is the second hex field of the address range,
            // which is the end address of the mapping.
            if (!m.matches() || m.groupCount() < 7) {
                return 0L;
            }
            final String soStartAddress = m.group(2);
            if (TextUtils.isEmpty(soStartAddress)) {
                return 0L;
            }
            // Place the base past the end of the mapping, with extra room on 64-bit devices
            long base = Long.parseLong(soStartAddress, 16) + 1024 * 1024 * 64 + 1024 * 1024 * 64;
            // Worked example with the sample line: 0x00479e08 plus 128 MiB (0x8000000) gives
            // 0x08479e08. If the path contains arm64 or x86_64, a further 576 MiB (0x24000000)
            // gives 0x2c479e08.
            if (bootLine.contains("arm64") || bootLine.contains("x86_64")) {
                base = base + 1024 * 1024 * 512 + 1024 * 1024 * 64;
            }
            return base;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed separately and each close failure is swallowed, so a failure
            // closing one stream still lets the other close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Reached only after an I/O exception was caught and logged; the failure is reported as 0,
        // so no base is used.
        return 0L;
    }
}
