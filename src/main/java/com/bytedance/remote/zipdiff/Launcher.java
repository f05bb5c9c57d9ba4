/*
 * Runs one zip patch operation chosen by a command word: writing an archive's entry infos as JSON,
 * generating or applying a patch plus merge-info pair, generating or applying a single combined
 * patch, or printing the working directory. main wraps the whole run in a MemoryTracker, so the
 * peak used heap is printed even if a command throws. Each operation checks that its input files
 * exist, parses the old entry infos (and merge infos) from JSON with Gson, and calls ZipDiff with
 * a StringBuilder error buffer. It then prints that buffer if it is non-empty and reports success
 * or failure with the elapsed milliseconds.
 */
package com.bytedance.remote.zipdiff;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Launcher {
    /**
     * One Gson instance both writes entry infos in generateEntryInfos and reads them back in the
     * two read helpers, so the JSON format stays the same in both directions; Gson instances are
     * reusable and thread-safe.
     */
    private static final Gson GSON = new Gson();

    public static void main(String[] args) {
        MemoryTracker mt = new MemoryTracker();
        // Sampling starts before dispatch so the whole command is covered.
        mt.startTrack();
        try {
            mainInner(args);
        } finally {
            // Stopping in finally means the peak is still reported when the chosen command throws.
            mt.stopTrack();
            // Integer division by 1024 twice truncates: a peak of 157,286,400 bytes prints 150MB,
            // and a peak under 1 MiB prints 0MB.
            System.out.println("本次内存峰值：" + mt.getMaxTotalMemory() + "bytes(" + mt.getMaxTotalMemory() / 1024L / 1024L + "MB)");
        }
    }

    private static void mainInner(String[] args) {
        // Missing arguments show the help text instead of failing on args[0].
        if (args == null || args.length < 1) {
            printHelp();
            return;
        }
        String command = args[0];
        if (command == null || command.isEmpty()) {
            printHelp();
            return;
        }

        // Each command accepts an abbreviation, its full name or a digit; for example "GP",
        // "generatePatch" and "1" all reach generatePatch.
        switch (command) {
            case "GEI":
            case "generateEntryInfos":
            case "0": {
                // args[0] is the command, so the minimum length is one more than the parameter
                // count: two parameters need a length of at least 3. Extra arguments are ignored.
                if (args.length < 3) {
                    System.out.println("generateEntryInfos 参数不足");
                    return;
                }
                generateEntryInfos(args[1], args[2]);
                break;
            }

            case "GP":
            case "generatePatch":
            case "1": {
                if (args.length < 5) {
                    System.out.println("generatePatch 参数不足");
                    return;
                }
                generatePatch(args[1], args[2], args[3], args[4]);
                break;
            }

            case "AP":
            case "applyPatch":
            case "2": {
                if (args.length < 6) {
                    System.out.println("applyPatch 参数不足");
                    return;
                }
                applyPatch(args[1], args[2], args[3], args[4], args[5]);
                break;
            }

            case "GCP":
            case "generateCombinedPatch":
            case "3": {
                if (args.length < 4) {
                    System.out.println("generateCombinedPatch 参数不足");
                    return;
                }
                generateCombinedPatch(args[1], args[2], args[3]);
                break;
            }

            case "ACP":
            case "applyCombinedPatch":
            case "4": {
                if (args.length < 5) {
                    System.out.println("applyCombinedPatch 参数不足");
                    return;
                }
                applyCombinedPatch(args[1], args[2], args[3], args[4]);
                break;
            }

            case "root":
            case "printRootPath": {
                // "./" resolves against the JVM working directory, which is where any relative
                // paths given to the other commands land.
                File file = new File("./");
                System.out.println(file.getAbsolutePath());
                break;
            }

            case "help":
            case "h":
            // Any unrecognised command falls through to default and prints help, just as "help"
            // and "h" do.
            default:
                printHelp();
                break;
        }
    }

    private static void printHelp() {
        // The parameters are listed in the order each command reads them, starting at args[1].
        System.out.println("     * command: 0. generateEntryInfos: 生成指定包的entryInfos;\n" +
            "     *          1. generatePatch: 生成补丁包;\n" +
                "     *          2. applyPatch: 应用补丁包;\n" +
                "     *          3. generateCombinedPatch: 生成合并的补丁包;\n" +
                "     *          4. applyCombinedPatch: 应用合并补丁包;\n" +
                "     *\n" +
                "     * generateEntryInfos(GEI) args: apkFilePath(String): apk的全路径，\n" +
                "     *                               savePath(String): 保存entryInfos的全路径\n" +
                "     *\n" +
                "     * generatePatch(GP) args: oldApkEntryInfosFilePath(String): 存储着设备传递过来的老包entryInfos信息的文件的全路径,\n" +
                "     *                         newApkFilePath(String)：新包全路径,\n" +
                "     *                         patchFileSavePath(String)：补丁存储全路径,\n" +
                "     *                         mergeInfoFileSavePath(String): mergeInfo文件的存储全路径\n" +
                "     *\n" +
                "     * applyPatch(AP) args: oldApkEntryInfosFilePath(String): 旧包的EntryInfos所在的文件路径\n" +
                "     *                      oldApkFilePath(String): 旧包的存储路径\n" +
                "     *                      patchFilePath(String): 补丁包的路径\n" +
                "     *                      mergeInfoFilePath(String): mergeInfo文件的路径\n" +
                "     *                      mergeApkFileSavePath(String): 合成后的文件的存储路径\n" +
                "     *\n" +
                "     * generateCombinedPatch(GCP) args: oldApkEntryInfosFilePath(String): 存储着设备传递过来的老包entryInfos信息的文件的全路径,\n" +
                "     *                                  newApkFilePath(String)：新包全路径,\n" +
                "     *                                  patchFileSavePath(String)：补丁存储全路径\n" +
                "     *\n" +
                "     * applyCombinedPatch(ACP) args: oldApkEntryInfosFilePath(String): 旧包的EntryInfos所在的文件路径\n" +
                "     *                      oldApkFilePath(String): 旧包的存储路径\n" +
                "     *                      patchFilePath(String): 补丁包的路径\n" +
                "     *                      mergeApkFileSavePath(String): 合成后的文件的存储路径");

    }

    /**
     * Only the four inputs are checked for existence; the output path is not checked and is handed
     * to ZipDiff as is.
     */
    private static void applyPatch(String entryInfosFilePath, String oldApkFilePath, String patchFilePath, String mergeInfoFilePath, String mergeApkFileSavePath) {
        if (!FileUtils.isFileExist(oldApkFilePath) ||
                !FileUtils.isFileExist(entryInfosFilePath) ||
                !FileUtils.isFileExist(patchFilePath) ||
                !FileUtils.isFileExist(mergeInfoFilePath)) {
            System.out.println("applyPatch 所需的四个文件不全，请检查后重试");
            return;
        }
        long startTIme = System.currentTimeMillis();

        // The old entry infos come from the JSON map that generateEntryInfos writes.
        Map<String, EntryInfo> oldEntryInfos = readEntryInfosFromFile(entryInfosFilePath);
        // The merge-info file is parsed as a JSON array of PatchEntryInfo, whose fields use
        // single-letter keys.
        List<PatchEntryInfo> patchEntryInfos = readPatchEntryInfosFromFile(mergeInfoFilePath);
        File oldApkFile = new File(oldApkFilePath);
        File patchFile = new File(patchFilePath);
        StringBuilder outErrorDetail = new StringBuilder();
        // The merge-info list and the patch file are paired into a ZipPatch. A null result is the
        // only failure signal checked below.
        ApplyResult result = ZipDiff.applyZipPatchNoException(oldApkFile, oldEntryInfos,
                new ZipPatch(patchEntryInfos, patchFile), mergeApkFileSavePath, outErrorDetail);
        // The error buffer is printed whenever it is non-empty, whether or not a result came back.
        if (outErrorDetail.length() > 0) {
            System.out.println("outErrorDetail: " + outErrorDetail);
        }
        // The elapsed time covers JSON parsing as well as the merge, because the clock started
        // before the files were read.
        long endTime = System.currentTimeMillis() - startTIme;
        if (result == null) {
            System.out.println("生成mergeApk失败");
        } else {
            System.out.println("生成mergeApk成功：" + result);
            System.out.println("生成mergeApk，耗时：" + endTime);
        }
    }

    /**
     * This is the same flow as applyPatch but without a merge-info file: the combined patch file
     * goes straight to ZipDiff.applyCombinedPatch.
     */
    private static void applyCombinedPatch(String entryInfosFilePath, String oldApkFilePath, String patchFilePath, String mergeApkFileSavePath) {
        if (!FileUtils.isFileExist(oldApkFilePath) ||
                !FileUtils.isFileExist(entryInfosFilePath) ||
                !FileUtils.isFileExist(patchFilePath)) {
            System.out.println("applyCombinedPatch 所需的三个文件不全，请检查后重试");
            return;
        }
        long startTIme = System.currentTimeMillis();

        Map<String, EntryInfo> oldEntryInfos = readEntryInfosFromFile(entryInfosFilePath);
        File oldApkFile = new File(oldApkFilePath);
        File patchFile = new File(patchFilePath);
        StringBuilder outErrorDetail = new StringBuilder();
        ApplyResult result = ZipDiff.applyCombinedPatch(oldApkFile, oldEntryInfos,
                patchFile, mergeApkFileSavePath, outErrorDetail);
        if (outErrorDetail.length() > 0) {
            System.out.println("out error detail: " + outErrorDetail);
        }
        long endTime = System.currentTimeMillis() - startTIme;
        if (result == null) {
            System.out.println("生成mergeApk失败");
        } else {
            System.out.println("生成mergeApk成功：" + result);
            System.out.println("生成mergeApk，耗时：" + endTime);
        }
    }

    /**
     * Writes two outputs, the patch at patchFileSavePath and the merge info at
     * mergeInfoFileSavePath. If either input is missing it returns without printing anything.
     */
    private static void generatePatch(String oldApkEntryInfosFilePath, String newApkFilePath, String patchFileSavePath, String mergeInfoFileSavePath) {
        if (!FileUtils.isFileExist(oldApkEntryInfosFilePath) || !FileUtils.isFileExist(newApkFilePath)) {
            return;
        }
        long startGenerateTime = System.currentTimeMillis();

        Map<String, EntryInfo> oldApkEntryInfos = readEntryInfosFromFile(oldApkEntryInfosFilePath);
        StringBuilder outErrorDetail = new StringBuilder();
        ZipPatch zipPatch = ZipDiff.generateZipPatchNoHDiff(new File(newApkFilePath), oldApkEntryInfos,
                patchFileSavePath, mergeInfoFileSavePath, outErrorDetail);
        if (outErrorDetail.length() > 0) {
            System.out.println("generatePatch out error detail: " + outErrorDetail);
        }
        long endTime = System.currentTimeMillis() - startGenerateTime;
        // Success is judged only by a non-null ZipPatch.
        if (zipPatch != null) {
            System.out.println("生成 ZipPatch 成功: patchFileSavePath: " + patchFileSavePath + ", mergeInfoFileSavePath: " + mergeInfoFileSavePath + ", 耗时：" + endTime);
        } else {
            System.out.println("生成 ZipPatch 失败");
        }
    }

    /**
     * Produces one combined patch file, so applyCombinedPatch later needs no separate merge-info
     * file.
     */
    private static void generateCombinedPatch(String oldApkEntryInfosFilePath, String newApkFilePath, String patchFileSavePath) {
        if (!FileUtils.isFileExist(oldApkEntryInfosFilePath) || !FileUtils.isFileExist(newApkFilePath)) {
            System.out.println("generateCombinedPatch失败：oldApkEntryInfosFile 不存在 或者 newApkFile 不存在");
            return;
        }
        long startGenerateTime = System.currentTimeMillis();

        Map<String, EntryInfo> oldApkEntryInfos = readEntryInfosFromFile(oldApkEntryInfosFilePath);
        StringBuilder outErrorDetail = new StringBuilder();
        File file = ZipDiff.generateCombinedPatchNoHDiff(new File(newApkFilePath), oldApkEntryInfos,
                patchFileSavePath, outErrorDetail);
        long endTime = System.currentTimeMillis() - startGenerateTime;
        if (outErrorDetail.length() > 0) {
            System.out.println("generateCombinedPatch out error detail: " + outErrorDetail);
        }
        // A non-null File means success; the message prints the requested save path.
        if (file != null) {
            System.out.println("生成 combinedPatchFile 成功: combinedPatchFile: " + patchFileSavePath + ", 耗时：" + endTime);
        } else {
            System.out.println("生成 combinedPatchFile 失败");
        }
    }

    /**
     * Reports through LogUtils rather than println, so a blank message or tag prints nothing.
     */
    private static void generateEntryInfos(String apkPath, String savePath) {
        if (!FileUtils.isFileExist(apkPath)) {
            LogUtils.log("generateEntryInfos", false, "apkFile不存在");
            return;
        }
        LogUtils.log("开始生成entryInfos: " + apkPath);
        long start = System.currentTimeMillis();
        StringBuilder outErrorDetail = new StringBuilder();
        // A null map means the archive could not be analysed; the reason is in the error buffer.
        Map<String, EntryInfo> entryInfos = ZipFileByteAnalyzeUtils.getEntryInfos(new File(apkPath), outErrorDetail);
        if (outErrorDetail.length() > 0) {
            System.out.println("generateEntryInfos out error detail: " + outErrorDetail);
        }
        if (entryInfos == null) {
            LogUtils.log("generateEntryInfos", false, outErrorDetail.toString());
            return;
        }
        // The buffer length is recorded first so that the write's own errors can be separated out.
        // If analysis left 20 characters and the write appends 15, substring(20) logs only those
        // 15.
        int errorLength = outErrorDetail.length();
        FileUtils.writeStringToFile(GSON.toJson(entryInfos), savePath, outErrorDetail);
        // Growth of the buffer is the only failure signal checked for the write.
        if (outErrorDetail.length() > errorLength) {
            LogUtils.log("generateEntryInfos", false, outErrorDetail.substring(errorLength));
            return;
        }
        long cost = System.currentTimeMillis() - start;
        LogUtils.log("生成entryInfos成功: " + apkPath + "，耗时：" + cost);
    }

    private static Map<String, EntryInfo> readEntryInfosFromFile(String path) {
        String entryInfosString = FileUtils.readStringFromFile(path);
        Map<String, EntryInfo> entryInfoMap;
        try {
            // The anonymous TypeToken subclass keeps the generic type Map<String, EntryInfo>,
            // which erasure would otherwise lose, so Gson builds EntryInfo values.
            entryInfoMap = GSON.fromJson(entryInfosString, new TypeToken<Map<String, EntryInfo>>() {
            }.getType());
        } catch (Throwable e) {
            // Any Throwable during parsing, such as malformed JSON, turns into a null return
            // instead of propagating.
            entryInfoMap = null;
        }
        return entryInfoMap;
    }

    private static List<PatchEntryInfo> readPatchEntryInfosFromFile(String path) {
        String entryInfosString = FileUtils.readStringFromFile(path);
        List<PatchEntryInfo> patchEntryInfos;
        try {
            // Works the same way for a List<PatchEntryInfo>; a parse failure likewise returns
            // null.
            patchEntryInfos = GSON.fromJson(entryInfosString, new TypeToken<List<PatchEntryInfo>>() {
            }.getType());
        } catch (Throwable e) {
            patchEntryInfos = null;
        }
        return patchEntryInfos;
    }
}
