package com.bytedance.crashthanos.util;

import android.content.Context;

import java.io.File;

public final class PathUtil {
    private PathUtil() {
    }

    /** Root of the SDK's config files: the app's files dir. */
    public static File getConfigDir(Context context) {
        return context.getFilesDir();
    }
}
