/*
 * ContentProvider used as a meeting point between processes. A client builds a content URI for the
 * target process and sends call with a query method. The provider answers with the singleton
 * stub-manager binder wrapped in BinderParcel, and the client turns it into an AIDL interface. The
 * same call channel, always pointed at the main process, records which processes are in the
 * foreground and reports whether any of them is. The P1 to P4 subclasses give each sub process its
 * own provider class, matching the _P<n> suffix of its authority.
 */
package com.bytedance.thanos.hotupdate.comp.server;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.hotupdate.comp.IActivityStubManager;
import com.bytedance.thanos.hotupdate.comp.IServiceStubManager;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>通过 Provider 的 call 方法在进程之间查询桩管理器，并同步进程的前台状态。</p>
 */

public class CompManagerProvider extends ContentProvider {

    /**
     * Built only in the main process; in other processes it is null. The foreground branches of
     * call check isMainProcess before they use it.
     */
    private final ForegroundProcessTracker foregroundTracker;

    /**
     * Holds the names of processes currently reported as foreground. Its methods are synchronized
     * because provider calls can arrive on several Binder threads.
     */
    private static final class ForegroundProcessTracker {
        private final Set<String> foregroundProcesses = new HashSet<>();

        private synchronized void setProcessForeground(String processName, boolean isForeground) {
            // Empty names are ignored. Marking the same process foreground twice stores it once,
            // and a single background mark removes it.
            if (TextUtils.isEmpty(processName)) {
                return;
            }
            if (isForeground) {
                foregroundProcesses.add(processName);
            } else {
                foregroundProcesses.remove(processName);
            }
        }

        private synchronized boolean hasForegroundProcesses() {
            return foregroundProcesses.size() > 0;
        }
    }

    /**
     * Returns null in four cases: no resolver, no URI for the process, no result bundle, or a
     * bundle without a binder.
     */
    @Nullable
    public static IServiceStubManager rawGetServiceStubManager(@NonNull Context context, @NonNull String processName) {
        IServiceStubManager serviceStubManager = null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            HotUpdateLogger.logDebug(TAG, "rawGetServiceStubManager failed, resolver == null");
            return null;
        } else {
            Uri uri = buildProviderUri(context, processName);
            if (uri == null) {
                HotUpdateLogger.logWarning(TAG, "rawGetServiceStubManager failed, uri == null, return null");
                return null;
            } else {
                HotUpdateLogger.logWarning(TAG, "rawGetServiceStubManager, start call, uri: " + uri +
                        "method: " + METHOD_QUERY_STUB_MANAGER + ", param: " + PARAM_SERVICE_STUB_MANAGER + ", extras: null");
                Bundle result = resolver.call(uri, METHOD_QUERY_STUB_MANAGER, PARAM_SERVICE_STUB_MANAGER, null);
                if (result == null) {
                    HotUpdateLogger.logWarning(TAG, "rawGetServiceStubManager failed, result == null, return null");
                    return null;
                } else {
                    // The bundle needs this class loader to unparcel BinderParcel.
                    result.setClassLoader(CompManagerProvider.class.getClassLoader());
                    BinderParcel binderParcel = result.getParcelable(KEY_STUB_MANAGER);
                    if (binderParcel != null && binderParcel.getBinder() != null) {
                        // asInterface returns the local object when the binder lives in the same
                        // process, and a proxy otherwise.
                        serviceStubManager = IServiceStubManager.Stub.asInterface(binderParcel.getBinder());
                        HotUpdateLogger.logWarning(TAG, "rawGetServiceStubManager success: " + serviceStubManager);
                        return serviceStubManager;
                    } else {
                        HotUpdateLogger.logWarning(TAG, "rawGetServiceStubManager failed, binderParcel == null or binderParcel.getBinder() == null, return null");
                        return serviceStubManager;
                    }
                }
            }
        }
    }

    /**
     * Same flow as rawGetServiceStubManager, but it asks for activity_stub_manager.
     */
    public static IActivityStubManager rawGetActivityStubManager(@NonNull Context context, @NonNull String processName) {
        IActivityStubManager activityStubManager = null;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            HotUpdateLogger.logDebug(TAG, "rawGetActivityStubManager failed, resolver == null");
            return null;
        } else {
            Uri uri = buildProviderUri(context, processName);
            if (uri == null) {
                HotUpdateLogger.logWarning(TAG, "rawGetActivityStubManager failed, uri == null, return null");
                return null;
            } else {
                HotUpdateLogger.logWarning(TAG, "rawGetActivityStubManager, start call, uri: " + uri +
                        "method: " + METHOD_QUERY_STUB_MANAGER + ", param: " + PARAM_ACTIVITY_STUB_MANAGER + ", extras: null");
                Bundle result = resolver.call(uri, METHOD_QUERY_STUB_MANAGER, PARAM_ACTIVITY_STUB_MANAGER, null);
                if (result == null) {
                    HotUpdateLogger.logDebug(TAG, "rawGetActivityStubManager failed, result == null, return null");
                    return null;
                } else {
                    result.setClassLoader(CompManagerProvider.class.getClassLoader());
                    BinderParcel binderParcel = result.getParcelable(KEY_STUB_MANAGER);
                    if (binderParcel != null && binderParcel.getBinder() != null) {
                        activityStubManager = IActivityStubManager.Stub.asInterface(binderParcel.getBinder());
                        HotUpdateLogger.logWarning(TAG, "rawGetActivityStubManager success: " + activityStubManager);
                        return activityStubManager;
                    } else {
                        HotUpdateLogger.logDebug(TAG, "rawGetActivityStubManager failed, binderParcel == null || binderParcel.getBinder() == null, return null");
                        return activityStubManager;
                    }
                }
            }
        }
    }

    /**
     * Always addresses the main-process provider, whatever process calls it. The empty arg is not
     * read by that branch.
     */
    public static void markProcessInForeground(@NonNull String processName, boolean foreground) {
        Uri uri = buildProviderUri(ThanosGlobals.hostContext, ThanosGlobals.getMainProcessName());
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PROCESS_NAME, processName);
        bundle.putBoolean(KEY_PROCESS_IN_FOREGROUND, foreground);
        ThanosGlobals.hostContext.getContentResolver().call(
                uri,
                METHOD_NAME_MARK_PROCESS_IN_FOREGROUND,
                "",
                bundle);
    }

    /**
     * Asks the main process whether any process is marked foreground. A null result reads as
     * false.
     */
    public static boolean isAppInForeground() {
        Uri uri = buildProviderUri(ThanosGlobals.hostContext, ThanosGlobals.getMainProcessName());
        Bundle result = ThanosGlobals.hostContext.getContentResolver()
                .call(uri, METHOD_NAME_IS_APPLICATION_IN_FOREGROUND, "", null);
        if (result != null) {
            return result.getBoolean(KEY_PROCESS_IN_FOREGROUND, false);
        }
        return false;
    }

    /**
     * The main process maps to "<package>.hotupdate.comp.CompManagerProvider". Any other process
     * must appear in IncrementComponentManager's mapping and maps to
     * "<package>.CompManagerProvider_<suffix>"; if it does not appear, the result is null.
     * Manifest authorities have to follow these two forms.
     */
    @Nullable
    private static Uri buildProviderUri(@NonNull Context context, @NonNull String processName) {
        String authority;
        String packageName = context.getPackageName();
        if (TextUtils.equals(processName, ThanosGlobals.getMainProcessName())) {
            authority = String.format("%s.hotupdate.comp.CompManagerProvider", packageName);
        } else {
            if (!IncrementComponentManager.hasProcessMapping(processName)) {
                HotUpdateLogger.logWarning(TAG, "buildCompManagerProviderUri: not main process && not increment process, return null");
                return null;
            } else {
                String stubProcessName = IncrementComponentManager.getStubProcessName(processName);
                // 取 ":thanos" 之后的部分作为 authority 的后缀
                int suffixIndex = stubProcessName.indexOf(":thanos");
                String suffix = stubProcessName.substring(suffixIndex + ":thanos".length());
                authority = String.format("%s.CompManagerProvider_%s", packageName, suffix);
            }
        }
        return new Uri.Builder().scheme("content").authority(authority).build();
    }

    /**
     * The client methods and call below share these method names and keys, so both sides must use
     * the same strings.
     */
    private static final String METHOD_QUERY_STUB_MANAGER = "method_query_stub_manager";
    private static final String METHOD_NAME_MARK_PROCESS_IN_FOREGROUND = "method_name_mark_process_in_foreground";
    private static final String METHOD_NAME_IS_APPLICATION_IN_FOREGROUND = "method_name_is_application_in_foreground";

    private static final String TAG = "CompManagerProvider";
    private static final String KEY_STUB_MANAGER = "key_stub_manager";

    private static final String PARAM_ACTIVITY_STUB_MANAGER = "activity_stub_manager";
    private static final String PARAM_SERVICE_STUB_MANAGER = "service_stub_manager";
    private static final String KEY_PROCESS_IN_FOREGROUND = "key_process_in_foreground";
    private static final String KEY_PROCESS_NAME = "key_process_name";

    /**
     * Runs in every process that hosts one of these providers. If hostContext is not yet set, no
     * tracker is built.
     */
    public CompManagerProvider() {
        if (ThanosGlobals.hostContext != null && ProcessUtils.isMainProcess(ThanosGlobals.hostContext)) {
            foregroundTracker = new ForegroundProcessTracker();
        } else {
            foregroundTracker = null;
        }
    }

    @Override
    public boolean onCreate() {
        // Returns false and does nothing here; the tracker is already built in the constructor.
        return false;
    }

    /**
     * Dispatches on the method name. A null method, an unknown method, and any branch that breaks
     * out of the switch all return null.
     */
    @Nullable
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        HotUpdateLogger.logWarning(TAG, "CompManagerProvider.call, method: " + method + ", arg: " + arg + ", extras: " + extras);
        if (method == null) {
            return null;
        }
        switch (method) {
            case METHOD_QUERY_STUB_MANAGER: {
                // arg picks the singleton. The first activity query in a process creates
                // ActivityStubManagerService, which scans that process's stub activities.
                IBinder binder = queryStubManager(arg);
                if (binder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_STUB_MANAGER, new BinderParcel(binder));
                    return bundle;
                }
                break;
            }
            case METHOD_NAME_MARK_PROCESS_IN_FOREGROUND: {
                // Only the main process keeps foreground state. This check comes first because the
                // tracker is null in other processes.
                if (extras == null || !ProcessUtils.isMainProcess(ThanosGlobals.hostContext)) {
                    return null;
                }
                String processName = extras.getString(KEY_PROCESS_NAME);
                boolean isInForeground = extras.getBoolean(KEY_PROCESS_IN_FOREGROUND, false);
                if (!TextUtils.isEmpty(processName)) {
                    foregroundTracker.setProcessForeground(processName, isInForeground);
                }
                break;
            }
            case METHOD_NAME_IS_APPLICATION_IN_FOREGROUND: {
                // Only the main process answers. Elsewhere the branch falls through to null, which
                // isAppInForeground reads as false.
                if (ProcessUtils.isMainProcess(ThanosGlobals.hostContext)) {
                    Bundle result = new Bundle();
                    boolean inForeground = foregroundTracker.hasForegroundProcesses();
                    result.putBoolean(KEY_PROCESS_IN_FOREGROUND, inForeground);
                    return result;
                }
                break;
            }
            default: {
                HotUpdateLogger.logWarning(TAG, "CompManagerProvider.call, unknown method: " + method);
            }
        }
        return null;
    }

    /**
     * Returns a singleton as an IBinder. A null or unknown type returns null, so the client gets
     * an empty result.
     */
    private IBinder queryStubManager(String arg) {
        if (arg == null) {
            HotUpdateLogger.logWarning(TAG, "queryStubManager, but type == null, type: " + arg);
            return null;
        }
        switch (arg) {
            case PARAM_ACTIVITY_STUB_MANAGER:
                return ActivityStubManagerService.getInstance();
            case PARAM_SERVICE_STUB_MANAGER:
                return ServiceStubManager.getInstance();
            default:
                HotUpdateLogger.logWarning(TAG, "queryStubManager, unknown type: " + arg);
                return null;
        }
    }

    /**
     * The data operations are required by ContentProvider but do nothing: they return null or 0.
     */
    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    // 以下是匹配进程所需的类，最大可以能支持到 4 个子进程
    // 支持更多个进程的话，需要更改 provider 的个数
    // 匹配相应的 provider
    public static final class CompManagerProvider_P1 extends CompManagerProvider {

    }

    /**
     * Each subclass name ends with the same P<n> that buildProviderUri appends to the authority.
     */
    public static final class CompManagerProvider_P2 extends CompManagerProvider {

    }

    public static final class CompManagerProvider_P3 extends CompManagerProvider {

    }

    public static final class CompManagerProvider_P4 extends CompManagerProvider {

    }

}
