package com.bytedance.ug.sdk.pangolin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the APK Signing Block (APK Signature Scheme v2 layout): it sits just before the ZIP
 * central directory as {@code u64 size, (u64 length, u32 id, value)*, u64 size, "APK Sig Block 42"}.
 */
final class ApkBlockUtils {
    /** Ids of the three channel values (raw JSON channel, its fallback, a spare); chosen here,
     * as nothing else names them. */
    static final int[] CHANNEL_BLOCK_IDS = {0x71777777, 0x71777778, 0x71777779};
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"
    private static final int EOCD_SIZE = 22;

    /** The three channel values of the APK at apkPath; empty slots when it has none. */
    static String[] readChannelValues(String apkPath) {
        String[] values = apkPath == null ? null
                : ByteBlockReader.readStrings(new File(apkPath), CHANNEL_BLOCK_IDS);
        return values != null ? values : new String[CHANNEL_BLOCK_IDS.length];
    }

    /** The whole signing block (from its first size field to the magic) and its file offset. */
    static Pair<ByteBuffer, Long> findBlock(FileChannel channel) throws IOException, PangolinException {
        long cdOffset = read(channel, findEocd(channel) + 16, 4).getInt(0) & 0xffffffffL;
        if (cdOffset < 32) {
            throw new PangolinException("no APK Signing Block: central directory at " + cdOffset);
        }
        ByteBuffer footer = read(channel, cdOffset - 24, 24);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            throw new PangolinException("no APK Signing Block before the central directory");
        }
        long size = footer.getLong(0);
        long start = cdOffset - size - 8;
        if (size < 24 || size > Integer.MAX_VALUE - 8 || start < 0) {
            throw new PangolinException("APK Signing Block size out of range: " + size);
        }
        ByteBuffer block = read(channel, start, (int) (size + 8));
        if (block.getLong(0) != size) {
            throw new PangolinException("APK Signing Block sizes differ");
        }
        return Pair.of(block, start);
    }

    /** The id-value pairs of a block from findBlock; each value is a view of its bytes. */
    static Map<Integer, ByteBuffer> parseIdValues(ByteBuffer block) throws PangolinException {
        ByteBuffer pairs = block.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        pairs.position(8).limit(block.capacity() - 24);
        Map<Integer, ByteBuffer> result = new LinkedHashMap<>();
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) {
                throw new PangolinException("truncated id-value pair");
            }
            long length = pairs.getLong();
            if (length < 4 || length > pairs.remaining()) {
                throw new PangolinException("id-value pair length out of range: " + length);
            }
            int id = pairs.getInt();
            ByteBuffer value = pairs.slice();
            value.limit((int) length - 4);
            result.put(id, value);
            pairs.position(pairs.position() + (int) length - 4);
        }
        return result;
    }

    /** Offset of the End of Central Directory record, searched back over a comment of up to 64 KiB. */
    private static long findEocd(FileChannel channel) throws IOException, PangolinException {
        long fileSize = channel.size();
        if (fileSize < EOCD_SIZE) {
            throw new PangolinException("not a zip: too short");
        }
        int tail = (int) Math.min(fileSize, EOCD_SIZE + 0xffff);
        ByteBuffer buf = read(channel, fileSize - tail, tail);
        for (int i = tail - EOCD_SIZE; i >= 0; i--) {
            if (buf.getInt(i) == 0x06054b50 && (buf.getShort(i + 20) & 0xffff) == tail - EOCD_SIZE - i) {
                return fileSize - tail + i;
            }
        }
        throw new PangolinException("not a zip: no End of Central Directory record");
    }

    private static ByteBuffer read(FileChannel channel, long offset, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            if (channel.read(buf, offset + buf.position()) < 0) {
                throw new IOException("unexpected end of file");
            }
        }
        buf.flip();
        return buf;
    }
}
