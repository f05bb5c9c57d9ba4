/*
 * Builds APK files for the tests in two ways. write makes a one-entry zip in memory and, when
 * given id-value pairs, splices an APK Signing Block between the entries and the central
 * directory, then moves the central directory offset in the end record so readers still find it.
 * build writes a manifest with the given package and version name and runs the aapt tool on it
 * against framework-res.apk at a fixed path, so the tool and that file must be present.
 */
package com.bytedance.stark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test APKs: zips with or without an APK Signing Block, and real (aapt-built) APKs of a version. */
final class TestApks {
    /** A zip whose APK Signing Block holds idValues; no block when idValues is null. */
    static File write(File dir, String name, Map<Integer, String> idValues) throws IOException {
        // The zip is built in memory because the block is inserted at a byte offset known only
        // once the zip is complete.
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("manifest".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        byte[] zip = zipBytes.toByteArray();
        File file = new File(dir, name);
        if (idValues == null) {
            Files.write(file.toPath(), zip);
            return file;
        }
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // No zip comment is written, so the end of central directory record is exactly the last 22
        // bytes.
        int eocd = zip.length - 22;
        // The central directory offset sits 16 bytes into that record.
        int cdOffset = in.getInt(eocd + 16);
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> e : idValues.entrySet()) {
            byte[] value = e.getValue().getBytes(StandardCharsets.UTF_8);
            // Each pair is an 8-byte length, a 4-byte id, then the value; the length counts id and
            // value, so the 15-byte "signature bytes" gives 19.
            pairs.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(value.length + 4).putInt(e.getKey()).array());
            pairs.write(value);
        }
        // The size counts everything after the leading size field: the pairs, the trailing 8-byte
        // size and the 16-byte magic; one 15-byte pair (27 bytes) gives 51, and the buffer adds 8
        // for the leading field, so 59 bytes.
        long size = pairs.size() + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // The size is written before and after the pairs, with the magic last; ChannelsTest alters
        // the second copy to check that a mismatch is not read.
        block.putLong(size).put(pairs.toByteArray()).putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes right after the local file entries and right before the central
        // directory.
        out.put(zip, 0, cdOffset).put(block.array()).put(zip, cdOffset, zip.length - cdOffset);
        // The end record also moved by the block's length, so its offset field is found at eocd
        // plus that length and now points past the block.
        out.putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
        Files.write(file.toPath(), out.array());
        return file;
    }

    /** An APK of packageName with versionName, its manifest made by Debian's aapt. */
    static File build(File target, String packageName, String versionName) throws Exception {
        File dir = Files.createTempDirectory("stark-apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"2\" android:versionName=\"" + versionName
                + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        // inheritIO sends aapt's output to the test's console so a failure shows its cause.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", target.getPath()).inheritIO().start();
        // A non-zero exit ends in an IOException naming the target instead of returning the file.
        if (p.waitFor() != 0) {
            throw new IOException("aapt failed for " + target);
        }
        return target;
    }
}
