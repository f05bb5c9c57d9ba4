/*
 * Wraps the binder held in a ShortcutManager's mService field in a dynamic proxy. Before shortcuts
 * are handed on, each ShortcutInfo's icon is rebuilt from a resource id translated by
 * ResourceIdMapper. The proxy answers toString with a "T_HOOK->" prefix, and hookShortcutManager
 * checks that prefix to avoid wrapping the same service twice. invoke repairs icons for the
 * list-taking calls through fixShortcutList and for pushDynamicShortcut through fixPushedShortcut.
 * Both end in fixShortcutIcon, and the call is then forwarded unchanged to the wrapped target.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;
import com.bytedance.thanos.hotupdate.util.ResourceIdMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Proxies the ShortcutManager service so that the icon resource ids of shortcuts
 * are remapped before they are passed on.
 */
public class ShortcutManagerHook implements InvocationHandler {

    /**
     * The original service binder. Every proxied call, including the repaired ones, is forwarded
     * to it.
     */
    @NonNull
    private final Object target;

    /**
     * Does nothing below API 25, where ShortcutManager does not exist, or while
     * ThanosGlobals.baseContext is still null.
     */
    public static synchronized void hookShortcutManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        Context baseContext = ThanosGlobals.baseContext;
        if (baseContext == null) {
            return;
        }

        try {
            ShortcutManager sm = baseContext.getSystemService(ShortcutManager.class);
            Object mService = FieldUtils.getFieldValue(sm, "mService", true);
            //已经替换过就不再替换了
            if (mService == null) {
                return;
            }
            // If the service is already wrapped, this toString call goes through the proxy's
            // invoke, which returns the marker prefix.
            String string = mService.toString();
            if (string.startsWith("T_HOOK->")) {
                return;
            }
            FieldUtils.setFieldValue(sm, "mService", wrapService(mService), true);
            HotUpdateLogger.logWarning("hook ShortcutManager success");
        } catch (Throwable t) {
            // Any reflection failure leaves the manager unhooked and only prints the stack trace.
            t.printStackTrace();
        }

    }

    private static Object wrapService(@NonNull Object target) {
        // Implementing all interfaces of the target's class lets the proxy be assigned back to the
        // mService field.
        Class[] allInterfaces = ProxyUtils.getAllInterfaces(target.getClass());
        return ProxyUtils.newProxy(allInterfaces, new ShortcutManagerHook(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        String name = method.getName();
        switch (name) {
            // toString is answered here, not forwarded, so the marker appears only on wrapped
            // services.
            case "toString":
                return "T_HOOK->" + target;
            case "updateShortcuts":
            case "setDynamicShortcuts":
            case "addDynamicShortcuts":
                fixShortcutList(args);
                break;
            case "pushDynamicShortcut":
                fixPushedShortcut(args);
                break;
        }
        // The fix methods change the objects inside args in place, so the target receives the
        // rebuilt icons.
        return method.invoke(target, args);
    }

    private ShortcutManagerHook(@NonNull Object target) {
        this.target = target;
    }

    private void fixShortcutList(Object[] args) {
        if (args == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        Context baseContext = ThanosGlobals.baseContext;
        if (baseContext == null) {
            return;
        }

        Object realValue = null;

        for (int i = 0; i < args.length; i++) {
            // The shortcut list arrives as a ParceledListSlice, matched by class name. Only the
            // first such argument is used.
            if ("android.content.pm.ParceledListSlice".equals(args[i].getClass().getName())) {
                realValue = args[i];
                break;
            }
        }

        if (realValue == null) {
            return;
        }

        try {
            // The backing mList is read and its ShortcutInfo objects are changed in place, so no
            // new slice needs to be built.
            List<ShortcutInfo> shortcutInfoList = (List<ShortcutInfo>) FieldUtils.getFieldValue(realValue, "mList", true);
            if (shortcutInfoList == null) {
                return;
            }
            for (ShortcutInfo shortcutInfo : shortcutInfoList) {
                fixShortcutIcon(shortcutInfo, baseContext);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void fixPushedShortcut(Object[] args) {
        if (args == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        Context baseContext = ThanosGlobals.baseContext;
        if (baseContext == null) {
            return;
        }

        ShortcutInfo shortcutInfo = null;

        // Takes the first ShortcutInfo argument. If there is none, null is passed on and
        // fixShortcutIcon does nothing.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof ShortcutInfo) {
                shortcutInfo = (ShortcutInfo) args[i];
                break;
            }
        }
        fixShortcutIcon(shortcutInfo, baseContext);
    }

    private void fixShortcutIcon(ShortcutInfo shortcutInfo, @NonNull Context baseContext) {
        if (shortcutInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                // A null icon, an icon that is not resource-based (so getResId fails), or a
                // mapping failure all end in the catch, leaving mIcon unchanged.
                Icon icon = (Icon) FieldUtils.getFieldValue(shortcutInfo, "mIcon", true);
                Object resId = MethodUtils.callMethod(icon, "getResId", true);
                // The new Icon is created against baseContext, so it always refers to
                // baseContext's package, whatever package the original icon named.
                int mapResId = ResourceIdMapper.mapResourceId((int) resId);
                Icon replacedIcon;
                // rebuild the icon from the remapped resource id
                replacedIcon = Icon.createWithResource(baseContext, mapResId);
                FieldUtils.setFieldValue(shortcutInfo, "mIcon", replacedIcon, true);
            } catch (Throwable t) {
               t.printStackTrace();
            }
        }
    }
}
