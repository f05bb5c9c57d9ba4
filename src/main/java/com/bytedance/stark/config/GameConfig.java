/*
 * Static configuration holder. After setContext stores a context, most getters read string
 * resources on every call. The host config key, the host platform and the package info are
 * computed once and kept in static fields until reset clears them. setContext must run before the
 * getters are used, since they read through the stored context.
 */
package com.bytedance.stark.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.stark.core.host.HostPlatform;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.location.LocationCacheActivity;
import com.ss.thor.R;

public class GameConfig {

    private static Context appContext;
    private static String cachedHostConfigKey;
    /**
     * 不同的platform对应一个配置
     */
    private static HostPlatform cachedHostConfig;
    private static PackageInfo cachedPackageInfo;
    /** 是否初始化 */
    private static boolean initFlag;
    private static PackageInfo miniApkPackageInfo;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static String getGameName() {
        return appContext.getString(R.string.app_name);
    }

    public static String getGameAppId() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.game_app_id);
    }

    public static String getVerType() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.game_ver_type);
    }

    public static String getTechType() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.game_tech_type);
    }

    public static String getAppCloudId() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.game_app_cloud_id);
    }

    public static String getChannel() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.game_channel);
    }

    public static String getUnionId() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.union_id);
    }

    public static String getUnionAdId() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.union_ad_id);
    }

    /**
     * Prefers the location cached through LocationCacheActivity. When that is null or empty, it
     * falls back to the location string resource and writes that value into the cache.
     */
    public static String getLocation() {
        String locationStr = LocationCacheActivity.CacheFileReader.readLocationCache(appContext);
        if (TextUtils.isEmpty(locationStr)) {
            locationStr = appContext.getString(com.playgame.havefun.bkl2.R.string.location);
            LocationCacheActivity.saveLocation(appContext, locationStr);
        }
        return locationStr;
    }

    public static String getAgreementUrl() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.agreement_url);
    }

    public static String getLaunchFrom() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.launch_from);
    }

    public static String getGameTag() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.game_tag);
    }

    /**
     * Only the exact string 1 counts as enabled; any other value, including true, returns false.
     */
    public static boolean hasHotUpdate() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.has_hotupdate).equals("1");
    }

    public static String getCustomChannel() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.custom_channel);
    }

    public static String getHotUpdateChannel() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.hotupdate_channel);
    }

    public static String getHostId() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.host_id);
    }

    /**
     * Clears the cached values so the next getter calls compute them again; the stored context is
     * kept.
     */
    public static void reset() {
        cachedHostConfigKey = null;
        cachedHostConfig = null;
        cachedPackageInfo = null;
        initFlag = false;
        miniApkPackageInfo = null;
    }

    /**
     * Resolves and caches the host app id. The two branches differ only in the last flag, which is
     * true when single-host support is off and false when it is on. A null result is not cached,
     * so the lookup repeats on each call until it returns a value.
     */
    public static String getHostConfigKey(){
        if(cachedHostConfigKey == null){
            if (!isSingleHostSupported()){
                cachedHostConfigKey = HostPlatform.getExistHostAppId(appContext,
                        getGameAppId(),getHostId(), getTechType(),true);
            }else{
                cachedHostConfigKey = HostPlatform.getExistHostAppId(appContext,
                        getGameAppId(),getHostId(), getTechType(),false);
            }
        }
        return cachedHostConfigKey;
    }

    /**
     * Applies the same lazy caching to the platform built from the host config key; a null from
     * forId is retried on the next call.
     */
    public static HostPlatform getHostConfig() {
        if (cachedHostConfig == null) {
            cachedHostConfig = HostPlatform.forId(getHostConfigKey());
        }
        return cachedHostConfig;
    }

    @Nullable
    public static PackageInfo getMiniApkPackageInfo() {
        // Looks up this app's own package info. On failure the error is logged and null is
        // returned, and the lookup is tried again on the next call.
        if (miniApkPackageInfo == null) {
            try {
                miniApkPackageInfo = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0);
            } catch (Exception e) {
                Logger.error("getMiniApkPackageInfo", e.getMessage());
            }
        }
        return miniApkPackageInfo;
    }

    /**
     * Returns an empty string rather than null when package info cannot be loaded.
     */
    public static String getMiniApkVersionName() {
        PackageInfo packageInfo = GameConfig.getMiniApkPackageInfo();
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }

    /**
     * Parses the orientation resource with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    public static int getOrientation() {
        return Integer.parseInt(appContext.getString(com.playgame.havefun.bkl2.R.string.orientation));
    }

    public static String getIconUrl() {
        return appContext.getString(com.playgame.havefun.bkl2.R.string.icon_url);
    }

    /**
     * Only the exact lowercase string true enables it; True or 1 do not.
     */
    public static boolean isSingleHostSupported(){
        return appContext.getString(com.playgame.havefun.bkl2.R.string.single_host_support).equals("true");
    }
}
