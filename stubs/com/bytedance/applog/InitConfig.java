// Stand-in for the maker's AppLog SDK (not served by any registry): the settings AppLog is started with.
package com.bytedance.applog;

public class InitConfig {
    public final String aid;
    public final String channel;
    public String appName;
    public int a;
    public boolean b;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** An int option of the SDK, kept as given (its meaning is not evident from the callers). */
    public void a(int value) {
        a = value;
    }

    /** A boolean option of the SDK, kept as given (its meaning is not evident from the callers). */
    public void a(boolean value) {
        b = value;
    }
}
