/*
 * Builds and applies a zip-level patch between two APKs by copying whole entries rather than
 * computing byte differences. Generation walks the local entries of one APK in file order, copies
 * each header and trailing record, and copies an entry's data only when its MD5 differs from the
 * matching entry in a supplied map; otherwise it marks the data as taken from the old APK. Each
 * entry yields a PatchEntryInfo in a shared list, and the bytes after the last local entry are
 * copied verbatim. The list is stored as JSON, either in its own file or ahead of the patch data
 * in a combined file. Applying reads the patch strictly forward in list order, interleaves header
 * bytes, old-APK segments or new data, and trailing bytes into the merged APK while feeding one
 * MD5 digest, and then appends the remaining tail.
 */
package com.bytedance.remote.zipdiff;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZipDiff {
    /**
     * Return codes of fillPatchFileNoHDiff; the generation loop keeps calling it while the result
     * is not NOTHING.
     */
    private static final class FillResult {
        private static final int PATCH_ENTRY = 0;
        private static final int PATCH_END_DATA = 1;
        private static final int NOTHING = -1;
    }

    /**
     * Stored per entry in the merge info and switched on while applying: FULL_OLD takes the entry
     * data from the old APK, FULL_NEW takes it from the patch, and PATCH adds no data bytes;
     * generation in this class only emits FULL_OLD and FULL_NEW.
     */
    private static final class ApplyType {
        private static final int FULL_OLD = 0;
        private static final int PATCH = 1;
        private static final int FULL_NEW = 2;
    }

    /**
     * Generates the patch and the merge info into two temporary files beside the target, then
     * concatenates them behind a length prefix so takeCombinedPatchApart can split them again. The
     * APK and map given here are passed on as the walked file and the comparison map. Returns null
     * on any failure.
     */
    @Nullable
    public static File generateCombinedPatchNoHDiff(
            File oldApkFile,
            Map<String, EntryInfo> oldApkEntryInfos,
            String patchFileSavePath,
            @Nullable StringBuilder errorDetail
    ) {
        if (patchFileSavePath == null) {
            String errorMsg = "generateCombinedPatchNoHDiff: patchFileSavePath == null";
            System.out.println(errorMsg);
            LogUtils.appendErrorDetail(errorDetail, errorMsg);
            return null;
        }

        File combinedPatchSaveFile = FileUtils.newEmptyFile(patchFileSavePath, errorDetail);
        if (combinedPatchSaveFile == null) {
            String errorMsg = "create empty combinedPatchSaveFile failed!";
            System.out.println(errorMsg);
            LogUtils.appendErrorDetail(errorDetail, errorMsg);
            return null;
        }
        File tmpParentDir = combinedPatchSaveFile.getParentFile();
        // Temporary names derive from the target, e.g. target p.bin gives p.bin.tmp and
        // p.bin.mergeinfo.tmp in the same directory.
        String tmpPatchFilePath = new File(tmpParentDir, combinedPatchSaveFile.getName() + ".tmp").getAbsolutePath();
        String tmpMergeInfoFilePath = new File(tmpParentDir, combinedPatchSaveFile.getName() + ".mergeinfo.tmp").getAbsolutePath();
        ZipPatch zipPatch = generateZipPatchNoHDiff(
                oldApkFile,
                oldApkEntryInfos,
                tmpPatchFilePath,
                tmpMergeInfoFilePath,
                errorDetail
        );

        if (zipPatch == null) {
            System.out.println("generateCombinedPatchNoHDiff failed: generateZipPatchNoHDiff failed");
            return null;
        }

        File patchFile = zipPatch.patchFile;
        File mergeInfoFile = new File(tmpMergeInfoFilePath);
        InputStream patchIs = null;
        InputStream mergeInfoIs = null;
        BinaryFileOutputStream combinedOs = null;
        try {
            patchIs = new FileInputStream(patchFile);
            mergeInfoIs = new FileInputStream(mergeInfoFile);
            if (!patchFile.isFile() || !mergeInfoFile.isFile()) {
                System.out.println("patchFile is not File or mergeInfoFile is not File");
                return null;
            }
            long mergeInfoFileLength = mergeInfoFile.length();
            // An empty merge info is refused, matching the reader, which treats an empty JSON
            // string as failure.
            if (mergeInfoFileLength <= 0L) {
                System.out.println("mergeInfoFileLength <= 0");
                return null;
            }

            combinedOs = BinaryFileOutputStream.newInstance(combinedPatchSaveFile, errorDetail);
            if (combinedOs == null) {
                System.out.println("create combinedOS failed!");
                return null;
            }
            // layout: 8-byte merge info length, merge info, patch data
            combinedOs.writeNBytesLong(mergeInfoFileLength, 8);
            // Merge info must come right after the prefix and the patch bytes after it, matching
            // the read order in takeCombinedPatchApart; e.g. a 1,200-byte JSON puts patch data at
            // offset 8 + 1200 = 1208.
            FileUtils.writeToEnd(mergeInfoIs, combinedOs);
            FileUtils.writeToEnd(patchIs, combinedOs);
            return combinedPatchSaveFile;
        } catch (Throwable t) {
            System.out.println("create combined patch file failed!");
            return null;
        } finally {
            try {
                patchIs.close();
            } catch (Throwable t) {
                //ignore
            }
            try {
                mergeInfoIs.close();
            } catch (Throwable t) {
                //ignore
            }
            if (combinedOs != null) {
                try {
                    combinedOs.flush();
                    combinedOs.closeNoException();
                } catch (Throwable t) {
                    //ignore
                }

            }
            // The temporary inputs are removed whether or not the combined file was written.
            try {
                patchFile.delete();
                mergeInfoFile.delete();
            } catch (Throwable t) {
                //ignore
            }
        }
    }

    /**
     * Walks newApkFile record by record, writing the patch and, only when mergeInfoSaveFilePath is
     * non-null, the merge info as JSON. The returned ZipPatch shares its list with the fill loop,
     * so it holds every entry appended during the walk.
     */
    @Nullable
    public static ZipPatch generateZipPatchNoHDiff(
            File newApkFile,
            Map<String, EntryInfo> newApkEntryInfos,
            String patchSaveFilePath,
            String mergeInfoSaveFilePath,
            @Nullable StringBuilder errorDetail
    ) {
        System.out.println("开始生成Apk补丁包: newApkFile: "
                + newApkFile
                + "\n"
                + "\toldApkEntryInfos, hashcode: " + (newApkEntryInfos == null ? null : newApkEntryInfos.hashCode()) + "\n"
                + "\tpatchFileSavePath: " + patchSaveFilePath + "\n"
                + "\tmergeInfoSavePath: " + mergeInfoSaveFilePath
        );
        if (newApkEntryInfos == null || newApkFile == null || !newApkFile.exists() || !newApkFile.isFile()) {
            System.out.println("oldApkEntryInfos == null 或者 newApkFile不存在");
            LogUtils.appendErrorDetail(errorDetail, "oldApkEntryInfos == null 或者 newApkFile不存在");
            return null;
        }

        File patchSaveFile = FileUtils.newEmptyFile(patchSaveFilePath, errorDetail);
        File mergeInfoSaveFile = FileUtils.newEmptyFile(mergeInfoSaveFilePath, errorDetail);
        // A missing merge info file counts as an error only when a path was given for it.
        if (patchSaveFile == null || (mergeInfoSaveFilePath != null && mergeInfoSaveFile == null)) {
            System.out.println("patchSaveFile == null || mergeInfoSaveFile == null");
            LogUtils.appendErrorDetail(errorDetail, "patchSaveFile == null || mergeInfoSaveFile == null");
            return null;
        }
        ArrayList<PatchEntryInfo> mergeInfo = new ArrayList<>();
        ZipPatch zipPatch = new ZipPatch(mergeInfo, patchSaveFile);
        BinaryFileInputStream newApkBinaryInputStream = BinaryFileInputStream.newInstance(newApkFile, errorDetail);
        BinaryFileOutputStream patchFileOutputStream = BinaryFileOutputStream.newInstance(patchSaveFile, errorDetail);
        // Entry infos are parsed from the same file that is walked; fill calls take data length
        // and end record length from them, while the caller's map serves only as the MD5
        // comparison side.
        Map<String, EntryInfo> oldEntryInfos = ZipFileByteAnalyzeUtils.getEntryInfos(newApkFile, errorDetail);
        if (newApkBinaryInputStream == null || patchFileOutputStream == null || oldEntryInfos == null) {
            System.out.println("创建newApkBinaryInputStream或者patchFileOutputStream失败或者newApkEntryInfos == null");
            if (newApkBinaryInputStream != null) {
                newApkBinaryInputStream.closeNoException();
            }
            if (patchFileOutputStream != null) {
                patchFileOutputStream.closeNoException();
            }
            return null;
        }

        // Argument order: the caller's map goes into the oldEntryInfos slot of
        // fillPatchFileNoHDiff and the map parsed from the walked file into its newApkEntryInfos
        // slot.
        try {
            // keep filling until the input is exhausted
            while (fillPatchFileNoHDiff(
                    newApkBinaryInputStream,
                    patchFileOutputStream,
                    newApkEntryInfos,
                    oldEntryInfos,
                    mergeInfo
            ) != FillResult.NOTHING) {
            }
            patchFileOutputStream.flush();
            patchFileOutputStream.closeNoException();
        } catch (Throwable t) {
            String errorMsg = "generateZipPatch failed" + t;
            System.out.println(errorMsg);
            patchFileOutputStream.closeNoException();
            return null;
        } finally {
            // The input is closed in finally; the output is closed separately on success and in
            // the catch.
            newApkBinaryInputStream.closeNoException();
        }

        if (mergeInfoSaveFile != null) {
            System.out.println("开始写入" + mergeInfoSaveFilePath);
            StringBuilder writeError = new StringBuilder();
            // FileUtils reports write failure through writeError rather than a return value, so a
            // non-empty builder is treated as failure and the patch is abandoned.
            FileUtils.writeStringToFile(new Gson().toJson(mergeInfo), mergeInfoSaveFilePath, writeError);
            if (writeError.length() > 0) {
                LogUtils.appendErrorDetail(errorDetail, writeError.toString());
                return null;
            }
            System.out.println("写入完成");
        }

        return zipPatch;
    }

    /**
     * Splits the combined patch, applies it to oldApkFile and then deletes the extracted temporary
     * patch whether applying returned a result, returned null or threw; the combined file itself
     * is left in place.
     */
    @Nullable
    public static ApplyResult applyCombinedPatch(
            File oldApkFile,
            Map<String, EntryInfo> oldApkEntryInfos,
            File combinedPatchFile,
            String mergeApkSavePath,
            @Nullable StringBuilder errorDetail
    ) {
        ZipPatch zipPatch = takeCombinedPatchApart(combinedPatchFile, errorDetail);
        if (zipPatch == null) {
            String error = "applyCombinedPatch failed: take combined patch apart failed!";
            System.out.println(error);
            LogUtils.appendErrorDetail(errorDetail, "takeCombinedPatchApart failed: combinedPatchFile is null");
            return null;
        }
        try {
            return applyZipPatchNoException(oldApkFile, oldApkEntryInfos, zipPatch, mergeApkSavePath, errorDetail);
        } finally {
            File patchFile = zipPatch.patchFile;
            if (patchFile != null && FileUtils.isFileExist(patchFile.getAbsolutePath())) {
                patchFile.delete();
            }
        }
    }

    /**
     * Reverses generateCombinedPatchNoHDiff: reads the 8-byte length, then that many bytes of JSON
     * merge info, then copies every remaining byte into a .tmp file beside the combined file. The
     * caller owns the returned patch file and must delete it.
     */
    @Nullable
    public static ZipPatch takeCombinedPatchApart(@NonNull File combinedPatchFile, @Nullable StringBuilder errorDetail) {
        if (combinedPatchFile == null || !combinedPatchFile.isFile()) {
            String error = "takeCombinedPatchApart failed: combinedPatchFile is null";
            System.out.println(error);
            LogUtils.appendErrorDetail(errorDetail, "takeCombinedPatchApart failed: combinedPatchFile is null");
            return null;
        }
        BinaryFileInputStream combinedPatchIs = BinaryFileInputStream.newInstance(combinedPatchFile, errorDetail);
        if (combinedPatchIs == null) {
            String error = "创建combinedPatchIS失败";
            System.out.println(error);
            LogUtils.appendErrorDetail(errorDetail, error);
            return null;
        }
        File patchFile = FileUtils.newEmptyFile(
                new File(
                        combinedPatchFile.getParent(),
                        combinedPatchFile.getName() + ".tmp"
                ).getAbsolutePath(),
                errorDetail
        );
        if (patchFile == null) {
            String errorMsg = "create empty patch file failed!";
            System.out.println(errorMsg);
            LogUtils.appendErrorDetail(errorDetail, errorMsg);
            combinedPatchIs.closeNoException();
            return null;
        }

        OutputStream patchOs = null;
        try {
            // After the prefix, the string read covers exactly the merge info, so the later copy
            // starts at the first patch byte.
            long mergeInfoLength = combinedPatchIs.nextNBytesLong(8);
            String mergeInfoStr = FileUtils.readStringFromInputStreamNoAutoClose(combinedPatchIs, mergeInfoLength, errorDetail);
            if (TextUtils.isEmpty(mergeInfoStr)) {
                String errorMsg = "mergeInfoStr is empty";
                System.out.println(errorMsg);
                LogUtils.appendErrorDetail(errorDetail, errorMsg);
                return null;
            }
            // The anonymous TypeToken keeps the element type, so Gson builds PatchEntryInfo
            // objects rather than generic maps.
            List<PatchEntryInfo> mergeInfos = new Gson().fromJson(mergeInfoStr, new TypeToken<List<PatchEntryInfo>>() {
            }.getType());
            if (mergeInfos == null) {
                String errorMsg = "mergeInfos is null";
                System.out.println(errorMsg);
                LogUtils.appendErrorDetail(errorDetail, errorMsg);
                return null;
            }
            patchOs = new FileOutputStream(patchFile);
            FileUtils.writeToEnd(combinedPatchIs, patchOs);
            return new ZipPatch(mergeInfos, patchFile);
        } catch (Throwable t) {
            String errorMsg = "apply patch failed: " + t;
            System.out.println(errorMsg);
            LogUtils.appendErrorDetail(errorDetail, errorMsg);
            return null;
        } finally {
            combinedPatchIs.closeNoException();
            if (patchOs != null) {
                try {
                    patchOs.flush();
                } catch (Throwable t) {
                }
                try {
                    patchOs.close();
                } catch (Throwable t) {

                }
            }
        }
    }

    /**
     * Turns any exception from applyZipPatch, including IOException from reads and writes, into a
     * null result with the exception text appended to errorDetail.
     */
    @Nullable
    public static ApplyResult applyZipPatchNoException(
            File oldApkFile,
            Map<String, EntryInfo> oldApkEntryInfos,
            ZipPatch zipPatch,
            String mergeApkSavePath,
            @Nullable StringBuilder errorDetail
    ) {
        try {
            return applyZipPatch(oldApkFile, oldApkEntryInfos, zipPatch, mergeApkSavePath, errorDetail);
        } catch (Throwable t) {
            LogUtils.appendErrorDetail(errorDetail, "applyZipPatchNoException.exception: " + t);
            return null;
        }
    }

    /**
     * Rebuilds the APK in one forward pass over the patch: for each merge entry in list order it
     * copies headerLength patch bytes, then the data, then endRecordLength patch bytes, and
     * finally everything left in the patch. The patch is never seeked, so list order and lengths
     * must match the order in which bytes were written at generation; a mismatch shifts every
     * later copy. Returns the merged file and the hex MD5 built up from the copies.
     */
    @Nullable
    public static ApplyResult applyZipPatch(
            File oldApkFile,
            Map<String, EntryInfo> oldApkEntryInfos,
            ZipPatch zipPatch,
            String mergeApkSavePath,
            @Nullable StringBuilder errorDetail
    ) throws IOException {
        if (oldApkEntryInfos == null || oldApkFile == null || !oldApkFile.exists() || !oldApkFile.isFile()) {
            String error = "applyZipPatch: oldApkEntryInfos == null || oldApkFile == null || !oldApkFile.exists() || !oldApkFile.isFile()";
            LogUtils.appendErrorDetail(errorDetail, error);
            return null;
        }
        List<PatchEntryInfo> mergeInfo = zipPatch.mergeInfo;
        File patchFile = zipPatch.patchFile;
        // An empty merge info is rejected, so a patch with no local entries can't be applied.
        if (mergeInfo == null || mergeInfo.isEmpty() || patchFile == null || !patchFile.exists() || !patchFile.isFile()) {
            String error = "mergeInfo == null || mergeInfo.isEmpty() || patchFile == null || !patchFile.exists() || !patchFile.isFile()";
            LogUtils.appendErrorDetail(errorDetail, error);
            return null;
        }
        File mergeApk = FileUtils.newEmptyFile(mergeApkSavePath, errorDetail);
        if (mergeApk == null) {
            String error = "创建merge.apk 失败";
            System.out.println(error);
            LogUtils.appendErrorDetail(errorDetail, error);
            return null;
        }

        MessageDigest messageDigest;
        try {
            // One digest instance is fed by every copy in output order.
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            String errorInfo = "MD5 MessageDigest obtain failed!";
            System.out.println(errorInfo);
            LogUtils.appendErrorDetail(errorDetail, errorInfo);
            return null;
        }

        // Opened before the try so the finally can close it even when opening the patch fails.
        RandomAccessFile oldApk = new RandomAccessFile(oldApkFile, "r");
        RandomAccessFile patch = null;
        BinaryFileOutputStream mergeApkBinaryFileOutputStream = null;
        try {
        patch = new RandomAccessFile(patchFile, "r");

        mergeApkBinaryFileOutputStream = BinaryFileOutputStream.newInstance(mergeApk, errorDetail);
        if (mergeApkBinaryFileOutputStream == null) {
            LogUtils.appendErrorDetail(errorDetail, "mergeApkBinaryFileOutputStream == null");
            return null;
        }

        for (PatchEntryInfo infoInPatch : mergeInfo) {
            String entryName = infoInPatch.patchSegmentName;
            // Header bytes always come from the patch, even for unchanged entries; e.g. name
            // classes.dex (11 bytes) plus a 28-byte extra field gives 4 + 22 + 2 + 2 + 11 + 28 =
            // 69 bytes.
            FileUtils.writeToWithDigest(patch, mergeApkBinaryFileOutputStream, infoInPatch.headerLength, messageDigest, errorDetail);
            switch (infoInPatch.applyType) {
                case ApplyType.FULL_OLD: {
                    // Unchanged data is looked up by name in the old APK's entry map; a name
                    // absent there ends the merge with null.
                    EntryInfo oldEntryInfo = oldApkEntryInfos.get(entryName);
                    if (oldEntryInfo == null) {
                        String error = "oldEntryInfo == null";
                        System.out.println(error);
                        LogUtils.appendErrorDetail(errorDetail, "oldEntryInfo == null, entryName: " + entryName);
                        return null;
                    }
                    long fileSegmentStartIndex = oldEntryInfo.fileSegmentStartIndex;
                    long fileSegmentLength = oldEntryInfo.fileSegmentLength;

                    // Only the old APK is seeked, to each entry's own start index; the patch
                    // position stays sequential.
                    oldApk.seek(fileSegmentStartIndex);
                    FileUtils.writeToWithDigest(oldApk, mergeApkBinaryFileOutputStream, fileSegmentLength, messageDigest, errorDetail);
                    break;
                }
                case ApplyType.PATCH: {
                    // PATCH contributes no data bytes here; only its header and end record are
                    // copied.
                    break;
                }
                case ApplyType.FULL_NEW: {
                    // New data sits in the patch right after the header, so patchSegmentLength
                    // bytes are read from the current position.
                    FileUtils.writeToWithDigest(patch, mergeApkBinaryFileOutputStream, infoInPatch.patchSegmentLength, messageDigest, errorDetail);
                    break;
                }
            }
            // The trailing record follows the data in the patch for every apply type.
            FileUtils.writeToWithDigest(patch, mergeApkBinaryFileOutputStream, infoInPatch.endRecordLength, messageDigest, errorDetail);
        }
        // Copies what followed the last local entry in the source APK, which in a zip file is
        // normally the central directory.
        FileUtils.writeToEndWithDigest(patch, mergeApkBinaryFileOutputStream, messageDigest);

        mergeApkBinaryFileOutputStream.flush();
        } finally {
        oldApk.close();
        if (patch != null) {
            patch.close();
        }

        if (mergeApkBinaryFileOutputStream != null) {
            mergeApkBinaryFileOutputStream.closeNoException();
        }
        }

        // digest() completes and resets the instance, so it is read once, after all copies.
        String md5 = MD5Utils.toHexString(messageDigest.digest());
        return new ApplyResult(mergeApk, md5);
    }

    /**
     * Copies one record of the input into the patch and reports what it did. For a local file
     * header it copies the fixed fields, name and extra field, copies or skips the data depending
     * on an MD5 match, copies the end record and appends one PatchEntryInfo. Any other signature
     * copies the rest of the input and returns PATCH_END_DATA; the caller then calls again and
     * stops once the read yields -1.
     */
    private static int fillPatchFileNoHDiff(
            BinaryFileInputStream newApkBinaryInputStream,
            BinaryFileOutputStream patchFileOutputStream,
            Map<String, EntryInfo> oldEntryInfos,
            Map<String, EntryInfo> newApkEntryInfos,
            List<PatchEntryInfo> mergeInfo
    ) throws IOException {
        // The starting offset lets headerLength be measured from the bytes actually written
        // instead of being recomputed from field values.
        long originIndex = patchFileOutputStream.getCurOffset();

        int fileRecordSignature = newApkBinaryInputStream.next4BytesInt();
        // A -1 from the 4-byte read is taken as end of input.
        if (fileRecordSignature == -1) {
            return FillResult.NOTHING;
        }


        // The signature is written before branching, so it is either the first header byte group
        // of an entry or the first bytes of the copied tail.
        patchFileOutputStream.write4BytesInt(fileRecordSignature);
        // 0x04034b50: zip local file header signature
        if (fileRecordSignature != 67324752) {
            //处理Extra Data
            FileUtils.writeToEnd(newApkBinaryInputStream, patchFileOutputStream);
            return FillResult.PATCH_END_DATA;
        }

        // The 22 bytes after the signature are the fixed local-header fields (version, flags,
        // method, time, date, CRC-32, compressed and uncompressed sizes), copied unchanged.
        patchFileOutputStream.write((newApkBinaryInputStream.nextNBytesArray(22)));
        int nameLength = newApkBinaryInputStream.next2BytesInt();
        patchFileOutputStream.write2BytesInt(nameLength);
        int extraFieldLength = newApkBinaryInputStream.next2BytesInt();
        patchFileOutputStream.write2BytesInt(extraFieldLength);
        String entryName = newApkBinaryInputStream.nextNBytesString(nameLength);
        // An empty name writes no bytes, which the offset-based headerLength already accounts for.
        if (entryName != null && !entryName.isEmpty()) {
            patchFileOutputStream.writeString(entryName);
        }
        FileUtils.writeTo(newApkBinaryInputStream, patchFileOutputStream, extraFieldLength);
        //---------------到此为止是各种头(头+文件名+extra字段)-----------------

        EntryInfo newEntryInfo = newApkEntryInfos.get(entryName);
        // newEntryInfo comes from the map parsed from the walked file and supplies the lengths;
        // oldEntryInfo comes from the caller's map and only supplies the MD5 to compare.
        EntryInfo oldEntryInfo = oldEntryInfos.get(entryName);

        // Example: name classes.dex (11 bytes) with no extra field gives 30 + 11 = 41.
        long headerLength = patchFileOutputStream.getCurOffset() - originIndex;
        long applySegmentLength = newEntryInfo.fileSegmentLength;
        int applyType;

        // A missing entry in the caller's map, a missing MD5 there or a differing MD5 all lead to
        // copying the data.
        if (oldEntryInfo == null
                || oldEntryInfo.fileSegmentMD5 == null
                || !oldEntryInfo.fileSegmentMD5.equals(newEntryInfo.fileSegmentMD5)) {
            // 新文件，或者新旧md5 不一致，直接写入
            applyType = ApplyType.FULL_NEW;
            FileUtils.writeTo(newApkBinaryInputStream, patchFileOutputStream, applySegmentLength);
        } else {
            //相同，则跳过
            newApkBinaryInputStream.skip(applySegmentLength);
            // Skipping keeps the input aligned so the end record is read from the right place, and
            // the length is recorded as 0 because no data bytes went into the patch.
            applyType = ApplyType.FULL_OLD;
            applySegmentLength = 0L;
        }

        long endRecordLength = newEntryInfo.fileSegmentEndRecordLength;
        // The end record length from the parsed entry info is copied for both types, and
        // applyZipPatch copies the same count back.
        FileUtils.writeTo(newApkBinaryInputStream, patchFileOutputStream, endRecordLength);
        mergeInfo.add(new PatchEntryInfo(
                        applyType,
                        headerLength,
                        applySegmentLength,
                        endRecordLength,
                        entryName
                )
        );
        return FillResult.PATCH_ENTRY;
    }
}
