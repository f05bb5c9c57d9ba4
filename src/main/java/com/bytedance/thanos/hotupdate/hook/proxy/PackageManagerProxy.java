/*
 * Builds the answers the package manager hook returns for the host package, using the hot-update
 * package archive, and forwards queries about other packages to the original service.
 * getPackageInfo strips the signature flags and reads a cached archive PackageInfo. It swaps in a
 * copy of the running app's ApplicationInfo that carries the archive's metaData, adds signatures
 * from PackageInfoUtils and fills in missing component process names. getApplicationInfo and
 * resolveContentProvider both build their ApplicationInfo through createApplicationInfo. Archive
 * results are cached per flag value and handed out without copying, so edits made here persist in
 * the cache.
 */
package com.bytedance.thanos.hotupdate.hook.proxy;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.PackageInfoUtils;
import com.bytedance.thanos.hotupdate.util.ThanosHotUpdatePackageManagerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Answers package manager queries for the host package from the hot-update package archive.
 */
public class PackageManagerProxy {
    private static volatile PackageManagerProxy instance;

    /**
     * Keyed by the flags passed to the archive query after the signature bits are removed. A null
     * result is stored too and is fetched again on the next call.
     */
    private HashMap<Integer, PackageInfo> packageInfoCache;

    public PackageManagerProxy() {
        packageInfoCache = new HashMap();
    }

    public static PackageManagerProxy getInstance() {
        if (instance == null) {
            synchronized (PackageManagerProxy.class) {
                if (instance == null) {
                    instance = new PackageManagerProxy();
                }
            }
        }
        return instance;
    }

    public Object getPackageInfo(Context baseContext, Object originPMS, Method method, Object[] args) throws IllegalAccessException,
            InvocationTargetException {
        // Only calls whose first two arguments are a package-name string and a flags number are
        // handled here. Any other shape goes to the original service.
        if (args.length > 1 && args[0] instanceof String && args[1] instanceof Number) {
            // a package name prefixed with "old.thanos" queries the original package
            String packageName = (String) args[0];
            if (packageName.startsWith("old.thanos"))
            {
                // Example: "old.thanosfoo.bar" becomes "foo.bar". args is changed in place and the
                // original service answers.
                args[0] = ((String) args[0]).substring("old.thanos".length());
                return method.invoke(originPMS, args);
            }

            // Packages other than the host's own go to the original service unchanged.
            if (!packageName.equals(baseContext.getPackageName())) {
                return method.invoke(originPMS, args);
            }

            int flags = ((Number) args[1]).intValue();
            int getPackageFlags = 0;

            // signature flags are removed here and fetched separately below
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && ((flags & PackageManager.GET_SIGNING_CERTIFICATES) == PackageManager.GET_SIGNING_CERTIFICATES)) {
                getPackageFlags = PackageManager.GET_SIGNING_CERTIFICATES;
                flags &= (~PackageManager.GET_SIGNING_CERTIFICATES);
            }
            // Example: GET_SIGNATURES|GET_ACTIVITIES (0x40|0x1 = 0x41) leaves 0x1 for the archive
            // query and 0x40 for the signature lookup.
            if ((flags & PackageManager.GET_SIGNATURES) == PackageManager.GET_SIGNATURES) {
                flags &= ~PackageManager.GET_SIGNATURES;
                getPackageFlags |= PackageManager.GET_SIGNATURES;
            }

            // The archive is read with the reduced flags. A null result returns null rather than
            // falling back to the original service.
            PackageInfo packageInfo = getCachedPackageInfo(baseContext, flags, false);
            if (null == packageInfo)
                return null;

            // A copy of the running app's ApplicationInfo replaces the archive's, so only metaData
            // comes from the archive.
            ApplicationInfo applicationInfo = new ApplicationInfo(baseContext.getApplicationInfo());
            applicationInfo.metaData = packageInfo.applicationInfo.metaData;
            packageInfo.applicationInfo = applicationInfo;

            // Signatures are fetched with just the bits removed above. A null result or a failure
            // leaves those fields as they were.
            if (getPackageFlags > 0) {
                try {
                    PackageInfo thanosInfo = PackageInfoUtils.getThanosPackageInfo(getPackageFlags);
                    if (null != thanosInfo) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.signingInfo = thanosInfo.signingInfo;
                        }
                        packageInfo.signatures = thanosInfo.signatures;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Components with no declared process get the current process's name; a declared
            // processName is kept.
            String processName = ThanosGlobals.getProcessName();
            if (packageInfo.activities != null) {
                for (ActivityInfo info : packageInfo.activities) {
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = processName;
                    }
                }
            }

            if (packageInfo.receivers != null) {
                for (ActivityInfo info : packageInfo.receivers) {
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = processName;
                    }
                }
            }

            if (packageInfo.services != null) {
                for (ServiceInfo info : packageInfo.services) {
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = processName;
                    }
                }
            }

            if (packageInfo.providers != null) {
                for (ProviderInfo info : packageInfo.providers) {
                    if (TextUtils.isEmpty(info.processName)) {
                        info.processName = processName;
                    }
                }
            }
            return packageInfo;
        }
        return method.invoke(originPMS, args);
    }

    /**
     * Looks up the provider for the given authority in the hot-update package.
     */
    public Object resolveContentProvider(Context baseContext, Object originPMS, Method method, Object[] args) {
        int params_length = 3;
        // Exactly three arguments are required: an authority string, a numeric flags value and an
        // Integer user id. Otherwise null is returned, which the hook treats as a cue to ask the
        // original service.
        if (args == null || args.length != params_length || !(args[0] instanceof String) || !(args[1] instanceof Number) || !(args[2] instanceof Integer)) {
            CommonLog.logInfo("PackageManagerProxy.resolveContentProvider->params not correct,args: " + args + ", args.length: " + ((null != args) ? args.length : 0));
            return null;
        }

        String authority = (String) args[0];
        int flag = ((Number) args[1]).intValue();
        int userId = (Integer) args[2];

        if (TextUtils.isEmpty(authority)) {
            CommonLog.logInfo("PackageManagerProxy.resolveContentProvider->params not correct,authority is empty");
            return null;
        }

        Log.d("PackageManagerProxy", "PackageManagerProxy.resolveContentProvider: authority: " + authority + ", flags: " + flag + ", userId: " + userId);

        // Archive providers are queried with GET_PROVIDERS only, regardless of the caller's flags.
        PackageInfo packageInfo = ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(PackageManager.GET_PROVIDERS);
        if (packageInfo == null || packageInfo.providers == null) {
            CommonLog.logInfo("PackageManagerProxy.resolveContentProvider->params not correct,packageInfo == null or packageInfo.providers == null");
            return null;
        }

        ProviderInfo targetProviderInfo = null;
        // The first provider whose declared authorities (separated by ';') include the query is used.
        for (ProviderInfo providerInfo : packageInfo.providers) {
            // Example: the authority "a.files;a.data" matches a query for "a.data". Comparison is
            // exact, so "a.dat" does not match.
            if (providerInfo.authority != null && Arrays.asList(providerInfo.authority.split(";")).contains(authority)) {
                targetProviderInfo = providerInfo;
                break;
            }
        }

        if (targetProviderInfo != null) {
            CommonLog.logInfo("PackageManagerProxy.resolveContentProvider->success, providerInfo: " + targetProviderInfo);
            // The matched ProviderInfo is changed in place: its applicationInfo is replaced by one
            // built with the caller's flags.
            targetProviderInfo.applicationInfo = createApplicationInfo(baseContext, flag);
            return targetProviderInfo;
        }

        CommonLog.logInfo("PackageManagerProxy.resolveContentProvider->failed, cannot find provider for authority: " + authority);
        return null;
    }

    public Object getApplicationInfo(Context baseContext, Object originPMS, Method method, Object[] args) throws IllegalAccessException,
            InvocationTargetException {
        // Calls without a package-name string and a flags number go straight to the original
        // service.
        if (args.length < 2 || !(args[0] instanceof String) || !(args[1] instanceof Number)) {
            return method.invoke(originPMS, args);
        }
        String packageName = (String) args[0];
        int flags = ((Number) args[1]).intValue();
        if (!TextUtils.equals(packageName, baseContext.getPackageName())) {
            return method.invoke(originPMS, args);
        }
        return createApplicationInfo(baseContext, flags);
    }

    /**
     * Starts from a copy of the running app's ApplicationInfo. Only when GET_META_DATA is set is
     * the archive read, up to four times in all while the result stays null. If every read returns
     * null, the copy keeps its own metaData.
     */
    private ApplicationInfo createApplicationInfo(@NonNull Context baseContext, int flags) {
        ApplicationInfo info = new ApplicationInfo(baseContext.getApplicationInfo());
        if ((flags & PackageManager.GET_META_DATA) == PackageManager.GET_META_DATA) {

            PackageInfo packageInfo = ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(PackageManager.GET_META_DATA);
            for (int i = 1; i <= 3 && packageInfo == null; i++) {
                packageInfo = ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(PackageManager.GET_META_DATA);
            }
            if (null != packageInfo) {
                info.metaData = packageInfo.applicationInfo.metaData;
            }
        }
        return info;
    }

    /**
     * When usePluginSubPackages is true, a fresh read always replaces the cache entry. A cached
     * GET_META_DATA entry with null metaData is read again once through the recursive call. That
     * call takes the first branch and returns, so it cannot loop.
     */
    private synchronized PackageInfo getCachedPackageInfo(Context context, int flags, boolean usePluginSubPackages) {
        PackageInfo info;
        info = packageInfoCache.get(flags);
        if (info == null || usePluginSubPackages) {
            info = ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(flags);
            packageInfoCache.put(flags, info);
        } else {
            if (flags == PackageManager.GET_META_DATA && info.applicationInfo.metaData == null) {
                return getCachedPackageInfo(context, flags, true);
            }
        }
        return info;
    }
}
