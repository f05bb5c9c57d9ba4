/*
 * Drives ahead-of-time compilation of the app's dex code by two routes. compileSecondaryDexWithPms
 * asks the package manager, through a retried "cmd package compile" shell command, to recompile
 * the app's secondary dex files. makeImage builds dex2oat arguments with Dex2oatArgs and runs them
 * with Dex2oatRunner into a temporary file under outPath. It then renames the resulting oat/odex,
 * .art and .vdex files to the path from PathUtils.getOptimizedPath and deletes matching ".temp"
 * leftovers. Whether makeImage succeeds depends on the .art image being moved.
 */
package com.bytedance.common.profilesdk.dex2oat;

import android.os.Build;

import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.ProfileSdk;
import com.bytedance.common.profilesdk.util.DeximageLog;
import com.bytedance.common.profilesdk.util.CommandRunner;
import com.bytedance.common.profilesdk.util.PathUtils;
import com.bytedance.common.profilesdk.util.SdkVersion;
import com.bytedance.services.apm.api.ApmReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DexOptimizer {

    /**
     * Runs the same command up to five times and stops at the first success. After five failures,
     * the command text is reported once and false is returned.
     */
    public static boolean compileSecondaryDexWithPms(@Nullable StringBuilder out, @Nullable StringBuilder err) {
        DeximageLog.debug("Compiling Secondary Dex with PMS");
        CommandRunner.appendLimited(out, "Compiling Secondary Dex with PMS");
        String cmd[] = buildPmsCommand(true, true);
        boolean result = false;
        for (int i = 0; i < 5; i++) {
            if (CommandRunner.execCommand(cmd, out, err)) {
                result = true;
                break;
            }
            DeximageLog.debug("pms compile try again");
            CommandRunner.appendLimited(out, "pms compile try again, i: " + i);
        }

        if (!result) {
            ApmReporter.reportFailure(Arrays.toString(cmd));
        }

        return result;
    }

    /**
     * With both flags true the result is "cmd package compile -f -r bg-dexopt --secondary-dex
     * <package>". -f is dropped when clean is false, and --secondary-dex when forSecondaryDex is
     * false.
     */
    static String[] buildPmsCommand(boolean forSecondaryDex, boolean clean) {
        List<String> l = new ArrayList<>();
        l.add("cmd");
        l.add("package");
        l.add("compile");
        if (clean) {
            l.add("-f");
        }
        l.add("-r");
        l.add("bg-dexopt");
        if (forSecondaryDex) {
            l.add("--secondary-dex");
        }
        l.add(ProfileSdk.getPackageName());
        return l.toArray(new String[l.size()]);
    }


    public static boolean makeImage(String dexFilePath, String outPath, String dexClassLoader, String jitProfile,
                                    boolean compress, @Nullable StringBuilder out, @Nullable StringBuilder err) {

        // Checked before anything is compiled, so no dex2oat run happens on an unsupported level.
        if (!SdkVersion.isApi24To29()) {
            CommandRunner.appendLimited(err, "DexOptimizer.makeImage failed: !VersionUtils.supportDex2oat()");
            return false;
        }

        // Build output odex file path
        final String tempOdexPath = outPath + File.separator + "temp" + getOdexSuffix();

        // The temp file is outPath/temp.odex on API 26+ and outPath/temp.dex below that.
        // Dex2oatArgs places the image next to it as temp.art, which moveCompiledFiles later looks
        // for.
        final boolean result = compileOat(dexFilePath, tempOdexPath, dexClassLoader, jitProfile, compress, out, err);
        if (!result) {
            DeximageLog.debug("Failed to compile image");
            return false;
        } else {
            final String targetOatFilePath = PathUtils.getOptimizedPath(dexFilePath, outPath);
            // A false return here means the .art image was not renamed, even if the oat file
            // itself was moved.
            if (!moveAndCleanup(tempOdexPath, targetOatFilePath)) {
                CommandRunner.appendLimited(err, "DexOptimizer.makeImage failed: tempOdexPath: " + tempOdexPath + ", targetOatFilePath: " + targetOatFilePath);
                return false;
            }
            return true;
        }
    }

    static boolean compileOat(String dexFilePath, String outputOat, String dexClassLoader, String jitProfile, boolean compress,
                              @Nullable StringBuilder out, @Nullable StringBuilder err) {
        List<String> args = Dex2oatArgs.buildArgs(dexFilePath, outputOat, dexClassLoader, jitProfile, compress);
        Dex2oatRunner runner = new Dex2oatRunner.Builder()
                .addArgs(args).build();

        int ret = runner.run(out, err);
        // Only exit code 0 counts as success; -1 and -100 from Dex2oatRunner fail like any other
        // non-zero exit.
        return ret == 0;
    }

    static String getOdexSuffix() {
        // Must match the extension used in moveCompiledFiles and deleteTempFiles, which find
        // sibling paths by replacing it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ".odex" : ".dex";
    }

    /**
     * @param fromOdexFile     extracted temp odex file path
     * @param targetOatPath the target oat filepath, .oat/.odex depending on sdk version
     * @return whether the .art image was moved
     */
    static boolean moveCompiledFiles(String fromOdexFile, String targetOatPath) {
        // The oat/odex rename result is ignored, and a missing source file is skipped silently;
        // only the .art rename decides the return value.
        File fromFile = new File(fromOdexFile);
        if (fromFile.exists()) {
            renameFile(fromFile, targetOatPath);
        }

        String extension = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ".odex" : ".dex";

        // String.replace swaps every occurrence of the extension in the path: "/out/temp.odex"
        // becomes "/out/temp.art", and a target "/out/base.odex" becomes "/out/base.art".
        File artFromFile = new File(fromOdexFile.replace(extension, ".art"));
        boolean moveArtSuccess = false;
        if (artFromFile.exists()) {
            moveArtSuccess = renameFile(artFromFile, targetOatPath.replace(extension, ".art"));
        }
        // The .vdex sibling is moved when it exists; its rename result does not affect the return
        // value.
        File vdexFromFile = new File(fromOdexFile.replace(extension, ".vdex"));
        if (vdexFromFile.exists()) {
            renameFile(vdexFromFile, targetOatPath.replace(extension, ".vdex"));
        }
        return moveArtSuccess;
    }

    /**
     * Rename file and cleanup un-needful artifacts, including the ".temp" file.
     *
     * @param fromOdexFile temp file path
     * @param toFile       final target oat/odex path
     * @return whether the .art image was moved
     */
    static boolean moveAndCleanup(String fromOdexFile, String toFile) {
        // Cleanup runs whether or not the move succeeded.
        boolean moveSuccess = moveCompiledFiles(fromOdexFile, toFile);
        // Targets ".temp" paths next to the final file. For "/out/base.odex" these are
        // "/out/base.odex.temp", "/out/base.art.temp" and, on API 26+, "/out/base.vdex.temp".
        deleteTempFiles(toFile + ".temp");
        return moveSuccess;
    }

    private static void deleteTempFiles(String fileRemoved) {
        File fileR = new File(fileRemoved);
        if (fileR.exists()) {
            // delete results are ignored, so a file that cannot be removed is left in place
            // without any error.
            fileR.delete();
        }
        String extension = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ".odex" : ".dex";
        File artFileR = new File(fileRemoved.replace(extension, ".art"));
        if (artFileR.exists()) {
            artFileR.delete();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            File vdexFileR = new File(fileRemoved.replace(".odex", ".vdex"));
            if (vdexFileR.exists()) {
                vdexFileR.delete();
            }
        }
    }

    /**
     * File.renameTo returns false rather than throwing on failure; the outcome is logged either
     * way.
     */
    static boolean renameFile(File from, String to) {
        File toFile = new File(to);
        boolean result = from.renameTo(toFile);
        DeximageLog.debug("renameResult : " + result + " from " + from + ", to " + to);
        return result;
    }

}
