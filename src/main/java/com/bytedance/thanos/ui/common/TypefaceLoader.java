/*
 * Loads typefaces from app assets through a string resource whose value is the asset path.
 * loadTypefaceByName turns the name into a string resource id, loadTypefaceById reads the path
 * from it, and loadTypefaceFromAsset adds ".ttf" when missing and creates the typeface. Results
 * are cached by path in a shared map under a lock. Unknown names, empty paths and assets that fail
 * to load give null.
 */
package com.bytedance.thanos.ui.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.util.CommonLog;

import java.util.HashMap;
import java.util.Map;

public class TypefaceLoader {
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    @Nullable
    public static Typeface loadTypefaceByName(@NonNull Context context, @NonNull String typefaceName) {
        Resources res = context.getResources();
        if (res == null) return null;
        // getIdentifier returns 0 for an unknown name, which loadTypefaceById turns into null.
        int resourceId = res.getIdentifier(typefaceName, "string", context.getPackageName());
        return loadTypefaceById(context, resourceId);
    }

    @Nullable
    public static Typeface loadTypefaceById(@NonNull Context context, int resourceId) {
        if (resourceId <= 0) return null;
        Resources res = context.getResources();
        if (res == null) return null;
        final String path = res.getString(resourceId);
        return loadTypefaceFromAsset(context, path);
    }

    @Nullable
    public static Typeface loadTypefaceFromAsset(@NonNull Context context, @NonNull String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // For example, a resource value "fonts/title" becomes the asset path "fonts/title.ttf",
        // which is also the cache key.
        if (!path.endsWith(".ttf")) {
            path += ".ttf";
        }
        synchronized (typefaceCache) {
            if (typefaceCache.containsKey(path)) {
                return typefaceCache.get(path);
            }

            AssetManager am = context.getApplicationContext().getAssets();
            if (am == null) return null;
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(am, path);
                if (typeface != null) {
                    // Only successful loads are cached, so a missing asset is looked up again on
                    // each call.
                    typefaceCache.put(path, typeface);
                }
            } catch (Throwable t) {
                CommonLog.logError("typeface not found", t);
            }

            return typeface;
        }
    }
}
