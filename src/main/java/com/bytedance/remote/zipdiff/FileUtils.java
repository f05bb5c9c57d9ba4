/*
 * Static file helpers: existence checks, reading and writing whole files as UTF-8 text, and
 * replacing a path with an empty file. The copy methods move a fixed number of bytes, or
 * everything to end of input, from a RandomAccessFile or InputStream into an OutputStream. They
 * can feed each copied chunk to a MessageDigest, so a checksum is built in the same pass as the
 * copy. Depending on the method, failures surface either as null with a reason in errorDetail or
 * as IOException. All copy methods share one static buffer.
 */
package com.bytedance.remote.zipdiff;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FileUtils {
    private static final int BYTE_BUFFER_SIZE = 8 * 1024;
    /**
     * Shared by every copy method but not by the string readers, so copies must not run on two
     * threads at once or their chunks mix.
     */
    private static final byte[] BYTE_BUFFER = new byte[BYTE_BUFFER_SIZE];

    public static boolean isFileExist(String path) {
        // True only for an existing regular file; null, empty paths and directories give false.
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        return true;
    }

    public static String readStringFromFile(String path) {
        // Returns null for a missing file and for any IOException while reading; the whole file is
        // decoded as UTF-8.
        if (!isFileExist(path)) {
            return null;
        }
        File srcFile = new File(path);
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(srcFile), StandardCharsets.UTF_8);
            char[] charArray = new char[BYTE_BUFFER_SIZE];
            int len;
            StringBuilder sb = new StringBuilder();
            // read returns -1 at end of file, which ends the loop.
            while ((len = reader.read(charArray)) > 0) {
                sb.append(charArray, 0, len);
            }
            return sb.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignore) {
                }
            }
        }
        // Reached only after an IOException; the finally block has already closed the reader.
        return null;
    }

    /**
     * 从stream里读取一定长度的数据(但不关闭stream)
     *
     * @param inputStream 输入的流
     * @param readLen     读取的字节数
     * @return String 读取的数据，null表示失败
     */
    public static String readStringFromInputStreamNoAutoClose(InputStream inputStream, long readLen,
                                                              @Nullable StringBuilder errorDetail) {
        if (inputStream == null) {
            LogUtils.appendErrorDetail(errorDetail, "inputStream == null");
            return null;
        }
        byte[] bufferSrc = new byte[BYTE_BUFFER_SIZE];
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        // Reads until exactly readLen bytes are collected. For example, readLen = 10000 first asks
        // for a full 8192-byte buffer, then for the remaining 1808, and asks again if a read
        // returns fewer.
        int leftLen = (int) readLen;
        try {
            while (leftLen > 0) {
                int length = 0;
                // A full-buffer read only happens while at least 8192 bytes remain, so no read can
                // run past readLen.
                if (leftLen >= BYTE_BUFFER_SIZE) {
                    length = inputStream.read(bufferSrc);
                } else {
                    length = inputStream.read(bufferSrc, 0, leftLen);
                }
                if (length < 0) {
                    // Ends with null on early end of stream; the bytes already read are consumed
                    // from the stream and lost.
                    throw new IOException("end of stream before " + readLen + " bytes");
                }
                leftLen -= length;
                builder.write(bufferSrc, 0, length);
            }
        } catch (IOException e) {
            LogUtils.appendErrorDetail(errorDetail, "readStringFromInputStreamNoAutoClose: IOException: " + e);
            return null;
        }
        // Decoded once, so a UTF-8 character split across two reads stays whole.
        return new String(builder.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reports failure only through stdout and errorDetail. With no return value, callers must
     * inspect errorDetail to learn of a failure.
     */
    public static void writeStringToFile(String str, String dstFilePath, StringBuilder errorDetail) {
        // Replaces any existing file at dstFilePath, so none of its old content is kept.
        File dstFile = FileUtils.newEmptyFile(dstFilePath, errorDetail);
        if (dstFile == null) {
            String msg = "创建空白文件失败：" + dstFilePath;
            System.out.println(msg);
            LogUtils.appendErrorDetail(errorDetail, msg);
            return;
        }
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(dstFile), StandardCharsets.UTF_8);
            writer.write(str);
        } catch (Throwable e) {
            String msg = "写入String到文件时失败: " + dstFilePath;
            System.out.println(msg);
            LogUtils.appendErrorDetail(errorDetail, msg);
        } finally {
            if (writer != null) {
                try {
                    // Closing flushes the encoder, so a write failure can also show up here, and
                    // it is logged the same way.
                    writer.close();
                } catch (Throwable e2) {
                    String msg = "关闭文件时失败: " + dstFilePath + ", " + e2;
                    System.out.println(msg);
                    LogUtils.appendErrorDetail(errorDetail, msg);
                }
            }
        }
    }

    /**
     * 生成空白文件，如果文件已存在，则删除原先的文件
     *
     * @param filePath 新文件的路径
     * @return 创建的空白文件，失败时返回null
     */
    @Nullable
    public static File newEmptyFile(String filePath, @Nullable StringBuilder errorDetail) {
        File newFile = new File(filePath);
        // Parsed as (isFile && !delete) || isDirectory. An existing file is deleted first, and
        // only a failed delete or a directory at the path returns null.
        if (newFile.exists() && (newFile.isFile() && !newFile.delete() || newFile.isDirectory())) {
            LogUtils.appendErrorDetail(errorDetail, "file.isFile() && !file.delete() || file.isDirectory()");
            return null;
        }
        try {
            // createNewFile returns false if the file appeared again after the delete, and throws
            // if the parent directory is missing; both give null.
            if (!newFile.createNewFile()) {
                LogUtils.appendErrorDetail(errorDetail, "newEmptyFile: !file.createNewFile()");
                return null;
            }
        } catch (Throwable e) {
            LogUtils.appendErrorDetail(errorDetail, "" + e);
            return null;
        }
        return newFile;
    }

    /**
     * Copies from the file's current pointer, which advances by length.
     */
    public static void writeTo(RandomAccessFile inputFile, OutputStream outputStream,
                               long length, StringBuilder errorDetail) throws IOException {
        writeToWithDigest(inputFile, outputStream, length, null, errorDetail);
    }

    public static void writeToWithDigest(RandomAccessFile inputFile, OutputStream outputStream,
                                         long length, MessageDigest digest, @Nullable StringBuilder errorDetail)
            throws IOException {
        if (inputFile == null || outputStream == null) {
            throw new IOException("input == null || output == null");
        }
        // Zero or negative lengths copy nothing and leave the file pointer where it is.
        if (length <= 0) {
            return;
        }
        long leftLength = length;
        int readLen;
        while (leftLength > 0) {
            if (leftLength > BYTE_BUFFER_SIZE) {
                // Full-buffer reads happen only while more than 8192 bytes remain, so the copy
                // stops at exactly length bytes; e.g. 10000 copies 8192, then 1808.
                readLen = inputFile.read(BYTE_BUFFER);
            } else {
                readLen = inputFile.read(BYTE_BUFFER, 0, (int) leftLength);
            }
            if (readLen <= 0) {
                // Hitting end of file early throws, but bytes already written stay in the output
                // and in the digest.
                throw new IOException("未能读取到" + length + "个字节");
            }
            outputStream.write(BYTE_BUFFER, 0, readLen);
            if (digest != null) {
                // The digest sees exactly the bytes written, so after the loop it covers the
                // copied range alone.
                digest.update(BYTE_BUFFER, 0, readLen);
            }
            leftLength -= readLen;
        }
    }

    public static void writeTo(InputStream inputStream, OutputStream outputStream, long length) throws IOException {
        writeToWithDigest(inputStream, outputStream, length, null);
    }

    /**
     * Same loop as the RandomAccessFile version, reading from the stream's current position; the
     * stream is left open.
     */
    public static void writeToWithDigest(InputStream inputStream, OutputStream outputStream,
                                         long length, MessageDigest digest) throws IOException {
        if (inputStream == null || outputStream == null) {
            throw new IOException("inputStream == null || outputStream == null");
        }
        if (length <= 0) {
            return;
        }
        int readLen;
        long leftLength = length;
        while (leftLength > 0) {
            if (leftLength > BYTE_BUFFER_SIZE) {
                readLen = inputStream.read(BYTE_BUFFER);
            } else {
                readLen = inputStream.read(BYTE_BUFFER, 0, (int) leftLength);
            }
            if (readLen <= 0) {
                // A read of 0 bytes counts as failure too, so it ends the copy with IOException.
                throw new IOException("未能成功读取到" + length + "个字节");
            }
            outputStream.write(BYTE_BUFFER, 0, readLen);
            if (digest != null) {
                digest.update(BYTE_BUFFER, 0, readLen);
            }
            leftLength -= readLen;
        }
    }

    public static void writeToEnd(RandomAccessFile inputFile, OutputStream outputStream) throws IOException {
        writeToEndWithDigest(inputFile, outputStream, null);
    }

    /**
     * Copies from the current file pointer until read returns -1, with no length limit; the digest
     * covers everything copied.
     */
    public static void writeToEndWithDigest(RandomAccessFile inputFile, OutputStream outputStream, MessageDigest digest) throws IOException {
        if (inputFile == null || outputStream == null) {
            throw new IOException("input == null || output == null");
        }
        int len;
        while ((len = inputFile.read(BYTE_BUFFER)) > 0) {
            outputStream.write(BYTE_BUFFER, 0, len);
            if (digest != null) {
                digest.update(BYTE_BUFFER, 0, len);
            }
        }
    }

    /**
     * Like writeToEnd for a RandomAccessFile but without a digest; neither stream is closed.
     */
    public static void writeToEnd(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (inputStream == null || outputStream == null) {
            throw new IOException("inputStream == null || outputStream == null");
        }
        int len;
        while ((len = inputStream.read(BYTE_BUFFER)) > 0) {
            outputStream.write(BYTE_BUFFER, 0, len);
        }
    }
}
