// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): a plugin's state.
package com.bytedance.morpheus.state;

public class PluginState {
    /** Installed and usable. */
    public static final int READY = 5;

    private final String packageName;
    private final int status;

    public PluginState(String packageName, int status) {
        this.packageName = packageName;
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PluginState{" + packageName + ", " + status + "}";
    }
}
