package com.bytedance.common.profilesdk.util;

import androidx.annotation.Nullable;

import com.bytedance.common.profilesdk.ProfileSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isNotEmpty(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * A profile can be handed to dex2oat when it is a readable, non-empty file.
     */
    public static boolean isValidFile(File file) {
        return isNotEmpty(file) && file.canRead();
    }

    /**
     * True when the file starts with the local file header magic "PK\3\4".
     */
    public static boolean isZipFile(File file) {
        byte[] head = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return in.read(head) == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
            return bytes;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static String readFile(String path) throws IOException {
        return new String(readBytes(new File(path)), StandardCharsets.UTF_8);
    }

    public static void writeFile(File file, String content, boolean append) throws IOException {
        OutputStream os = new FileOutputStream(file, append);
        try {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Makes the SDK's own build of a program (shipped in the APK as lib&lt;name&gt;.so) runnable:
     * the installed native library if it can be executed, otherwise a copy unpacked from the APK
     * into files/jato_lib (refreshed when the APK changes) and marked executable.
     *
     * @return the executable, or null when the APK has no such library
     */
    @Nullable
    public static File installBinary(String name) {
        File installed = SoUtils.findLibrary(name);
        if (installed != null && installed.isFile() && installed.canExecute()) {
            return installed;
        }
        String apk = ProfileSdk.getApplicationContext().getApplicationInfo().sourceDir;
        SoUtils.unpackLibrary(name, String.valueOf(new File(apk).lastModified()));
        File unpacked = new File(SoUtils.getJatoLibPath(name));
        if (!unpacked.isFile() || !(unpacked.canExecute() || unpacked.setExecutable(true, true))) {
            DeximageLog.debug("installBinary failed: " + name);
            return null;
        }
        return unpacked;
    }
}
