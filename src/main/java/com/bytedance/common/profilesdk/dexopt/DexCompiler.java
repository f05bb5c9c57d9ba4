package com.bytedance.common.profilesdk.dexopt;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.ProfileGenerator;
import com.bytedance.common.profilesdk.ProfileManager;
import com.bytedance.common.profilesdk.ProfileManager.ProfileMerger;
import com.bytedance.common.profilesdk.ProfileSdk;
import com.bytedance.common.profilesdk.ProfileReporter;
import com.bytedance.common.profilesdk.SdkCallback;
import com.bytedance.common.profilesdk.dex2oat.Dex2oatRunner;
import com.bytedance.common.profilesdk.dex2oat.DexOptimizer;
import com.bytedance.common.profilesdk.util.CommandRunner;
import com.bytedance.common.profilesdk.util.DeximageLog;
import com.bytedance.common.profilesdk.util.FileUtils;
import com.bytedance.common.profilesdk.util.PathUtils;
import com.bytedance.common.profilesdk.util.SdkVersion;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p>API for:
 * <ul>
 * <li>{@link #initialize(Context, ProfileConfig)}: Initialize sdk</li>
 * <li>{@link #compileHotMethod(Context, String, String, boolean, StringBuilder, StringBuilder)}: Compile dex file using the merged profile</li>
 * <li>{@link #registerDexToJit(String)}: Register dex file to the JIT</li>
 * <li>{@link #composeDex(Context, String, String, String, boolean, boolean, boolean, StringBuilder, StringBuilder)}: Explicitly compile OAT file using dex content</li>
 * </ul>
 * </p>
 */
public class DexCompiler {
    /**
     * Default is false
     */
    public static boolean debugMode;
    /**
     * This value will updated after call {@link #initialize(Context, ProfileConfig)}.
     */
    public static volatile String nativeLibrarySearchPath;
    /**
     * Threads are created on demand and reused when idle, with no upper bound on their number.
     */
    public static Executor executor = Executors.newCachedThreadPool();

    /**
     * The path is written before this volatile flag, so a thread that reads the flag as true also
     * sees the path.
     */
    private static volatile boolean initialized;
    /**
     * Each compile and register path checks this first. While false they return 999 before doing
     * any other work.
     */
    private static boolean enabled = true;

    /**
     * Sometime not all information you needed can be detected by sdk,
     * use this method to custom some configuration of sdk.
     *
     * @param context       Any context
     * @param profileConfig Used to configure params for sdk.
     */
    public static void initialize(@NonNull final Context context,
                                  ProfileConfig profileConfig) {
        // This runs on every call, before the guard, so repeated calls still pass the context even
        // though their config is ignored.
        ProfileSdk.init(context);

        // Only the first call applies a config. Later calls ignore profileConfig, including its
        // debug flag.
        if (initialized) {
            return;
        }

        // A null config behaves as the defaults: debug off and a null search path.
        if (profileConfig == null) {
            profileConfig = new ProfileConfig();
        }

        nativeLibrarySearchPath = profileConfig.getInstallNativeLibrarySearchPath();
        initialized = true;

        setDebugMode(profileConfig.isDebugMode());
        ProfileReporter.init(context, new SdkCallback());
    }

    /**
     * Set debug mode enable
     * This will enable log print as well.
     *
     * @param isDebug debug mode or not
     */
    public static void setDebugMode(boolean isDebug) {
        debugMode = isDebug;
        DeximageLog.setEnabled(isDebug);
    }

    /**
     * This will check OS version match current sdk
     *
     * @return whether current OS version matched.
     */
    public static boolean isOsSupported() {
        // Every public entry point returns 100 outside this range.
        return SdkVersion.isApi24To30();
    }

    /**
     * <p>Compile dex file to oat file with "-Ndex" option or "speed" filter
     * and using profile (generate optionally). The "profile" and "speed-profile"
     * filter is not guaranteed to be successful.</p>
     *
     * @param context                Any context
     * @param dex                    The absolute path of source dex (or apk) file.
     * @param optimizedDirectory     Where the oat file will be located.
     * @param classLoaderContext     Class reference between target dex and dependencies.
     *                               Pass "PCL[];" when you don't known.
     * @param generateAllClassProfile A profile for all classes will be generated. Recommended: "true".
     * @param compressImage          The image will be compressed. Recommended: "true".
     * @param forceCompile           Whether skip {@link DexFile#isDexOptNeeded(String)} check.
     *                               Recommended: "false".
     * @param outputMsg              collects output messages, may be null.
     * @param errorMsg               collects error messages, may be null.
     * @return 0 is success without any status changed.
     * 1 is success with speed-profile filter.
     * 2 is success with speed filter.
     * 3 is success with 2dy dex.
     * 100 is failed with unsupported OS version.
     * 101 is failed to compile.
     * 999 is disabled
     * @see Dex2oatRunner
     * @see DexOptimizer
     */
    public static int composeDex(Context context,
                                 String dex,
                                 String optimizedDirectory,
                                 String classLoaderContext,
                                 boolean generateAllClassProfile,
                                 boolean compressImage,
                                 boolean forceCompile,
                                 @Nullable StringBuilder outputMsg,
                                 @Nullable StringBuilder errorMsg) throws IOException {
        // The span covers the whole internal call, including early returns. It is read with
        // uptimeMillis, so the reported duration is in milliseconds.
        long beginNs = SystemClock.uptimeMillis();
        int ret = composeDexInternal(context, dex, optimizedDirectory, classLoaderContext,
                generateAllClassProfile, compressImage, forceCompile, outputMsg, errorMsg);
        // A report is sent for every returned code, including 999 and 100. An IOException or
        // FileNotFoundException from the internal call skips the report.
        ProfileReporter.reportCompose(SystemClock.uptimeMillis() - beginNs, ret);
        return ret;
    }

    /**
     * The order of checks decides the code. Disabled gives 999, then an unsupported OS gives 100,
     * then a missing file throws, then an up-to-date dex gives 0.
     */
    private static int composeDexInternal(Context context,
                                          String dex,
                                          String optimizedDirectory,
                                          String classLoaderContext,
                                          boolean generateAllClassProfile,
                                          boolean compressImage,
                                          boolean forceCompile,
                                          @Nullable StringBuilder outputMsg,
                                          @Nullable StringBuilder errorMsg) throws IOException {
        DeximageLog.debug("Deximage.compose" + " dex=" + dex
                + " optimizedDirectory=" + optimizedDirectory + " classLoaderContext=" + classLoaderContext);
        if (!enabled) {
            DeximageLog.debug("Deximage Disable");
            CommandRunner.appendLimited(errorMsg, "Deximage Disable");
            return 999;
        }

        ProfileSdk.init(context);

        if (!isOsSupported()) {
            DeximageLog.debug("Current OS version not support");
            CommandRunner.appendLimited(errorMsg, "Current OS version not support");
            return 100;
        }
        if (!FileUtils.exists(dex)) {
            throw new FileNotFoundException("File not found: " + dex);
        }
        // forceCompile bypasses DexFile.isDexOptNeeded. Without it, a dex the runtime considers
        // current returns 0 and nothing is compiled.
        if (!forceCompile && !DexFile.isDexOptNeeded(dex)) {
            DeximageLog.debug("No need to compose " + dex + ", skip!");
            CommandRunner.appendLimited(errorMsg, "No need to compose " + dex + ", skip!");
            return 0;
        }
        String profilePath;
        boolean speedProfile = false;
        // The path is computed on every version but used only on API 28–30, and only when profile
        // generation succeeds.
        profilePath = ProfileManager.getProfilePath(dex);

        // Only API 28–30 generate a profile. On 24–27 speedProfile stays false, so makeImage gets
        // a null profile and success returns 2.
        if (SdkVersion.isApi28To30()) {
            speedProfile = ProfileGenerator.generateProfile(generateAllClassProfile, dex, profilePath, outputMsg, errorMsg);
            if (!speedProfile) {
                DeximageLog.debug("Failed to create all-class profile, try to dex2oat with speed");
                CommandRunner.appendLimited(errorMsg, "Failed to create all-class profile, try to dex2oat with speed");
            }
        }
        // A non-null profile path gives return code 1 on success, a null one gives 2.
        boolean dexoptSucc = DexOptimizer.makeImage(dex, PathUtils.resolveOptimizedDir(dex, optimizedDirectory), classLoaderContext,
                speedProfile ? profilePath : null,
                compressImage,
                outputMsg,
                errorMsg);
        if (dexoptSucc) {
            return speedProfile ? 1 : 2;
        } else {
            // The fallback runs only after makeImage fails. Its success returns 3, otherwise 101.
            if (runDex2oatFallback(outputMsg, errorMsg)) {
                return 3;
            }
        }
        return 101;
    }

    /**
     * Explicitly register the dex file to the JIT.
     *
     * @param dex Dex file name for compile.
     * @return 0 is success without any status changed but on Android O/N
     * 1 is success with registration.
     * 100 is failed with unsupported OS version
     * 101 is failed to register
     * 999 is disabled
     */
    public static int registerDexToJit(String dex) throws FileNotFoundException {
        long beginNs = SystemClock.uptimeMillis();
        // The path is resolved before any enabled or OS check, so resolveDataPath runs even when
        // the result is 999 or 100.
        int ret = registerDexToJitInternal(PathUtils.resolveDataPath(dex));
        ProfileReporter.reportRegister(SystemClock.uptimeMillis() - beginNs, ret);
        return ret;
    }

    /**
     * 1: success
     * 0: skipped, no profile on this OS version
     * 100, 101, 999: failed or disabled
     */
    private static int registerDexToJitInternal(String registerJitFile) throws FileNotFoundException {
        // Unlike the compose and compile paths, this one calls neither ProfileSdk.init nor appends
        // to any message buffer.
        DeximageLog.debug("Deximage.registerDexToJit" + " dex=" + registerJitFile);
        if (!enabled) {
            DeximageLog.debug("Deximage Disable");
            return 999;
        }
        if (!isOsSupported()) {
            return 100;
        }
        // API 24–27 return 0 before the existence check, so a missing file does not throw there.
        if (SdkVersion.isApi24To27()) {
            DeximageLog.debug("Skip registerDexToJit, N do not have profile");
            return 0;
        }
        if (!FileUtils.exists(registerJitFile)) {
            throw new FileNotFoundException("File not found: " + registerJitFile);
        }

        boolean ret;
        ret = ProfileManager.registerDexToJit(registerJitFile);
        // Any false result from ProfileManager maps to 101.
        return ret ? 1 : 101;
    }

    /**
     * <p>
     * Compile dex file to oat file with "-Ndex" option or "speed" filter
     * and using the merged profile. The "profile" and "speed-profile"
     * filter is not guaranteed to be successful.
     * </p>
     *
     * @param context            Any context
     * @param dex                The absolute path of source dex (or apk) file.
     * @param classLoaderContext Class reference between target dex and dependencies.
     *                           Pass "PCL[];" when you don't known.
     * @param compressImage      The image will be compressed. Recommended: "true".
     * @param outputMsg          collects output messages, may be null.
     * @param errorMsg           collects error messages, may be null.
     * @return 0 is success without any status changed but on Android O/N
     * 1 is success with speed-profile filter.
     * 3 is success with 2dy dex.
     * 4 is failed to merge profiles.
     * 5 is skip with empty current profile.
     * 100 is failed with unsupported OS version
     * 101 is failed to compile
     * 999 is disabled
     * @see Dex2oatRunner
     * @see DexOptimizer
     */
    public static int compileHotMethod(Context context,
                                       String dex,
                                       String classLoaderContext,
                                       boolean compressImage,
                                       @Nullable StringBuilder outputMsg,
                                       @Nullable StringBuilder errorMsg) throws FileNotFoundException {
        long beginNs = SystemClock.uptimeMillis();
        int ret = compileHotMethodInternal(context, dex, classLoaderContext, compressImage, outputMsg, errorMsg);
        ProfileReporter.reportCompile(SystemClock.uptimeMillis() - beginNs, ret);
        return ret;
    }

    /**
     * The order is: log parameters to outputMsg, disabled 999, OS 100, ProfileSdk.init, existence
     * throw, API 24–27 return 0, then the profile flow.
     */
    private static int compileHotMethodInternal(Context context,
                                                String dex,
                                                String classLoaderContext,
                                                boolean compressImage,
                                                @Nullable StringBuilder outputMsg,
                                                @Nullable StringBuilder errorMsg) throws FileNotFoundException {
        DeximageLog.debug("Deximage.compileHotMethod" + " dex=" + dex
                + ", classLoaderContext=" + classLoaderContext
                + ", compressImage=" + compressImage);
        CommandRunner.appendLimited(outputMsg, "Deximage.compileHotMethod" + " dex=" + dex
                + ", classLoaderContext=" + classLoaderContext
                + ", compressImage=" + compressImage);
        if (!enabled) {
            DeximageLog.debug("Deximage Disable");
            CommandRunner.appendLimited(errorMsg, "Deximage Disable");
            return 999;
        }
        if (!isOsSupported()) {
            DeximageLog.debug("Current OS version not support");
            CommandRunner.appendLimited(errorMsg, "Current OS version not support");
            return 100;
        }

        ProfileSdk.init(context);

        if (!FileUtils.exists(dex)) {
            throw new FileNotFoundException("File not found: " + dex);
        }
        if (SdkVersion.isApi24To27()) {
            DeximageLog.debug("Skip compileHotMethod, N do not have profile");
            CommandRunner.appendLimited(outputMsg, "Skip compileHotMethod, N do not have profile");
            return 0;
        }

        if (SdkVersion.isApi28To30()) {
            // The server profile is the merge target and then the profile handed to makeImage.
            File serverProfileFile = ProfileManager.getProfileFile(dex);

            // This dump is debug-only and runs before the merge. It does not affect the result.
            if (debugMode) {
                File out = ProfileGenerator.dumpProfile(dex, serverProfileFile);

                DeximageLog.debug("Merge completed, dump profile "
                        + serverProfileFile
                        + " -> "
                        + out);
            }

            File currentProfileFile = ProfileManager.getCurrentProfileFile(dex);
            // A current profile rejected by FileUtils.isNotEmpty returns 5 before any merge or
            // dex2oat, so the server profile is left as it was.
            if (!FileUtils.isNotEmpty(currentProfileFile)) {
                DeximageLog.debug("Skip compileHotMethod, empty current profile ->" + currentProfileFile.getAbsolutePath());
                CommandRunner.appendLimited(errorMsg, "Skip compileHotMethod, empty current profile ->" + currentProfileFile.getAbsolutePath());
                return 5;
            }

            if (debugMode) {
                File out = ProfileGenerator.dumpProfile(dex, currentProfileFile);

                DeximageLog.debug("Dump current profile "
                        + currentProfileFile
                        + " -> "
                        + out
                );
            }

            DeximageLog.debug("Try to merge profiles: " + currentProfileFile + " -> " + serverProfileFile);
            // Merge the current profile into the server profile.
            if (!ProfileMerger.merge(
                    currentProfileFile,
                    serverProfileFile,
                    true, outputMsg, errorMsg)) {
                DeximageLog.debug("Failed to merge profiles, skip compilation");
                CommandRunner.appendLimited(errorMsg, "Failed to merge profiles, skip compilation");
                return 4;
            }

            // Trigger dex2oat
            if (Dex2oatRunner.isSupported()) {
                // The oat directory always comes from PathUtils.getOatDir, since this entry point
                // takes no optimizedDirectory.
                if (!DexOptimizer.makeImage(dex, PathUtils.getOatDir(dex),
                        classLoaderContext,
                        serverProfileFile.getAbsolutePath(), compressImage, outputMsg, errorMsg)) {
                    return 101;
                }
            } else {
                if (runDex2oatFallback(outputMsg, errorMsg)) {
                    return 3;
                }
                return 101;
            }

            // Reached only after a successful merge and makeImage with the server profile.
            int retCode = 1;
            return retCode;
        }
        // Reached only when the OS passes isOsSupported but matches neither the 24–27 nor the
        // 28–30 check.
        return 100;
    }

    /**
     * This takes no dex path and is shared by the compose and compile paths. Its boolean decides
     * between codes 3 and 101.
     */
    static boolean runDex2oatFallback(@Nullable StringBuilder outputMsg, @Nullable StringBuilder errorMsg) {
        return DexOptimizer.compileSecondaryDexWithPms(outputMsg, errorMsg);
    }

    /**
     * Maps composeDex return codes to text. Codes not listed give "unknown".
     */
    public static String describeComposeResult(int result) {
        switch (result) {
            case 0:
                return "success: no need to compose";
            case 1:
                return "success: compiled with speed-profile";
            case 2:
                return "success: compiled with speed";
            case 3:
                return "success: compiled with 2dy dex";
            case 100:
                return "failed: unsupported OS version";
            case 101:
                return "failed: failed to compile 2dy dex";
            case 102:
                return "failed: failed to register 2dy dex";
            case 999:
                return "disabled";
            default:
                return "unknown";
        }
    }

    /**
     * Maps registerDexToJit return codes to text. Codes not listed give "unknown".
     */
    public static String describeRegisterResult(int result) {
        switch (result) {
            case 0:
                return "success: no need to register on O/N";
            case 1:
                return "success: registered";
            case 100:
                return "failed: unsupported OS version";
            case 101:
                return "failed: failed to register";
            case 999:
                return "disabled";
            default:
                return "unknown";
        }

    }

    /**
     * Maps compileHotMethod return codes to text. Codes not listed give "unknown".
     */
    public static String describeCompileResult(int result) {
        switch (result) {
            case 0:
                return "success: no need to compile";
            case 1:
                return "success: compiled with speed-profile";
            case 2:
                return "success: compiled with speed";
            case 3:
                return "success: compiled with 2dy dex";
            case 4:
                return "skip: profile not updated";
            case 5:
                return "skip: empty current profile";
            case 100:
                return "failed: unsupported OS version";
            case 101:
                return "failed: failed to compile";
            case 999:
                return "disabled";
            default:
                return "unknown";
        }
    }
}
