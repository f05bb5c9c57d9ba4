/*
 * Redirects content-provider requests for incrementally added providers to the stub authorities
 * served by BaseStubProvider. invokeHook takes an intercepted provider-acquire call: it swaps the
 * authority argument for a stub authority, invokes the original method, on Android 12 and later
 * waits for a remote holder to be published, then replaces the holder's provider with a proxy.
 * That proxy puts the real target into a URI query parameter for query, insert, bulkInsert, delete
 * and update, and into the extras for call. BaseStubProvider reads it back from there.
 * invokeGetType rewrites getType requests the same way.
 */
package com.bytedance.thanos.hotupdate.comp.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;
import com.bytedance.thanos.hotupdate.util.ThanosHotUpdatePackageManagerUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProviderStubManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ProviderStubManager instance = null;

    /**
     * Filled once by the constructor; getProviders returns this same list, not a copy.
     */
    private List<ProviderInfo> providers;
    private int flags;

    private ProviderStubManager() {
        providers = new ArrayList<>();
        flags = 16777216;
        collectProviders();
    }

    /**
     * Double-checked locking, so collectProviders runs only for the first caller.
     */
    public static ProviderStubManager getInstance() {
        if (instance == null) {
            synchronized (ProviderStubManager.class) {
                if (instance == null) {
                    instance = new ProviderStubManager();
                }
            }
        }
        return instance;
    }

    public List<ProviderInfo> getProviders() {
        return providers;
    }

    private void addProvider(ProviderInfo py) {
        providers.add(py);
    }

    /**
     * Reads the providers declared in the package archive and keeps those that run in the current
     * process or in its stub process. A provider with no processName counts as main-process. If
     * the current process name is unknown, the main process name is used, so in that case
     * main-process providers are collected.
     */
    private void collectProviders() {
        PackageInfo packageInfo = ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(PackageManager.GET_PROVIDERS);
        if (packageInfo == null || packageInfo.providers == null || packageInfo.applicationInfo == null) {
            return;
        }
        String currentProcessName = ThanosGlobals.getCurrentProcessName();
        if (TextUtils.isEmpty(currentProcessName)) {
            currentProcessName = ThanosGlobals.getMainProcessName();
        }
        String currentStubProcessName = IncrementComponentManager.getStubProcessName(currentProcessName);
        for (ProviderInfo p : packageInfo.providers) {
            String processName = TextUtils.isEmpty(p.processName) ? ThanosGlobals.getMainProcessName() : p.processName;
            if (TextUtils.equals(currentProcessName, processName) || TextUtils.equals(currentStubProcessName, processName)) {
                addProvider(p);
            }
        }
    }

    /**
     * On Android 10 and later, and on P previews, the authority has a fixed position: index 2.
     * Earlier versions use the first non-empty String argument instead. Null or empty args give
     * -1.
     */
    private int findAuthorityIndex(Object[] args) {
        if (args != null && args.length > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.PREVIEW_SDK_INT > 0)) {
                // Android 10 / Android P preview
                return 2;
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && args[i] instanceof String && ((String) args[i]).length() > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first parameter position whose type is the given class or a subtype, or -1 when
     * types is null or nothing matches.
     */
    private int indexOfAssignable(Class[] types, Class assignableClass) {
        if (types == null) {
            return -1;
        }
        for (int i = 0; i < types.length; ++i) {
            if (assignableClass.isAssignableFrom(types[i])) {
                return i;
            }
        }
        return -1;
    }

    @SuppressLint("WrongConstant")
    private void rewriteAuthority(Object[] args) {
        int authIndex = findAuthorityIndex(args);
        if (authIndex < 0 || authIndex >= args.length) {
            HotUpdateLogger.logError("ProviderStubManagerN", " authIndex invalid");
            return;
        }
        String stubAuthority = getStubAuthority((String) args[authIndex]);
        if (!TextUtils.isEmpty(stubAuthority)) {
            args[authIndex] = stubAuthority;
        }
    }

    /**
     * Returns null for an empty or unregistered authority; otherwise the stub authority for the
     * process the target provider runs in.
     */
    public String getStubAuthority(@NonNull String targetAuthority) {
        if (TextUtils.isEmpty(targetAuthority)) {
            return null;
        }
        ProviderInfo providerInfo = IncrementComponentManager.getProviderInfo(targetAuthority);
        if (providerInfo == null) {
            return null;
        }
        HotUpdateLogger.logWarning("ProviderStubManagerN", String.format("targetProvider = %s, stubProvider = %s", targetAuthority, buildStubAuthority(providerInfo.processName)));
        return buildStubAuthority(providerInfo.processName);
    }

    /**
     * The main process maps to P0; other processes use IncrementComponentManager's suffix, and
     * replace() shortens its prefix to plain P. A suffix ending in P2 therefore yields
     * "<package>.hotupdate.comp.provider.P2.STUB_AUTHORITY", which matches stubAuthorityRegex and
     * the P2 stub class.
     */
    private String buildStubAuthority(String targetProcessName) {
        String stubProcessName;
        if (ProcessUtils.isMainProcessName(ThanosGlobals.context, targetProcessName)) {
            stubProcessName = "P0";
        } else {
            stubProcessName = IncrementComponentManager.getProcessSuffix(targetProcessName);
        }
        // An empty suffix throws here, so an unmapped process fails at once instead of producing
        // an authority with no P part.
        if (TextUtils.isEmpty(stubProcessName)) {
            throw new RuntimeException("stubProcessName is empty!! targetProcessName is " + targetProcessName);
        }
        return String.format(BaseStubProvider.stubAuthorityFormat,
                stubProcessName.replace("thanosP", "P"));
    }

    /**
     * Used for the proxy's call(): the argument count picks the extras position (the last
     * argument) and, for five or six arguments, the position of an authority String (1 or 2),
     * which is set to the stub authority. Missing extras are replaced with a new Bundle, so
     * BaseStubProvider.callTarget always finds the target key.
     */
    private void putTargetAuthority(Object[] varArgs, String targetAuthority, String stubAuthority) {
        if (varArgs == null) {
            return;
        }
        int argIndex = -1;
        int authorityIndex = -1;
        switch (varArgs.length) {
            case 4:
                argIndex = 3;
                break;
            case 5:
                argIndex = 4;
                authorityIndex = 1;
                break;
            case 6:
                argIndex = 5;
                authorityIndex = 2;
                break;
        }
        Bundle extras;
        if (varArgs[argIndex] != null && varArgs[argIndex] instanceof Bundle) {
            extras = (Bundle) varArgs[argIndex];
        } else {
            extras = new Bundle();
            varArgs[argIndex] = extras;
        }
        if (authorityIndex >= 0 && varArgs[authorityIndex] != null && varArgs[authorityIndex] instanceof String) {
            varArgs[authorityIndex] = stubAuthority;
        }
        extras.putString("thanos_target_authority", targetAuthority);
    }

    private void rewriteUriArg(Class[] parameterTypes, Object[] varArgs, String stubAuthority) {
        int idx = indexOfAssignable(parameterTypes, Uri.class);
        if (idx == -1) {
            return;
        }
        Uri uri = (Uri) varArgs[idx];
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .authority(stubAuthority)
                .path(uri.getPath())
                .encodedQuery(uri.getEncodedQuery())
                .fragment(uri.getFragment())
                .appendQueryParameter("thanos_target_authority", uri.getAuthority());
        Uri newUri = builder.build();
        varArgs[idx] = newUri;
    }

    public Object invokeHook(final Object o, final Method method, final Object[] args) throws IllegalAccessException, InterruptedException, InvocationTargetException {
        // The original authority is read before rewriteAuthority, because the proxy below must tag
        // every request with it.
        final int authIndex = findAuthorityIndex(args);
        final String authority = (String) args[authIndex];
        rewriteAuthority(args);
        Object result = method.invoke(o, args);
        final String stubAuthority = (String) args[authIndex];
        // A null holder, or an authority that wasn't rewritten to a stub, is returned unwrapped.
        if (result == null || !stubAuthority.matches(BaseStubProvider.stubAuthorityRegex)) {
            return result;
        }
        Object realProvider = FieldUtils.getField(result, "provider");
        // From Android 12, a non-local holder can come back with a null provider while publication
        // is still pending. The pending key is fetched with the authority and args[3] as the int
        // argument, and its mLock/mHolder are then read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean mLocal = (boolean) FieldUtils.getField(result, "mLocal", true);
            if (result != null && realProvider == null && !mLocal) {
                // Wait until the remote provider holder has been published
                Object currentActivityThread = ActivityThreadHelper.getCurrentActivityThread();
                Object ContentProviderHolder = MethodUtils.invokeMethod(
                        currentActivityThread,
                        "getGetProviderKey",
                        true,
                        new Object[]{args[authIndex], args[3]},
                        new Class[]{String.class, int.class}
                );
                Object mLock = FieldUtils.getField(ContentProviderHolder, "mLock", true);
                synchronized (mLock) {
                    result = FieldUtils.getField(ContentProviderHolder, "mHolder", true);
                    if (result == null) {
                        // Uses ContentResolver's own ready timeout when reflection can read it,
                        // otherwise 20 * 1000 = 20000 ms.
                        Integer CONTENT_PROVIDER_READY_TIMEOUT_MILLIS = (Integer) FieldUtils.getStaticField(ContentResolver.class, "CONTENT_PROVIDER_READY_TIMEOUT_MILLIS", true);
                        if (CONTENT_PROVIDER_READY_TIMEOUT_MILLIS == null) {
                            CONTENT_PROVIDER_READY_TIMEOUT_MILLIS = 20 * 1000;
                        }
                        // A single timed wait, then one re-read. If mHolder is still null,
                        // realProvider stays null and the null result is returned below.
                        mLock.wait(CONTENT_PROVIDER_READY_TIMEOUT_MILLIS);
                        result = FieldUtils.getField(ContentProviderHolder, "mHolder", true);
                    }
                }
                if (result != null) {
                    realProvider = FieldUtils.getField(result, "provider");
                }
            }
        }
        // Copied into a final local so the anonymous handler can capture it.
        final Object targetProvider = realProvider;
        if (targetProvider == null) {
            return result;
        }
        // The proxy implements every interface of the real provider object. Only the six listed
        // method names are changed; every other method is passed through with its arguments
        // unchanged.
        FieldUtils.setField(result, "provider", ProxyUtils.newProxy(ProxyUtils.getAllInterfaces(targetProvider.getClass()), new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] proxyArgs) throws IllegalAccessException, InvocationTargetException {
                int index;
                switch (method.getName()) {
                    case "call":
                        index = 0;
                        break;
                    case "query":
                        index = 1;
                        break;
                    case "insert":
                        index = 2;
                        break;
                    case "bulkInsert":
                        index = 3;
                        break;
                    case "delete":
                        index = 4;
                        break;
                    case "update":
                        index = 5;
                        break;
                    default:
                        index = -1;
                        break;
                }
                switch (index) {
                    case 0:
                        // args[authIndex] now holds the stub authority, while authority keeps the
                        // real one.
                        putTargetAuthority(proxyArgs, authority, (String) args[authIndex]);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        rewriteUriArg(method.getParameterTypes(), proxyArgs, (String) args[authIndex]);
                        break;
                    default:
                        break;
                }
                // An insert with null ContentValues returns null, and an update with null
                // ContentValues returns -1, without reaching the provider.
                if ((method.getName().equals("insert") &&
                        proxyArgs[indexOfAssignable(method.getParameterTypes(), ContentValues.class)] == null)) {
                    return null;
                } else if ((method.getName().equals("update") &&
                        proxyArgs[indexOfAssignable(method.getParameterTypes(), ContentValues.class)] == null)) {
                    return -1;
                }

                return method.invoke(targetProvider, proxyArgs);
            }
        }));
        return result;
    }


    /**
     * Leaves the call to the original method when the first argument isn't a Uri, has no
     * authority, names an unregistered provider, or already carries the target parameter. That
     * last check keeps the URI that BaseStubProvider.getType forwards from being rewritten a
     * second time. Otherwise the same stub-plus-parameter URI as rewriteUriArg is built and
     * resolved through the ContentResolver.
     */
    public Object invokeGetType(Object o, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        if (!(args[0] instanceof Uri)) {
            return method.invoke(o, args);
        }
        Uri uri = (Uri) args[0];
        if (uri.getAuthority() == null) {
            return method.invoke(o, args);
        }
        ProviderInfo providerInfo = IncrementComponentManager.getProviderInfo(uri.getAuthority());
        if (providerInfo == null) {
            return method.invoke(o, args);
        }
        if (uri.getQuery() != null && uri.getQuery().contains("thanos_target_authority")) {
            return method.invoke(o, args);
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .authority(buildStubAuthority(providerInfo.processName))
                .path(uri.getPath())
                .encodedQuery(uri.getEncodedQuery())
                .fragment(uri.getFragment())
                .appendQueryParameter("thanos_target_authority", uri.getAuthority());
        return ThanosGlobals.context.getContentResolver().getType(builder.build());
    }
}
