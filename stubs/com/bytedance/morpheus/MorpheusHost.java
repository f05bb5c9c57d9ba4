// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): what the app gives Morpheus.
package com.bytedance.morpheus;

import android.app.Application;

public abstract class MorpheusHost {
    public abstract Application getApplication();

    public abstract int getUpdateVersionCode();

    /** Sends a plugin request (POST of body to url) and returns the answer, or null. */
    public abstract String executePluginRequest(int type, String url, byte[] body, String contentType);

    public abstract String getExtraInfo();
}
