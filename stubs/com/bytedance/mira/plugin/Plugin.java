// Stand-in for the maker's Mira plugin SDK (not served by any registry): one installed plugin.
package com.bytedance.mira.plugin;

import java.io.File;

public class Plugin {
    public final String mPackageName;
    public final int mVersionCode;
    public final File mApk;

    public Plugin(String packageName, int versionCode, File apk) {
        mPackageName = packageName;
        mVersionCode = versionCode;
        mApk = apk;
    }

    @Override
    public String toString() {
        return "Plugin{" + mPackageName + ", version " + mVersionCode + ", " + mApk + "}";
    }
}
