/*
 * Wraps the NotificationManager's static binder service in a dynamic proxy, so notifications
 * posted through enqueueNotificationWithTag have their small icon resource id remapped by
 * ResourceIdMapper before they reach the system. install fetches the service through getService
 * and skips it if it is null or already a proxy, which shows as a toString starting with
 * "T_HOOK->". It then writes the proxy into the static sService field. invoke dispatches by method
 * name, and fixSmallIcon finds the Notification among the arguments and rewrites its icon field in
 * place. A failure during install is printed and leaves the original service in place.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;
import com.bytedance.thanos.hotupdate.util.ResourceIdMapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationManagerHook implements InvocationHandler {

    @NonNull
    private final Object target;

    private NotificationManagerHook(@NonNull Object target) {
        this.target = target;
    }

    public static synchronized void install() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        try {
            // getService is called instead of reading sService directly, so the field is filled
            // before it is replaced.
            Object iNotificationManager =
                    MethodUtils.invokeStaticMethod(NotificationManager.class,"getService",/*parameters*/null, /*parameterTypes*/ null,true);

            if (iNotificationManager == null
                    || iNotificationManager.toString().startsWith("T_HOOK->")) {
                return;
            }

            Field sServiceField = FieldUtils.getField(NotificationManager.class, "sService");
            // sService is static, so null is passed as the instance to set.
            sServiceField.set(null, wrapWithProxy(iNotificationManager));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static Object wrapWithProxy(@NonNull Object target) {
        Class<?>[] interfaces = ProxyUtils.getAllInterfaces(target.getClass());
        InvocationHandler hook = new NotificationManagerHook(target);
        return ProxyUtils.newProxy(interfaces, hook);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        switch (method.getName()) {
            case "enqueueNotificationWithTag": {
                // The Notification in args is modified before forwarding, so the system receives
                // the remapped icon id.
                fixSmallIcon(args);
                return method.invoke(target, args);
            }
            case "toString": {
                return "T_HOOK->"+ target;
            }
            default: {
                return method.invoke(target, args);
            }
        }
    }

    private void fixSmallIcon(Object[] args) {
        if (args == null) {
            return;
        }

        // Stays -1 when no Notification argument is found, in which case the notification is left
        // unchanged.
        int notificationIndex = -1;

        // 只有当倒数第二个参数是 Notification 时，才认为是 enqueueNotification 系列函数
        if (args.length >= 2 && args[args.length - 2] instanceof Notification) {
            notificationIndex = args.length - 2;
        } else {
            // 否则找最后一个参数为 Notification 的参数
            for (int i = args.length - 1; i >= 0; i--) {
                // The scan from the end stops at the first hit: for arguments (pkg, n1, n2, flag)
                // the first test already picks index 2, while for (n1, n2) the second-to-last test
                // picks index 0 and the loop is not reached.
                if (args[i] instanceof Notification) {
                    notificationIndex = i;
                    break;
                }
            }
        }

        if (notificationIndex < 0) {
            return;
        }

        Notification notification = (Notification) args[notificationIndex];
        int resId;
        // On M and above the id comes from the small Icon through getResId. If that call fails, the
        // Icon holds no resource (a bitmap, for example) and the notification is left as it is. If
        // there is no Icon, the icon field is used instead. The mapped id ends up in
        // notification.icon.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            Icon smallIcon = notification.getSmallIcon();

            if (smallIcon != null) {
                try {
                    resId = (Integer) MethodUtils.invokeMethod(smallIcon, "getResId", true, new Object[0]);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }

                // 需把 Notification 中的 mSmallIcon 设为 null，否则系统会从 smallIcon 中取出动态资源 id 并赋值给 icon 覆盖掉我们改过的值
                try {
                    FieldUtils.setField(notification, "mSmallIcon", null, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                resId = notification.icon;
            }
        } else {
            resId = notification.icon;
        }

        // Each of the three sources of resId ends here, and the value is written back to the
        // legacy icon field whatever mapResourceId returns.
        notification.icon = ResourceIdMapper.mapResourceId(resId);
    }

}
