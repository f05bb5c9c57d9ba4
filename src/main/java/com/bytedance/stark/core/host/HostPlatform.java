package com.bytedance.stark.core.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.stark.core.util.Logger;

import java.util.HashMap;

/**
 * Base class for host apps. Each subclass returns fixed strings, and forId maps a host id to one
 * subclass.
 */
public abstract class HostPlatform {


    // Add host id when adding new host
    private static String[] DEFAULT_HOST_IDS = new String[]{"1128", "13","2329","35","1967","1112"};


    public abstract String getScheme();

    public abstract String getDisplayName();

    public abstract String getPackageName();

    public abstract String getHostId();

    public abstract String getShortcutActivity();

    /**
     * Unknown ids map to DefaultHost rather than null. A null hostId throws NullPointerException
     * in the string switch.
     */
    public static HostPlatform forId(String hostId) {
        switch (hostId) {
            case "1128":
                return new DouyinHost();
            case "13":
                return new ToutiaoHost();
            case "35":
                return new ToutiaoLiteHost();
            case "2329":
                return new DouyinLiteHost();
            case "1967":
                return new FanqieHost();
            case "1112":
                return new DouyinLiveHost();
            default:
                return new DefaultHost();
        }
    }

    /**
     * 返回当前设备存在的宿主
     */
    public static String getExistHostAppId(Context context, String appId, String hostId, String autoCandidate, boolean autoAnchor) {
        // Checks candidates in DEFAULT_HOST_IDS order, so an earlier id wins when several hosts
        // are installed.
        return getExistHostAppId(context, appId, hostId, autoCandidate, autoAnchor, DEFAULT_HOST_IDS);
    }

    /**
     * An advanced version of function `getExistHostAppId`, always returning an existing host appid:
     *
     * <p>
     * 1. If current host keeps alive, return the original host appid;
     * <p>
     * 2. If anchoring is not allowed, returning "NoHost";
     * <p>
     * 3. Find first installed host from designated host candidates as mini-app host.
     *
     * @param context        current activity context
     * @param appId          mini-app id, used to look up hosts listed for it
     * @param hostId         desired host platform id
     * @param autoCandidate  cross-mode state, "100" means it must use its own master.
     * @param autoAnchor     whether another installed host may be chosen
     * @param hostCandidates host candidates, first found will be returned.
     */
    public static String getExistHostAppId(Context context, String appId, String hostId, String autoCandidate, boolean autoAnchor, String[] hostCandidates) {
            Logger.debug("IHostPlatform", "getExistHostAppId: " + hostId);
            // A hostId with no class of its own resolves to DefaultHost, so this checks
            // DefaultHost's package.
            if (isInstalled(HostPlatform.forId(hostId).getPackageName(), context)) {
                // return the original host appId if the target host exist in the system
                return hostId;
            } else if ("100".equals(autoCandidate)) {
                //自定义100值，仅使用自己宿主的小程序应用
                return "NoHost";
            } else if (!autoAnchor) {
                return "NoHost";
            } else if (hostCandidates == null) {
                return "NoHost";
            } else {
                // Returns the first installed candidate in array order, or "NoHost" when none is
                // installed.
                for (int i = 0; i < hostCandidates.length; i++) {
                    // candidates listed for this mini app are skipped
                    if (!hostCandidates.equals(hostId) && !isListedForHost(hostCandidates[i], appId)) {
                        HostPlatform target = HostPlatform.forId(hostCandidates[i]);
                        Logger.debug("IHostPlatform", "getExistHostAppId: " + target.getPackageName());
                        if (isInstalled(target.getPackageName(), context)) {
                            Logger.debug("IHostPlatform", "candidate: " + target.getHostId());
                            return target.getHostId();
                        }
                    }
                }
                return "NoHost";
            }

    }

    /**
     * 验证宿主是否已安装
     */
    public static boolean isInstalled(String packageName, Context context) {
        // Stays null when the package is missing, so the method returns false instead of throwing.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
            // host is not installed
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * 宿主是否在whitelist
     */
    private static boolean isListedForHost(String hostId, String hostIdOrigin) {
        boolean result = false;
        // A missing key gives false. An id counts as listed only on an exact string match.
        if (HOST_CANDIDATES.containsKey(hostIdOrigin)){
            String[] strings = HOST_CANDIDATES.get(hostIdOrigin);
            for(int i = 0; i<strings.length; i++){
                if (strings[i].equals(hostId)){
                    result = true;
                }
            }
        }
        return result;
    }

    // 特殊宿主whitelist
    private static HashMap<String, String[]> HOST_CANDIDATES = new HashMap<>();

    static{
        // Maps this key to host ids "13" and "35", which isListedForHost then reports as listed.
        HOST_CANDIDATES.put("YOUR_MINI_APP_ID", new String[]{"13", "35"});
    }
}
