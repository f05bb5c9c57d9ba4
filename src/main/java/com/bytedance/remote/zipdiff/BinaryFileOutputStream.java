/*
 * Buffers writes to an OutputStream and counts each byte accepted, so getCurOffset gives the
 * position the next byte will take in the output. Integers are written little-endian in one to
 * eight bytes. Strings are written as UTF-8 bytes with no length or terminator. newInstance only
 * opens an existing, zero-length regular file; otherwise it returns null and appends a reason to
 * errorDetail.
 */
package com.bytedance.remote.zipdiff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BinaryFileOutputStream extends BufferedOutputStream {
    private long mCurOffset = 0;

    public static BinaryFileOutputStream newInstance(File outputFile, @Nullable StringBuilder errorDetail) {
        // Refuses a non-empty file, so the counted offset starts at 0 matching an empty file; the
        // caller has to create the file first.
        if (outputFile == null || !outputFile.exists() || !outputFile.isFile() ||
                outputFile.length() != 0) {
            LogUtils.appendErrorDetail(errorDetail, "BinaryFileOutputStream.newInstance: outputFile == null || !outputFile.exists() || !outputFile.isFile() || outputFile.length() != 0");
            return null;
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            return new BinaryFileOutputStream(fileOutputStream);
        } catch (FileNotFoundException e) {
            LogUtils.appendErrorDetail(errorDetail, e.toString());
        }
        return null;
    }

    public BinaryFileOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b);
        // Counts bytes handed to the buffer, not bytes flushed to disk.
        mCurOffset += 1;
    }

    @Override
    public synchronized void write(@NonNull byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // The write(buffer) call in writeNBytesLong routes here, so its bytes are counted.
        mCurOffset += len;
    }

    public long getCurOffset() {
        return mCurOffset;
    }

    public void writeString(String str) throws IOException {
        if (str != null && str.length() > 0) {
            // write(byte[]) goes through the overridden three-argument write, so these bytes are
            // counted. Encoded as UTF-8, the charset names are read back with.
            write(str.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void writeNBytesLong(long num, int n) throws IOException {
        if (n < 1 || n > 8) {
            throw new IOException("writeNBytesLong参数n不合法，n >= 1 && n <= 8, 实际：n == " + n);
        }
        byte[] buffer = new byte[n];
        for (int i = 0; i < n; i++) {
            // Byte i takes bits 8*i to 8*i+7, lowest first, and bits above 8*n are dropped. For
            // example, 70000 (0x11170) with n = 2 writes 0x70, 0x11.
            buffer[i] = (byte) (num >> i * 8);
        }
        write(buffer);
    }

    public void write4BytesInt(int num) throws IOException {
        // The int is widened with sign extension, which only changes bits beyond the n bytes
        // written.
        writeNBytesLong(num, 4);
    }

    public void write2BytesInt(int num) throws IOException {
        writeNBytesLong(num, 2);
    }

    /**
     * close flushes the buffer first; any exception from flushing or closing is discarded.
     */
    public void closeNoException() {
        try {
            close();
        } catch (Throwable ignore) {
        }
    }
}
