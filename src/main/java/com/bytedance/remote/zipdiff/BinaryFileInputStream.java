/*
 * Wraps an InputStream in a buffered reader that counts the bytes it hands out, so getCurOffset
 * gives the position reached in the underlying data. On top of that count it decodes little-endian
 * integers of one to eight bytes, fixed-length byte arrays and UTF-8 strings. End of stream comes
 * back as -1 or null, while a short read throws IOException. mark and reset save and restore the
 * count together with the buffer position, and skip retries until the full count is skipped.
 * newInstance opens a file and returns null, with a reason appended to errorDetail, when it can't.
 */
package com.bytedance.remote.zipdiff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BinaryFileInputStream extends BufferedInputStream {
    private static final int BYTE_BUFFER_SIZE = 8 * 1024;
    // 单次读取字节数上限
    private static final int MAX_CONTINUOUS_READ_LENGTH = 16 * 1024;
    // 调用skip方法的最大重试次数
    private static final int MAX_SKIP_RETRY_TIMES = 100;

    /**
     * Bytes consumed so far. Both read overrides and skip advance it, and reset rolls it back to
     * mLastMarkOffset, the value recorded by mark.
     */
    private long mCurOffset = 0;
    private long mLastMarkOffset = 0;
    /**
     * Scratch space for nextNBytesLong, which uses at most the first 8 bytes of it on each call.
     */
    private final byte[] mByteBuffer = new byte[BYTE_BUFFER_SIZE];

    /**
     * Returns null for a null, missing or non-regular file, or when opening fails; each failure
     * appends its reason to errorDetail.
     */
    public static BinaryFileInputStream newInstance(File inputFile, @Nullable StringBuilder errorDetail) {
        if (inputFile == null || !inputFile.exists() || !inputFile.isFile()) {
            LogUtils.appendErrorDetail(errorDetail, "file == null || !file.exists() || !file.isFile()");
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            LogUtils.appendErrorDetail(errorDetail, e.toString());
        }
        if (fileInputStream == null) {
            LogUtils.appendErrorDetail(errorDetail, "inputStream == null");
            return null;
        }
        return new BinaryFileInputStream(fileInputStream);
    }

    public BinaryFileInputStream(InputStream in) {
        super(in);
    }

    /**
     * @param n 字节数量: 1<= n <= 8
     * @return 以小端存储的n个字节组成的long值，读到流末尾时返回-1
     * @throws IOException 参数错误、调用IO读取方法时可能抛出异常
     */
    public long nextNBytesLong(int n) throws IOException {
        if (n < 1 || n > 8) {
            throw new IOException("参数n不合法，n >= 1 && n <= 8");
        }
        // Goes through the overridden read, so the offset advances by readLen. -1 here means no
        // byte was left, while a partial read throws instead of being retried.
        int readLen = read(mByteBuffer, 0, n);
        if (readLen == -1) {
            return -1;
        }
        if (readLen != n) {
            throw new IOException("nextNBytesLong: readLen != n");
        }
        long number = 0;
        for (int i = 0; i < n; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending. Byte i lands at bit
            // 8*i, so bytes 0x34 0x12 with n = 2 give 0x1234 = 4660.
            number |= ((long) (mByteBuffer[i] & 0xFF)) << (i * 8);
        }
        return number;
    }

    /**
     * @param n 字节数量: 1<= n <= 4
     * @return 以小端存储的n个字节组成的int值，n不合法时返回-1
     * @throws IOException 调用IO读取方法时可能抛出异常
     */
    public int nextNByteInt(int n) throws IOException {
        // int只需要最多4个字节
        if (n < 1 || n > 4) {
            return -1;
        }
        // The long is cut to its low 32 bits. The -1 from end of stream stays -1, and with n = 4 a
        // stored 0xFFFFFFFF also comes back as -1.
        return (int) nextNBytesLong(n);
    }

    /**
     * @return 四个字节的int
     * @throws IOException 调用IO读取方法时可能抛出异常
     */
    public int next4BytesInt() throws IOException {
        return nextNByteInt(4);
    }

    /**
     * @return 两个字节的int
     * @throws IOException 调用IO读取方法时可能抛出异常
     */
    public int next2BytesInt() throws IOException {
        return nextNByteInt(2);
    }

    /**
     * @param len 待读取字节数
     * @return 字符串对象
     * @throws IOException 调用IO读取方法时可能抛出异常
     */
    public String nextNBytesString(int len) throws IOException {
        // len 0 returns null, the same result as end of stream. Decoded as UTF-8, as the JDK ZipFile
        // decodes entry names.
        if (len == 0) {
            return null;
        }
        byte[] byteArray = nextNBytesArray(len);
        if (byteArray == null) {
            return null;
        }
        return new String(byteArray, StandardCharsets.UTF_8);
    }

    /**
     * @param len 待读取字节数
     * @return 字节数组
     * @throws IOException 长度不合法、调用IO读取方法时可能抛出异常
     */
    public byte[] nextNBytesArray(int len) throws IOException {
        // Lengths outside 1 to 16384 throw before any allocation, so no length read from the data
        // can allocate more than 16 KB here.
        if (len < 1 || len > MAX_CONTINUOUS_READ_LENGTH) {
            throw new IOException("nextNBytesArray: 参数n不合法，n >= 1 && n <= " + MAX_CONTINUOUS_READ_LENGTH);
        }
        byte[] byteArray = new byte[len];
        int readLen = read(byteArray, 0, len);
        if (readLen == -1) {
            // Null only when the stream is already at its end; a shorter read throws instead.
            return null;
        } else if (readLen != len) {
            throw new IOException("nextNBytesArray: readLen != n");
        }
        return byteArray;
    }

    @Override
    public synchronized int read() throws IOException {
        int readByte = super.read();
        // End of stream (-1) leaves the offset unchanged.
        if (readByte != -1) mCurOffset += 1;
        return readByte;
    }

    @Override
    public synchronized int read(@NonNull byte[] b, int off, int len) throws IOException {
        int readLen = super.read(b, off, len);
        if (readLen > 0) mCurOffset += readLen;
        return readLen;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        int skipTimes = 0;
        int skipCount = 0;
        // super.skip may skip less than asked, e.g. only the bytes left in the buffer. With 3000
        // buffered and n = 10000, the first pass skips 3000 and the next asks for 7000. More than
        // 100 passes throws RuntimeException.
        while (skipCount != n) {
            skipTimes++;
            if (skipTimes > MAX_SKIP_RETRY_TIMES) {
                throw new RuntimeException("skip 的重试次数达到上限");
            }
            // 这里存在一个坑，如果之前无法skip到指定长度，则下次重新skip
            skipCount += super.skip(n - skipCount);
        }
        // The offset is advanced once, after the whole count has been skipped.
        mCurOffset += skipCount;
        return skipCount;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        // Records the offset so reset can restore it along with the buffer position.
        mLastMarkOffset = mCurOffset;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // Runs only if super.reset succeeded, so a failed reset leaves the offset as it was.
        mCurOffset = mLastMarkOffset;
    }

    public long getCurOffset() {
        return mCurOffset;
    }

    /**
     * Closes this stream and the wrapped stream, discarding any exception.
     */
    public void closeNoException() {
        try {
            close();
        } catch (Throwable ignore) {
        }
    }
}
