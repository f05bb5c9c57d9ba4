// Stand-in for the maker's Mira plugin SDK (not served by any registry): keeps the installed plugins and their versions.
package com.bytedance.mira;

import android.app.Application;
import android.content.SharedPreferences;

import com.bytedance.mira.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugins are kept as {@code <filesDir>/mira/<package>.apk}, their version codes in prefs "mira_plugins".
 */
public class Mira {
    private static Application app;

    public static void init(Application application, MiraParam miraParam) {
        app = application;
    }

    /** Forgets the plugins whose APK is gone. */
    public static synchronized void start() {
        for (String packageName : getInstalledPlugins().keySet()) {
            if (!apkFile(packageName).isFile()) {
                prefs().edit().remove(packageName).commit();
            }
        }
    }

    /** Package name to version code of every installed plugin. */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> getInstalledPlugins() {
        return new HashMap<>((Map<String, Integer>) prefs().getAll());
    }

    /** The installed plugin, or null when none of that package is installed. */
    public static Plugin getPlugin(String packageName) {
        int version = prefs().getInt(packageName, -1);
        return version < 0 ? null : new Plugin(packageName, version, apkFile(packageName));
    }

    /** Installs (copies) a plugin APK, replacing an older one; false when not newer or the copy fails. */
    public static synchronized boolean installPlugin(String packageName, int versionCode, File apk) {
        Plugin old = getPlugin(packageName);
        if (old != null && old.mVersionCode >= versionCode) {
            return false;
        }
        try {
            File target = apkFile(packageName);
            target.getParentFile().mkdirs();
            Files.copy(apk.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return false;
        }
        return prefs().edit().putInt(packageName, versionCode).commit();
    }

    private static File apkFile(String packageName) {
        return new File(new File(app.getFilesDir(), "mira"), packageName + ".apk");
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("mira_plugins", 0);
    }
}
