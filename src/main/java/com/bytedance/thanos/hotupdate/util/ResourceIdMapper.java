/*
 * Translates resource ids from the hot-update package to the matching ids in the old resources by
 * going through resource names. The current context's resources turn an id into its full name, and
 * ThanosApplication.oldResources looks that name up in the app's package.
 * invokeWithResourceIdMapping applies this mapping to the third and fourth arguments of an
 * intercepted call and then runs the call.
 */
package com.bytedance.thanos.hotupdate.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.CommonLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ResourceIdMapper {

    public static Object invokeWithResourceIdMapping(Object receiver, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        // Needs at least four arguments; both ids are replaced only when both are Integer,
        // otherwise the call runs unchanged.
        if (args[2] instanceof Integer && args[3] instanceof Integer) {
            int id = (int) args[2];
            // A failed mapping gives 0, and that 0 is passed on to the call.
            args[2] = mapResourceId(id);
            id = (int) args[3];
            args[3] = mapResourceId(id);
        }
        return method.invoke(receiver, args);
    }

    public static int mapResourceId(int resId) {
        // Ids below the app package range are not remapped
        if (resId < 0x7F00_0000) {
            return resId;
        }

        Context context = ThanosGlobals.context;
        if (context == null) {
            // Every failure path returns 0, and getIdentifier also returns 0 for a name it cannot
            // find, so 0 always means no mapping.
            return 0;
        }

        String hotUpdateApkResourcesName;
        try {
            hotUpdateApkResourcesName = context.getResources().getResourceName(resId);
        } catch (Throwable ignored) {
            CommonLog.logError("ResourceIDHotUpdate2BaseMapUtils#map. " +
                    "The resource name corresponding to the new package resource id cannot be found " + resId, ignored);
            return 0;
        }
        if (TextUtils.isEmpty(hotUpdateApkResourcesName)) {
            CommonLog.logDebug2("ResourceIDHotUpdate2BaseMapUtils#map. " +
                    "The resource name corresponding to the new package resource id was empty, id: " + resId);
            return 0;
        }

        Resources oldResources = ThanosApplication.oldResources;
        if (oldResources == null) {
            CommonLog.logDebug2("ResourceIDHotUpdate2BaseMapUtils#map. " +
                    "ThanosApplication.oldResources is null");
            return 0;
        }

        int baseResId;
        try {
            // The full name, such as "app:layout/main", already carries the package and type, so
            // the type argument is null.
            baseResId = oldResources.getIdentifier(hotUpdateApkResourcesName, null, context.getPackageName());
        } catch (Throwable ignored) {
            CommonLog.logError("ResourceIDHotUpdate2BaseMapUtils#map. " +
                    "The old resource id  cannot be found, hotUpdateApkResourcesName: " + hotUpdateApkResourcesName, ignored);
            return 0;
        }
        return baseResId;
    }

}
