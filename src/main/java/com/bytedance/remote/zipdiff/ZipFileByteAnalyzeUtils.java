/*
 * Reads a ZIP archive byte by byte and records, for each entry, the MD5 of its compressed data,
 * where that data starts, its compressed size and how many bytes follow it before the next local
 * header. getEntryInfos opens a BinaryFileInputStream, takes compressed sizes from the JDK ZipFile
 * view, and then calls nextEntryInfo until no entry is added. Every call shares the one static
 * digest and the one 8 KB buffer. getCommonEntryInfos then compares two such maps by entry name
 * and MD5.
 */
package com.bytedance.remote.zipdiff;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 用于对Zip压缩文件各个压缩项的二进制进行分析
 */
public class ZipFileByteAnalyzeUtils {

    /**
     * The ZIP local file header signature as raw bytes; the tail scan in nextEntryInfo matches
     * them one byte at a time.
     */
    public final static byte[] LOCAL_FILE_HEADER_SIGNATURE_BYTES = new byte[] {80, 75, 3, 4};

    /**
     * The same four bytes read as a little-endian int, compared with next4BytesInt at the start of
     * each entry.
     */
    public final static int LOCAL_FILE_HEADER_SIGNATURE = 0x04034b50;

    private static final MessageDigest MD5_MESSAGE_DIGEST;

    /**
     * Its length must stay equal to BYTE_BUFFER_SIZE, because the hashing loop reads a full buffer
     * whenever at least that many bytes remain.
     */
    private static final byte[] BYTE_BUFFER = new byte[8 * 1024];

    private static final int BYTE_BUFFER_SIZE = 8 * 1024;

    static {
        try {
            MD5_MESSAGE_DIGEST = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("无法获取MD5 MessageDigest实例");
        }
    }

    /**
     * @param zipFile 待分析的压缩文件
     * @param errLog 分析中发生的异常
     * @return 压缩文件内每个压缩项的二进制信息
     */
    public static Map<String, EntryInfo> getEntryInfos(File zipFile, StringBuilder errLog) {


        LogUtils.log("开始获取entryInfos: " + zipFile);



        BinaryFileInputStream binaryFileInputStream = BinaryFileInputStream.newInstance(zipFile, errLog);
        if (binaryFileInputStream == null) {

            LogUtils.log("getEntryInfos", false, "binaryFileInputStream == null");
            LogUtils.appendErrorDetail(errLog, "binaryFileInputStream == null");
            return null;
        }
        //CompressedSizeInfos用于获取压缩块信息
        Map<String, Long> compressedSizeInfos = gatherEntryCompressedSizeFromZipFile(zipFile, errLog);
        // A null map means the JDK could not open or list the archive; the stream is closed here
        // because this return skips the close at the end.
        if (compressedSizeInfos == null) {

            LogUtils.log("getEntryInfos", false, "compressedSizeInfos == null");
            LogUtils.appendErrorDetail(errLog, "compressedSizeInfos == null");
            binaryFileInputStream.closeNoException();
            return null;
        }

        Map<String, EntryInfo> entryInfos = new HashMap<>();
        // Each pass parses one entry, and the loop ends when a pass adds nothing: at end of
        // stream, or when a repeated name only replaces an earlier value. For three entries the
        // size goes 0→1, 1→2, 2→3, and then 3→3 stops the loop.
        long preSize;
        do {
            preSize = entryInfos.size();

            try {
                nextEntryInfo(binaryFileInputStream, compressedSizeInfos, entryInfos, errLog);
            } catch (IOException e) {
                LogUtils.log("getEntryInfos", false, e.toString());
                LogUtils.appendErrorDetail(errLog, e.toString());
                binaryFileInputStream.closeNoException();
                return null;
            }
        } while (entryInfos.size() > preSize);

        binaryFileInputStream.closeNoException();
        LogUtils.log("获取" + zipFile + " entryInfos成功");

        return entryInfos;
    }

    @SuppressWarnings("ConstantConditions")
    public static Map<String, EntryInfo> getCommonEntryInfos(final Map<String, EntryInfo> patchedZipFileByteInfo, final Map<String, EntryInfo> baseZipFileByteInfo) {
        Map<String, EntryInfo> result = null;
        if(patchedZipFileByteInfo != null && !patchedZipFileByteInfo.isEmpty()) {
            Map<String, EntryInfo> commonEntryInfos = new HashMap<>();
            for (Map.Entry<String, EntryInfo> patchedEntryEntry : patchedZipFileByteInfo.entrySet()) {
                String entryName = patchedEntryEntry.getKey();
                EntryInfo patchedEntryInfo = patchedEntryEntry.getValue();
                EntryInfo baseEntryInfo = baseZipFileByteInfo.get(entryName);
                if (patchedEntryInfo.fileSegmentMD5 == null || baseEntryInfo == null
                        || !patchedEntryInfo.fileSegmentMD5.equals(baseEntryInfo.fileSegmentMD5)) {
                    System.out.println("different entry: " + entryName);
                    continue;
                }
                commonEntryInfos.put(entryName, patchedEntryInfo);
            }
            if(!commonEntryInfos.isEmpty()) {
                result = commonEntryInfos;
            }
        }
        return result;
    }

    /**
     * 借用jdk的ZipFile获取各entry的压缩尺寸
     *
     * @return entry name到压缩尺寸的映射，失败时返回null
     */
    public static Map<String, Long> gatherEntryCompressedSizeFromZipFile(File zipFile, StringBuilder errLog) {

        // Returns null for a missing path, a directory or an archive the JDK cannot open;
        // otherwise every entry name maps to ZipEntry.getCompressedSize.
        if(zipFile == null  || !zipFile.exists() || !zipFile.isFile()) {
            LogUtils.appendErrorDetail(errLog, "gatherEntryCompressedSizeFromZipFile: file == null || !file.exists() || !file.isFile()");
            return null;
        }
        ZipFile zipFileJdkBased = null;
        try {
            zipFileJdkBased = new ZipFile(zipFile);
        } catch (IOException e) {
            LogUtils.appendErrorDetail(errLog, e.toString());
            return null;
        }
        Map<String, Long> compressedSizeInfos = new HashMap<>();
        Enumeration<? extends ZipEntry> entries = zipFileJdkBased.entries();
        if(entries == null) {
            LogUtils.appendErrorDetail(errLog, "gatherEntryCompressedSizeFromZipFile: entries == null");
            closeZipFileQuietly(zipFileJdkBased);
            return null;
        }
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            compressedSizeInfos.put(entry.getName(), entry.getCompressedSize());
        }
        closeZipFileQuietly(zipFileJdkBased);
        return compressedSizeInfos;

    }

    private static void closeZipFileQuietly(ZipFile zipFile) {
        try {
            zipFile.close();
        } catch (IOException ignored) {
        }
    }
    /**
     * 获取下一个EntryInfo，同时，entryInfos中会新增一项以entryName为key的entryInfo
     *
     * @return 下一个entry name，若已到达文件末尾，则返回null
     */
    private static String nextEntryInfo(final BinaryFileInputStream inputStream, Map<String, Long> compressedSizeInfos, Map<String, EntryInfo> entryInfos,
                                        StringBuilder errLog) throws IOException {
        // Expects the stream to be at a local header or at end of stream. A -1 signature means end
        // and returns null without touching the map; any other mismatch throws and aborts
        // getEntryInfos.
        if (inputStream == null) {
            throw new IOException("nextEntryInfo方法inputStream参数不合法，inputStream 不应为null");
        }
        int headerSignature = inputStream.next4BytesInt();
        int nextByte = -1;
        String entryName = null;
        if (headerSignature != LOCAL_FILE_HEADER_SIGNATURE) {
            if (headerSignature == -1) {
                return null;
            }
            throw new IOException("不符预期的文件头");
        }
        //得到压缩项的entry name，同时跳过匹配ZipDiff必须也必然要跳过的部分
        inputStream.skip(22);
        // The preceding skip of 22 passes version, flags, method, time, date, CRC and both size
        // fields, so these two reads give the name and extra-field lengths. For example, 11 and 0
        // put the data right after an 11-byte name.
        int nameLength = inputStream.next2BytesInt();
        int extraLength = inputStream.next2BytesInt();
        entryName = inputStream.nextNBytesString(nameLength);
        inputStream.skip(extraLength);
        long start = inputStream.getCurOffset();

        //按照压缩块尺寸正常计算出压缩项的MD5
        long compressedSize = entryName == null ? 0 : compressedSizeInfos.get(entryName);
        // The local-header name must be a key in compressedSizeInfos, since the Long is unboxed.
        // The digest is reset because it carries state from the previous entry.
        MD5_MESSAGE_DIGEST.reset();
        long remaining = compressedSize;
        int maxBlockSize = BYTE_BUFFER_SIZE;
        int blockSize;
        // Hashes in chunks of at most 8 KB: 20000 bytes go as 8192, 8192 and then a bounded read
        // of 3616. Only the count actually returned is hashed, so a short read just loops again.
        while (remaining > 0) {

            if (remaining >= maxBlockSize) {
                blockSize = inputStream.read(BYTE_BUFFER);
            } else {
                blockSize = inputStream.read(BYTE_BUFFER, 0, (int)remaining);

            }
            MD5_MESSAGE_DIGEST.update(BYTE_BUFFER, 0, blockSize);
            remaining -= blockSize;
        }
        byte[] md5Digested = MD5_MESSAGE_DIGEST.digest();

        //用压缩项末端不可能以头文件开始的字节来判断压缩项尺寸，以此来处理最后一个压缩项
        long invalidTailByteSize = 0;
        // Scans from the end of the data to the next signature or end of stream and counts the
        // bytes passed; for the last entry this runs to end of file. mark(16) lets a full match be
        // undone, so the next call starts on the signature.
        while (true) {

            inputStream.mark(16);
            nextByte = inputStream.read();
            // A partial match counts the bytes already read: 80, 75, 9 adds 3 and the scan resumes
            // after the 9, while 80 followed by end of stream adds 1.
            if (nextByte == LOCAL_FILE_HEADER_SIGNATURE_BYTES[0]) {
                nextByte = inputStream.read();
                if (nextByte != LOCAL_FILE_HEADER_SIGNATURE_BYTES[1]) {
                    if (nextByte == -1) {
                        invalidTailByteSize += 1;
                        break;
                    } else {
                        invalidTailByteSize += 2;
                        continue;
                    }
                }
                nextByte = inputStream.read();
                if (nextByte != LOCAL_FILE_HEADER_SIGNATURE_BYTES[2]) {
                    if (nextByte == -1) {
                        invalidTailByteSize += 2;
                        break;
                    } else {
                        invalidTailByteSize += 3;
                        continue;
                    }
                }

                nextByte = inputStream.read();
                if (nextByte != LOCAL_FILE_HEADER_SIGNATURE_BYTES[3]) {
                    if (nextByte == -1) {
                        invalidTailByteSize += 3;
                        break;
                    } else {
                        invalidTailByteSize += 4;
                        continue;
                    }
                } else {
                    // A complete 80, 75, 3, 4 adds nothing and rewinds to its first byte.
                    inputStream.reset();
                    break;
                }

            } else {
                // At end of stream the count stays as it is, and the next call then sees a -1
                // signature.
                if (nextByte == -1) {
                    break;
                } else {
                    invalidTailByteSize++;
                }

            }
        }

        entryInfos.put(entryName,
                new EntryInfo(MD5Utils.toHexString(md5Digested), start, compressedSize, invalidTailByteSize));

        return entryName;
    }
}
