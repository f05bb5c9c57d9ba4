package com.bytedance.common.profilesdk;

import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.dexopt.DexLoader;
import com.bytedance.common.profilesdk.util.CommandRunner;
import com.bytedance.common.profilesdk.util.DeximageLog;
import com.bytedance.common.profilesdk.util.FileUtils;

import dalvik.system.DexFile;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Writes ART profiles with the device's profman.
 */
public class ProfileGenerator {

    /**
     * Lists every class of the dex (loaded in memory by DexLoader) as a descriptor, one a line,
     * and has profman turn that list into a binary profile at outPath.
     *
     * @return whether a usable profile was written
     */
    public static boolean generateProfile(boolean allClasses, String dex, String outPath,
                                          @Nullable StringBuilder out, @Nullable StringBuilder err) {
        if (!allClasses) {
            CommandRunner.appendLimited(err, "generateProfile: only an all-class profile can be generated");
            return false;
        }
        File classList = new File(outPath + ".txt");
        try {
            StringBuilder descriptors = new StringBuilder();
            List<DexFile> dexFiles = DexLoader.loadDexFiles(dex);
            for (DexFile dexFile : dexFiles) {
                for (Enumeration<String> e = dexFile.entries(); e.hasMoreElements(); ) {
                    descriptors.append('L').append(e.nextElement().replace('.', '/')).append(";\n");
                }
            }
            if (descriptors.length() == 0) {
                CommandRunner.appendLimited(err, "generateProfile: no class in " + dex);
                return false;
            }
            FileUtils.writeFile(classList, descriptors.toString(), false);
            int ret = CommandRunner.runCommand(Arrays.asList("profman",
                    "--create-profile-from=" + classList.getAbsolutePath(),
                    "--apk=" + dex, "--dex-location=" + dex,
                    "--reference-profile-file=" + outPath), null, null, out, err);
            return ret == 0 && FileUtils.isValidFile(new File(outPath));
        } catch (Throwable t) {
            DeximageLog.errorWithCause("generateProfile failed: " + dex, t);
            CommandRunner.appendLimited(err, "generateProfile failed: " + t);
            return false;
        } finally {
            FileUtils.deleteFile(classList);
        }
    }

    /**
     * Debug aid: profman's text dump of the profile, written beside it as "&lt;profile&gt;.dump".
     *
     * @return the dump file, or null when profman failed
     */
    @Nullable
    public static File dumpProfile(String dex, File profile) {
        File dump = new File(profile.getAbsolutePath() + ".dump");
        int ret = CommandRunner.runCommand(Arrays.asList("profman", "--dump-only",
                "--profile-file=" + profile.getAbsolutePath(), "--apk=" + dex, "--dex-location=" + dex),
                null, dump, null, null);
        return ret == 0 ? dump : null;
    }
}
