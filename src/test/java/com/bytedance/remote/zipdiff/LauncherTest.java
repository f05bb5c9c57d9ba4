/*
 * Exercises the zip-diff tool's command line by calling Launcher.main with argument arrays and
 * capturing what it prints. Each test builds an old and a new zip in a temporary folder, then
 * chains commands. GEI writes the old zip's entry info as JSON; GCP or GP build a patch from that
 * JSON and the new zip; ACP or AP apply it to the old zip, whose result must equal the new zip
 * byte for byte. Failure and help output are checked by message text.
 */
package com.bytedance.remote.zipdiff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the zip-diff command-line tool through Launcher.main, as the README's command does. */
public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File oldZip;
    private File newZip;

    @Before
    public void makeZips() throws Exception {
        // The two zips share the manifest, differ in a STORED classes.dex, and hold 600 deflated
        // entries with non-ASCII names, some of which change; each zip also has one entry the
        // other lacks.
        oldZip = tmp.newFile("old.apk");
        newZip = tmp.newFile("new.apk");
        try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(oldZip));
             ZipOutputStream n = new ZipOutputStream(new FileOutputStream(newZip))) {
            put(o, "AndroidManifest.xml", "<manifest/>", true);
            put(n, "AndroidManifest.xml", "<manifest/>", true);
            put(o, "classes.dex", "dex old", false);
            put(n, "classes.dex", "dex new", false);
            // Enough non-ASCII names that the merge-info JSON spans several 8 KB chunks.
            for (int i = 0; i < 600; i++) {
                String name = String.format("资源/文件%04d.txt", i);
                put(o, name, "内容 " + i, true);
                // i % 3 == 0 changes entries 0, 3, 6 … 597, which is 200 of the 600, so the patch
                // mixes changed and unchanged files.
                put(n, name, i % 3 == 0 ? "新内容 " + i : "内容 " + i, true);
            }
            put(o, "res/removed.txt", "gone", true);
            put(n, "assets/新增.txt", "added", true);
        }
    }

    @Test
    public void combinedPatchRebuildsNewZipByteForByte() throws Exception {
        // All outputs go under the temporary root, which the rule deletes after each test.
        String json = path("old.json"), patch = path("combined.patch"), merged = path("merged.apk");
        run("GEI", oldZip.getPath(), json);
        run("GCP", json, newZip.getPath(), patch);
        String out = run("ACP", json, oldZip.getPath(), patch, merged);

        byte[] expected = Files.readAllBytes(newZip.toPath());
        // The digest is printed as 32 lowercase hex digits with leading zeros, the form expected
        // after "mergeFileMD5: " in the tool's output.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(expected)));
        // The full output is the assertion message, so a failure shows everything the tool
        // printed.
        assertTrue(out, out.contains("生成mergeApk成功") && out.contains("mergeFileMD5: " + md5));
        assertArrayEquals(expected, Files.readAllBytes(new File(merged).toPath()));
    }

    @Test
    public void patchAndMergeInfoFilesRebuildNewZip() throws Exception {
        String json = path("old.json"), patch = path("p.patch"), info = path("merge.json"), merged = path("merged.apk");
        run("GEI", oldZip.getPath(), json);
        // GP writes the patch and the merge info as two files, and AP takes them back in that
        // order, ahead of the output path.
        run("GP", json, newZip.getPath(), patch, info);
        String out = run("AP", json, oldZip.getPath(), patch, info, merged);

        assertTrue(out, out.contains("生成mergeApk成功"));
        assertArrayEquals(Files.readAllBytes(newZip.toPath()), Files.readAllBytes(new File(merged).toPath()));
    }

    @Test
    public void unreadableApkGivesErrorNotSuccess() throws Exception {
        File notZip = tmp.newFile("broken.apk");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        // run does not catch exceptions, so Launcher.main has to report the bad input in its
        // output and return normally for this test to reach its asserts.
        String out = run("GEI", notZip.getPath(), path("broken.json"));

        assertTrue(out, out.contains("generateEntryInfos失败"));
        assertFalse(out, out.contains("生成entryInfos成功"));
    }

    @Test
    public void helpPrintsUsage() {
        String out = run("help");

        assertTrue(out, out.contains("generateCombinedPatch(GCP) args") && out.contains("applyCombinedPatch(ACP) args"));
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static String run(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 are set so the non-ASCII messages can be matched; the finally block
        // restores System.out even when main throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(args);
        } finally {
            System.setOut(saved);
        }
        // The buffer is read after System.out is restored and holds everything main printed.
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static void put(ZipOutputStream zip, String name, String text, boolean deflate) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ZipEntry entry = new ZipEntry(name);
        // ZipOutputStream requires size and CRC on a STORED entry before putNextEntry, or it
        // throws ZipException; DEFLATED entries get them computed when the entry is closed.
        if (!deflate) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}
