/*
 * Checks the channel readers against two generated zips, one carrying an APK Signing Block with a
 * channel JSON entry and one without. writeApks must have written both files before any app is
 * created, because AppOnTestApk points the application's sourceDir at the block-carrying zip
 * during onCreate, and the app start then stores the channel in MiniApkPrefs. ChannelReader keeps
 * a static initialized flag, so forgetChannels clears it by reflection whenever sourceDir changes,
 * letting the next read look at the new file.
 */
package com.bytedance.stark;

import android.app.Application;
import android.content.Context;

import com.bytedance.stark.update.MiniApkPrefs;
import com.bytedance.ug.sdk.pangolin.ByteBlockReader;
import com.bytedance.ug.sdk.pangolin.ChannelReader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The channel readers on an APK with a channel block and on one without. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChannelsTest.AppOnTestApk.class)
public class ChannelsTest {
    /**
     * Written once in writeApks and read by AppOnTestApk.onCreate, which Robolectric runs for
     * every test, so both are set before any test's app exists.
     */
    static File withBlock;
    static File withoutBlock;

    /** The app, installed from the test APK with a channel block. */
    public static class AppOnTestApk extends StarkApplication {
        @Override
        public void onCreate() {
            // sourceDir is changed before the super call so the start code reads the channel from
            // this zip, and forgetChannels drops any read the process made earlier.
            getApplicationInfo().sourceDir = withBlock.getPath();
            forgetChannels();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void writeApks() throws Exception {
        File dir = Files.createTempDirectory("stark-apks").toFile();
        // Two id-value pairs go into the signing block: the channel JSON under one id and a plain
        // string under another, which idsMissingFromTheBlockReadAsEmpty reads back.
        withBlock = TestApks.write(dir, "with.apk", Map.of(0x71777777, "{\"meta_umeng_channel\":\"store_a\"}",
                0x7109871a, "signature bytes"));
        // A null map makes TestApks.write leave the signing block out entirely.
        withoutBlock = TestApks.write(dir, "without.apk", null);
    }

    @Test
    public void appStartSavesTheChannelOfTheApkSigningBlock() {
        // The stored channel is only the meta_umeng_channel value, while getRawChannel still
        // returns the whole JSON text from the block.
        assertEquals("store_a", MiniApkPrefs.getPangolinChannel());
        assertEquals("{\"meta_umeng_channel\":\"store_a\"}", ChannelReader.getRawChannel(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anApkWithoutSigningBlockHasNoChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // Changing sourceDir after the app has started only takes effect once forgetChannels
        // clears the reader's flag.
        app.getApplicationInfo().sourceDir = withoutBlock.getPath();
        forgetChannels();
        // Without a block the channel reads as an empty string, whereas ByteBlockReader itself
        // returns null rather than an array.
        assertEquals("", ChannelReader.getChannel(app));
        assertNull(ByteBlockReader.readStrings(withoutBlock, new int[]{0x71777777}));
    }

    @Test
    public void idsMissingFromTheBlockReadAsEmpty() {
        // Results follow the order of the requested ids; an id absent from the block yields an
        // empty string in its slot instead of failing the whole read.
        assertArrayEquals(new String[]{"signature bytes", ""},
                ByteBlockReader.readStrings(withBlock, new int[]{0x7109871a, 0x12345678}));
    }

    @Test
    public void aCorruptBlockSizeIsNotRead() throws Exception {
        byte[] bytes = Files.readAllBytes(withBlock.toPath());
        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to exactly one char, so the index of the magic in the text
        // equals its byte offset in the file.
        int magic = text.indexOf("APK Sig Block 42");
        // The size is little-endian, so this is the lowest byte of the copy just before the magic,
        // and XOR 0x40 shifts its value by 64 up or down.
        bytes[magic - 8] ^= 0x40; // second size field no longer matches the first
        File corrupt = new File(withBlock.getParentFile(), "corrupt.apk");
        Files.write(corrupt.toPath(), bytes);
        assertNull(ByteBlockReader.readStrings(corrupt, new int[]{0x71777777}));
    }

    /** ChannelReader reads the APK once per process; a new install is a new process. */
    static void forgetChannels() {
        try {
            java.lang.reflect.Field f = ChannelReader.class.getDeclaredField("initialized");
            f.setAccessible(true);
            // initialized is static, hence the null target.
            f.set(null, false);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving an earlier
            // channel in place.
            throw new AssertionError(e);
        }
    }
}
