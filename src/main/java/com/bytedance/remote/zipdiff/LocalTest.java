/*
 * Runs a whole round trip on two fixed archives in the working directory. It computes the old
 * archive's entry infos, builds a combined patch from the new archive, then applies that patch to
 * the old archive to produce merge.apk, printing the time each step takes.
 */
package com.bytedance.remote.zipdiff;

import java.io.File;
import java.util.Map;

public class LocalTest {

    public static void main(String[] args) {
        File oldApk = new File("test2.apk");
        File newApk = new File("test3.apk");
        // A single error buffer is shared by all three steps, so the detail printed at the end
        // mixes messages from each of them.
        StringBuilder outErrorDetail = new StringBuilder();

        long startCalcTime = System.currentTimeMillis();
        // The entry infos are computed in memory here, instead of being read from a JSON file as
        // Launcher does.
        Map<String, EntryInfo> oldEntryInfo = ZipFileByteAnalyzeUtils.getEntryInfos(oldApk, outErrorDetail);
        long endCalcTime = System.currentTimeMillis();
        System.out.println("计算old entry infos花费时间: " + (endCalcTime - startCalcTime));

        long startGenerateTime = System.currentTimeMillis();

        File combinePatchFile = ZipDiff.generateCombinedPatchNoHDiff(newApk, oldEntryInfo,
                "./combined.patch", outErrorDetail);
        long endGenerateTime = System.currentTimeMillis();
        System.out.println("生成patch花费时间: " + (endGenerateTime - startGenerateTime));

        long startMergeTime = System.currentTimeMillis();
        // The same in-memory entry info map that generated the patch is used to apply it.
        ApplyResult result = ZipDiff.applyCombinedPatch(oldApk, oldEntryInfo, combinePatchFile,
                "./merge.apk", outErrorDetail);
        long endMergeTime = System.currentTimeMillis();
        System.out.println("合成新包花费时间: " + (endMergeTime - startMergeTime));
        if (outErrorDetail.length() > 0) {
            System.out.println("out error detail: " + outErrorDetail);
        }

        System.out.println("合成结束：" + result);
    }

}
