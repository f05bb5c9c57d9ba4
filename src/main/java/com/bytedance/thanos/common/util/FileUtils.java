/*
 * Static file-system helpers: resolving and creating an app files directory, deleting single files
 * and directory trees, copying a file through NIO channels, and telling symbolic links apart from
 * real entries. There are two tree-deleting paths: deleteDirectoryRecursive logs each failure and
 * carries on, while deleteRecursive stops at the first failed delete and returns false. Both test
 * isLink before descending, so a link is removed itself rather than followed into its target.
 * Failures are logged through CommonLog rather than thrown.
 */
package com.bytedance.thanos.common.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * 创建目录
     */
    public static String ensureDirectory(File dir) {
        // The path is returned whether or not mkdirs succeeded; only a null dir yields null.
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getPath();
        }
        return null;
    }

    /**
     * 获取目录
     */
    public static String getFilesDirPath(Context applicationContext, String dirSuffix, boolean preferExternal) {
        try {
            // External storage is used only when requested, mounted and getExternalFilesDir
            // returns non-null; any exception there is logged. Every case that does not return
            // early ends in the internal files directory below.
            if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File file = applicationContext.getExternalFilesDir(dirSuffix);
                if (file != null) {
                    return ensureDirectory(file);
                }
            }
        } catch (Exception e) {
            CommonLog.logError("ThanosFileUtils", "getFilesDir failed", e);
        }
        return ensureDirectory(new File(applicationContext.getFilesDir(), dirSuffix));
    }

    /**
     * 获取文件大小
     */
    public static long getFileSize(File file) {
        // Directories, missing files and null all report 0.
        return null == file || !file.isFile() ? 0 : file.length();
    }

    /**
     * 删除文件
     */
    public static void safeDeleteFile(String filePath) {
        // Null or empty paths are ignored; the File overload does nothing for a missing file and
        // logs success at verbose level, but logs a failed delete through the reporting error
        // path.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        safeDeleteFile(file);
    }

    /**
     * 删除文件
     */
    public static void safeDeleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.exists()) {
            if (file.delete()) {
                CommonLog.logVerbose("ThanosFileUtils", "safeDeleteFile success : " + file.getAbsolutePath());
            } else {
                CommonLog.logDebug2("ThanosFileUtils", "safeDeleteFile failed : " + file.getAbsolutePath());
            }
        }
    }

    public static void deleteDirectory(String dirPath) {
        File dir = new File(dirPath);
        deleteDirectoryRecursive(dir);
    }

    public static void deleteDirectoryRecursive(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        // listFiles gives null when the directory cannot be read, and then the directory itself is
        // also left in place.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            // Links are handled as plain entries before the isDirectory test, which would follow a
            // link to a directory and recurse into its target.
            if (f.isFile() || isLink(f)) {
                safeDeleteFile(f.getAbsolutePath());
            } else if (f.isDirectory()) {
                deleteDirectoryRecursive(f);
            }
        }
        // Children are cleared first because File.delete cannot remove a non-empty directory; if
        // any child survived, this final delete fails and is only logged.
        safeDeleteFile(dir.getAbsolutePath());
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            CommonLog.logError("ThanosFileUtils", "safeCloseIO failed : " + closeable, t);
        }
    }

    /**
     * Returns null on success and an error description otherwise; copySucceeded relies on that
     * null convention.
     */
    public static String copyFile(String src, String destPath) {
        if (null == src || null == destPath) {
            return "src == null || destPath == null";
        }

        File dstFile = new File(destPath);
        // An existing destination is removed and its parent directories created before the output
        // stream is opened.
        if (null != dstFile && dstFile.exists()) {
            dstFile.delete();
        }
        ensureDirectory(dstFile.getParentFile());

        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        String msg = null;
        try {
            inputChannel = new FileInputStream(src).getChannel();
            outputChannel = new FileOutputStream(dstFile).getChannel();

            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } catch (Exception e) {
            msg = String.valueOf(e);
            CommonLog.logError("ThanosFileUtils", "copy file failed", e);
        } finally {
            // A failure while closing is logged but does not change the returned message, so the
            // copy still counts as successful.
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                CommonLog.logError("ThanosFileUtils", "copy file failed", e);
            }
        }
        return msg;
    }

    public static boolean copySucceeded(String src, String destPath) {
        return null == copyFile(src, destPath);
    }

    /**
     * A file is a symlink if the absolute path and canonical paths differ.
     */
    public static boolean isSymlink(@NonNull File file) {
        // Any IOException counts as not a link. Unlike isLink, this compares the whole path, so a
        // link in any parent directory also makes it true.
        if (file == null) {
            return false;
        }
        try {
            return !file.getAbsolutePath().equals(file.getCanonicalPath());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * delete a file or directory and its contents recursively.
     * Note: when fail to delete a file, it will return false immediately
     * and will not continue to delete the remain files.
     */
    public static boolean deleteRecursive(@NonNull File file) {
        // A missing entry counts as already deleted and returns true.
        if (!file.exists()) {
            if (isSymlink(file)) {
                // If a symbol refer to target file, exists() returns false and isSymlink returns true.
                try {
                    file.delete();
                } catch (Throwable ignored) {
                    return false;
                }
            }
            return true;
        } else if (file.isFile() || isLink(file)) {
            return file.delete();
        } else {
            File[] subFiles = file.listFiles();
            // When the directory cannot be listed, a plain delete is tried, which succeeds only if
            // it is empty.
            if (subFiles == null) {
                return file.delete();
            }
            for (File subFile : subFiles) {
                // Stops at the first child that fails, leaving later siblings and this directory
                // in place.
                if (!deleteRecursive(subFile)) {
                    return false;
                }
            }
            return file.delete();
        }
    }

    /**
     * True when the last path element itself is a symbolic link, ignoring links in parent
     * directories.
     */
    private static boolean isLink(@NonNull File file) {
        // A relative path with no parent element, such as "x", is never treated as a link.
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }
        try {
            // Canonicalising only the parent removes links in the directories above, so any
            // remaining difference between canonical and absolute path comes from the last
            // element; e.g. /data/ln linking to /data/real gives canonical /data/real versus
            // absolute /data/ln.
            File inParent = new File(parent.getCanonicalFile(), file.getName());
            return !inParent.getCanonicalPath().equals(inParent.getAbsolutePath());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Recursively deletes each direct entry of dir whose name does not start with prefix; a null
     * prefix empties the directory, and a non-directory or unreadable dir is left untouched.
     * Results of deleteRecursive are ignored, so one failure does not stop the other entries.
     */
    public static void deleteFilesExcept(@NonNull File dir, @Nullable String prefix) {
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null)
                continue;
            if (prefix == null || !file.getName().startsWith(prefix)) {
                FileUtils.deleteRecursive(file);
            }
        }
    }
}
