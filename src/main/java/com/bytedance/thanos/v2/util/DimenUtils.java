/*
 * Looks up a dimen resource by name in the app's own package and returns its stored float value,
 * or null when no such resource exists or it cannot be read.
 */
package com.bytedance.thanos.v2.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.NonNull;

public class DimenUtils {
    
    public static Float readFloatDimen(@NonNull Context context, @NonNull String dimenName) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(dimenName, "dimen", context.getPackageName());
        // getIdentifier returns 0 when nothing matches, so a non-positive id means the dimen is
        // not defined.
        if (id <= 0) {
            return null;
        }
        try {
            TypedValue typedValue = new TypedValue();
            resources.getValue(id, typedValue, true);
            return typedValue.getFloat();
        } catch (Throwable ignore) {
            return null;
        }
    }
}
