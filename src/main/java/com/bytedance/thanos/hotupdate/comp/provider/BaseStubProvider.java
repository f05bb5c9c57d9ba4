/*
 * Forwards content-provider requests that arrive at a stub authority to the real provider named in
 * the request. Each query, type, insert, delete, update and file method uses resolveTargetUri to
 * read the target authority from the URI's query parameter and rebuild the URI with it. The
 * rebuilt URI then either goes through the ContentResolver or, when findLocalProvider finds a
 * FileProvider instance in this process, that instance is called directly. call() instead reads
 * the target from the extras Bundle. A target unknown to IncrementComponentManager gets null or -1
 * back.
 */
package com.bytedance.thanos.hotupdate.comp.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.io.FileNotFoundException;
import java.util.Map;

public class BaseStubProvider extends ContentProvider {

    /**
     * Matches authorities produced by stubAuthorityFormat whose suffix is P followed by one digit,
     * such as the package name plus ".hotupdate.comp.provider.P3.STUB_AUTHORITY".
     */
    public static final String stubAuthorityRegex = ThanosGlobals.application.getPackageName() + ".hotupdate.comp.provider.P[0-9]" + ".STUB_AUTHORITY";
    /**
     * %s receives the process suffix (P0, P1, ...) chosen by
     * ProviderStubManager.buildStubAuthority.
     */
    public static final String stubAuthorityFormat = ThanosGlobals.application.getPackageName() + ".hotupdate.comp.provider.%s" + ".STUB_AUTHORITY";

    /**
     * Taken from the runtime class, so every nested subclass logs under "StubProvider".
     */
    private final String tag = getClass().getSimpleName();

    @Override
    public boolean onCreate() {
        HotUpdateLogger.logWarning(tag, "onCreate");
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        HotUpdateLogger.logWarning(tag, "query");
        // A null result means the URI carries no target authority, or one that isn't registered.
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            return null;
        }
        ContentProvider provider = findLocalProvider(newUri.getAuthority());
        // A null provider (nothing found locally) or any non-FileProvider goes through the
        // ContentResolver with the rewritten URI; a local FileProvider is called directly with the
        // original stub URI, query parameter included.
        if (!(provider instanceof FileProvider)) {
            return getContext().getContentResolver().query(newUri, projection, selection, selectionArgs, sortOrder);
        } else {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        HotUpdateLogger.logWarning(tag, "getType");
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            return null;
        }
        ContentProvider provider = findLocalProvider(newUri.getAuthority());
        if (!(provider instanceof FileProvider)) {
            return getContext().getContentResolver().getType(newUri);
        } else {
            return provider.getType(uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        HotUpdateLogger.logWarning(tag, "insert");
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            return null;
        }
        // Unlike query and delete, insert never looks for a local provider and always goes through
        // the resolver.
        return getContext().getContentResolver().insert(newUri, values);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        HotUpdateLogger.logWarning(tag, "delete");
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            // -1 signals an unresolved target, which a real delete (0 or more rows) never returns.
            return -1;
        }
        ContentProvider provider = findLocalProvider(newUri.getAuthority());
        if (!(provider instanceof FileProvider)) {
            return getContext().getContentResolver().delete(newUri, selection, selectionArgs);
        } else {
            return provider.delete(uri, selection, selectionArgs);
        }
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        HotUpdateLogger.logWarning(tag, "update");
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            return -1;
        }
        return getContext().getContentResolver().update(newUri, values, selection, selectionArgs);
    }

    /**
     * Maps the authority to its ProviderInfo, builds the ComponentName, and reads the live
     * instance through reflection: first the entry for that component in the ActivityThread's
     * mLocalProvidersByName map, then that entry's mLocalProvider field. It returns null when the
     * info lacks a name or package, no matching instance exists, or any reflective step fails.
     */
    @Nullable
    public ContentProvider findLocalProvider(@NonNull String authority) {
        ProviderInfo info = IncrementComponentManager.getProviderInfo(authority);
        if (info == null || TextUtils.isEmpty(info.name) || TextUtils.isEmpty(info.packageName)) {
            return null;
        }
        // Every Throwable is swallowed, so missing fields or a missing map entry simply yield
        // null.
        try {
            ComponentName component = new ComponentName(info.packageName, info.name);
            Object mProviderMap = FieldUtils.getField(ActivityThreadHelper.getCurrentActivityThread(), "mLocalProvidersByName");
            if (mProviderMap instanceof Map) {
                Map map = (Map) mProviderMap;
                Object localInfo = map.get(component);
                Object mLocalProvider = FieldUtils.getField(localInfo, "mLocalProvider");
                if (mLocalProvider instanceof ContentProvider) {
                    return (ContentProvider) mLocalProvider;
                }
            }
        } catch (Throwable ignored) {

        }
        return null;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        HotUpdateLogger.logWarning(tag, "openFile(Uri uri, String mode)");
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            return null;
        }
        ContentProvider provider = findLocalProvider(newUri.getAuthority());
        // No ContentResolver fallback here: without a provider instance in this process the file
        // can't be opened and null is returned.
        if (provider == null) {
            return null;
        } else {
            return provider.openFile(newUri, mode);
        }
    }

    @Nullable
    @Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @Nullable Bundle opts, @Nullable CancellationSignal signal) throws FileNotFoundException {
        HotUpdateLogger.logWarning(tag, "openTypedAssetFile");
        Uri newUri = resolveTargetUri(uri);
        if (newUri == null || getContext() == null) {
            return null;
        }
        ContentProvider provider = findLocalProvider(newUri.getAuthority());
        // The four-argument resolver call with a CancellationSignal needs KitKat, so older
        // versions and local FileProviders use ContentProvider's default, which ends up in this
        // class's openFile with the stub URI.
        if ((provider instanceof FileProvider) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        } else {
            return getContext().getContentResolver().openTypedAssetFileDescriptor(newUri, mimeTypeFilter, opts, signal);
        }
    }

    /**
     * The authority-taking overload ignores its authority, because the real target travels in the
     * extras.
     */
    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        return callTarget(method, arg, extras);
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        return callTarget(method, arg, extras);
    }

    /**
     * The target comes from the extras rather than a URI, so this is only reached by calls routed
     * through ProviderStubManager's putTargetAuthority. The rebuilt URI holds only the scheme and
     * the authority.
     */
    private Bundle callTarget(String method, String arg, Bundle extras) {
        HotUpdateLogger.logWarning(tag, "call");
        String targetAuthority = null;
        if (extras != null) {
            targetAuthority = extras.getString("thanos_target_authority");
        }
        if (targetAuthority == null || getContext() == null || !isIncrementAuthority(targetAuthority)) {
            return null;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(targetAuthority).build();
        // extras is non-null here, because targetAuthority could only be set from it. Removing the
        // key hands the real provider the caller's own extras.
        extras.remove("thanos_target_authority");
        return getContext().getContentResolver().call(uri, method, arg, extras);
    }

    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        HotUpdateLogger.logWarning(tag, "bulkInsert");
        Uri newUri = resolveTargetUri(url);
        if (newUri == null || getContext() == null) {
            return -1;
        }
        return getContext().getContentResolver().bulkInsert(newUri, values);
    }

    private Uri resolveTargetUri(@NonNull Uri uri) {
        String targetAuthority = uri.getQueryParameter("thanos_target_authority");
        if (TextUtils.isEmpty(targetAuthority) || !isIncrementAuthority(targetAuthority)) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .authority(targetAuthority)
                .path(uri.getPath())
                .encodedQuery(uri.getEncodedQuery())
                .fragment(uri.getFragment());
        return builder.build();
    }

    /**
     * Registration with IncrementComponentManager is the only test for a valid target, for URIs
     * and call extras alike.
     */
    private static boolean isIncrementAuthority(String authority) {
        return IncrementComponentManager.getProviderInfo(authority) != null;
    }

    /**
     * P0 to P4 each wrap an identical StubProvider. The wrapper name fills the %s of
     * stubAuthorityFormat, and buildStubAuthority gives the main process P0.
     */
    public static class P0 {
        public static class StubProvider extends BaseStubProvider {
        }
    }

    public static class P1 {
        public static class StubProvider extends BaseStubProvider {
        }
    }

    public static class P2 {
        public static class StubProvider extends BaseStubProvider {
        }
    }

    public static class P3 {
        public static class StubProvider extends BaseStubProvider {
        }
    }

    public static class P4 {
        public static class StubProvider extends BaseStubProvider {
        }
    }


}
