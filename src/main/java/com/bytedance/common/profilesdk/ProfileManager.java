package com.bytedance.common.profilesdk;

import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.util.CommandRunner;
import com.bytedance.common.profilesdk.util.DeximageLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Profile locations of a secondary dex, as ART keeps them beside the dex: for "/a/b/base.apk" the
 * reference ("server") profile is "/a/b/oat/base.apk.prof" and the current profile that the JIT
 * fills at run time is "/a/b/oat/base.apk.cur.prof".
 */
public class ProfileManager {

    public static String getProfilePath(String dex) {
        return getProfileFile(dex).getAbsolutePath();
    }

    public static File getProfileFile(String dex) {
        return profileFile(dex, ".prof");
    }

    public static File getCurrentProfileFile(String dex) {
        return profileFile(dex, ".cur.prof");
    }

    private static File profileFile(String dex, String suffix) {
        File dexFile = new File(dex);
        File oatDir = new File(dexFile.getParentFile(), "oat");
        oatDir.mkdirs();
        return new File(oatDir, dexFile.getName() + suffix);
    }

    /**
     * Registers the dex with the JIT so that its methods are recorded in the current profile
     * (VMRuntime.registerAppInfo(String profileFile, String[] codePaths), API 28-29). False when
     * the runtime has no such method or the call fails.
     */
    public static boolean registerDexToJit(String dex) {
        try {
            File curProfile = getCurrentProfileFile(dex);
            if (!curProfile.exists()) {
                curProfile.createNewFile();
            }
            Method register = Class.forName("dalvik.system.VMRuntime")
                    .getDeclaredMethod("registerAppInfo", String.class, String[].class);
            register.invoke(null, curProfile.getAbsolutePath(), new String[]{dex});
            return true;
        } catch (Throwable t) {
            DeximageLog.errorWithCause("registerDexToJit failed: " + dex, t);
            return false;
        }
    }

    /**
     * Merges profiles with the device's profman.
     */
    public static class ProfileMerger {
        /**
         * profman exit codes: 0 the reference profile gained data (compile), 1 nothing new (skip),
         * others are errors.
         */
        static final int PROFMAN_COMPILE = 0;

        /**
         * @return true only when profman merged new data into the reference profile
         */
        public static boolean merge(File currentProfile, File referenceProfile, boolean clearCurrentProfile,
                                    @Nullable StringBuilder out, @Nullable StringBuilder err) {
            int ret = CommandRunner.runCommand(Arrays.asList("profman",
                    "--profile-file=" + currentProfile.getAbsolutePath(),
                    "--reference-profile-file=" + referenceProfile.getAbsolutePath()), null, null, out, err);
            DeximageLog.debug("profman merge return " + ret);
            if (ret != PROFMAN_COMPILE) {
                return false;
            }
            // The merged data now lives in the reference profile; the next merge only sees what
            // the JIT records from here on.
            if (clearCurrentProfile) {
                try {
                    new FileOutputStream(currentProfile).close();
                } catch (Throwable t) {
                    CommandRunner.appendLimited(err, "clear current profile failed: " + t);
                }
            }
            return true;
        }
    }
}
