package com.bytedance.common.profilesdk.dexopt;

import java.util.Map;

/**
 * Every getter returns null or false. DexCompiler.initialize reads only isDebugMode and
 * getInstallNativeLibrarySearchPath. getAppVersion and getParamsExtras can only be overridden from
 * this package.
 */
public class ProfileConfig {
    public boolean isDebugMode() {
        return false;
    }

    /**
     * @return native library search path, or null.
     */
    public String getInstallNativeLibrarySearchPath() {
        return null;
    }

    /**
     * @return 用户id
     */
    public String getUid() {
        return null;
    }

    /**
     * @return 设备id
     */
    public String getDeviceId() {
        return null;
    }

    /**
     * @return 版本名称
     */
    public String getVersionName() {
        return null;
    }

    /**
     * @return App版本名称
     */
    String getAppVersion() {
        return null;
    }

    /**
     * @return 版本号
     */
    public String getUpdateVersionCode() {
        return null;
    }

    /**
     * @return 渠道号
     */
    public String getChannel() {
        return null;
    }

    /**
     * @return aid
     */
    public String getAid() {
        return null;
    }

    /**
     * Set additional params.
     *
     * @return additional params for report
     */
    Map<String, String> getParamsExtras() {
        return null;
    }
}
