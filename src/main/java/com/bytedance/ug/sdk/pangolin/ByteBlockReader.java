/*
 * Reads the ID-value block that ApkBlockUtils finds in a file and returns the entries for the
 * requested IDs, as bytes or UTF-8 strings. readBufferMap opens the file read-only, parses the
 * block into a map from ID to buffer and closes the file. readBlocks copies the requested buffers
 * out of that map, and readStrings decodes those copies.
 */
package com.bytedance.ug.sdk.pangolin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

public final class ByteBlockReader {

    /**
     * Results line up with blockIds by index; an ID with no entry becomes "", and null comes back
     * when the file cannot be parsed or blockIds is empty.
     */
    public static String[] readStrings(File file, int[] blockIds) {
        byte[][] bytes = readBlocks(file, blockIds);
        if (bytes == null) {
            return null;
        }
        String[] strings = new String[blockIds.length];
        try {
            for (int i = 0; i < blockIds.length; i++) {
                if (bytes[i] != null) {
                    strings[i] = new String(bytes[i], "UTF-8");
                } else {
                    strings[i] = "";
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strings;
    }

    public static byte[][] readBlocks(File file, int[] blockIds) {
        Map<Integer, ByteBuffer> bufferMap = readBufferMap(file);
        if (bufferMap == null || blockIds.length <= 0) {
            return null;
        }
        byte[][] result = new byte[blockIds.length][];
        for (int i = 0; i < blockIds.length; i++) {
            ByteBuffer buffer = bufferMap.get(blockIds[i]);
            if (buffer != null) {
                result[i] = copyBuffer(buffer);
            }
        }
        return result;
    }

    /**
     * Copies the bytes from position to limit, shifted by arrayOffset since the buffer may view
     * part of a larger array; offset 8, position 0 and limit 4 copy backing indices 8 to 11.
     */
    private static byte[] copyBuffer(ByteBuffer buffer) {
        byte[] bytes = buffer.array();
        int offset = buffer.arrayOffset();
        return Arrays.copyOfRange(bytes, buffer.position() + offset, offset + buffer.limit());
    }

    private static Map<Integer, ByteBuffer> readBufferMap(File file) {
        Map<Integer, ByteBuffer> map = null;
        FileChannel channel = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            channel = raf.getChannel();
            // An IO or block error is swallowed and leaves map null, which readBlocks reports as
            // null.
            map = ApkBlockUtils.parseIdValues(ApkBlockUtils.findBlock(channel).getFirst());
        } catch (IOException e) {
        } catch (PangolinException e) {
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        return map;
    }


}
