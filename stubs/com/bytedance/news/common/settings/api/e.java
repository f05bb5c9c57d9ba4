// Stand-in for the maker's settings SDK (not served by any registry): a settings data set; its token is the MD5 of the app settings.
package com.bytedance.news.common.settings.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class e {
    private final JSONObject appSettings;
    private final JSONObject userSettings;

    public e(JSONObject appSettings, JSONObject userSettings) {
        this.appSettings = appSettings;
        this.userSettings = userSettings;
    }

    /** app settings */
    public JSONObject a() {
        return appSettings;
    }

    /** user settings */
    public JSONObject b() {
        return userSettings;
    }

    /** token */
    public String c() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(appSettings).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
