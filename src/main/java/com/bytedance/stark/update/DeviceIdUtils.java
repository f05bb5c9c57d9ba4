/*
 * Reads a device identifier for a SIM slot through a chain of fallbacks. getImeiForSlot tries
 * TelephonyManager.getImei by reflection on Android O and later, or a system property below O. If
 * that gives nothing, it tries getDeviceIdForSlot, which calls getDeviceId(int) directly on M and
 * later and then again by reflection. getDeviceId tries slot 0 first and falls back to
 * getSecondaryImei. Exceptions are caught throughout and turned into empty results.
 */
package com.bytedance.stark.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceIdUtils {

    public static String getDeviceId(Context context) {
        // 优先获取卡1的imei(针对多卡手机)
        String deviceId = getImei(context);
        // An empty slot 0 value leads to getSecondaryImei, which queries slot 0 again before
        // reading slot 1.
        if (deviceId == null || deviceId.length() <= 0) {
            // 如果获取失败,获取卡2的imei
            deviceId = getSecondaryImei(context);
        }
        return deviceId;
    }

    /**
     * 获取卡1的imei
     */
    public static String getImei(Context context) {
        String imei = getImeiForSlot(context, 0);
        return imei;
    }

    /**
     * 获取卡2的imei
     */
    public static String getSecondaryImei(Context context) {
        // Returns whichever slot's IMEI differs from the slot 0 value: slot 1's when slot 0 gives
        // nothing, empty when both slots report the same value.
        String primaryImei = getImei(context);
        if (TextUtils.isEmpty(primaryImei)) {
            return getImeiForSlot(context, 1);
        }
        String result = "";
        String primaryImeiSlot0 = getImeiForSlot(context, 0);
        String primaryImeiSlot1 = getImeiForSlot(context, 1);
        if (!TextUtils.equals(primaryImeiSlot1, primaryImei)) {
            result = primaryImeiSlot1;
        } else if (!TextUtils.equals(primaryImeiSlot0, primaryImei)) {
            result = primaryImeiSlot0;
        }
        return result;
    }

    /**
     * @param slot sim卡卡槽位置，其值为0或1
     */
    public static String getImeiForSlot(Context ctx, int slot) {
        String deviceId = "";
        // Without READ_PHONE_STATE granted, checkSelfPermission does not return PERMISSION_GRANTED
        // (0), so the slot yields an empty string and no fallback runs.
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, "android.permission.READ_PHONE_STATE") != 0)
            return deviceId;
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyMgr != null) {
                // Below O the same system property is read whatever the slot, so slot 0 and slot 1
                // return the same value on that path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Class<?> cls = mTelephonyMgr.getClass();
                    Method getImei = cls.getMethod("getImei", int.class);
                    deviceId = (String) getImei.invoke(mTelephonyMgr, slot);
                } else
                    deviceId = getSystemProperty("ril.gsm.imei");
            }
        } catch (Exception x) {
        }
        // A null or empty result, including one left by a caught exception, moves on to
        // getDeviceIdForSlot. With those fallbacks this method never returns null.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdForSlot(ctx, slot);
        }
        return deviceId;
    }

    private static String getSystemProperty(String propName) {
        try {
            Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClazz.getMethod("get", new Class[]{String.class, String.class});
            // get is static, so the class object passed as receiver is ignored. The "" default
            // comes back when the property is unset, and any reflection failure also gives "".
            return (String) getMethod.invoke(systemPropertiesClazz, new Object[]{propName, ""});
        } catch (Exception ex) {
        }
        return "";
    }

    public static String getDeviceIdForSlot(Context ctx, int slot) {
        String deviceId = readTelephonyDeviceId(ctx, slot);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = reflectDeviceId(ctx, slot);
        }
        return deviceId;
    }

    @SuppressLint("HardwareIds")
    public static String readTelephonyDeviceId(Context ctx, int slot) {
        String deviceId = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyMgr != null) {
                // Below M the direct call is skipped and "" is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    deviceId = mTelephonyMgr.getDeviceId(slot);
                }
            }
        } catch (Throwable th) {
        }
        return deviceId;
    }

    public static String reflectDeviceId(Context ctx, int slot) {
        String deviceId = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyMgr != null) {
                Class<?> cls = mTelephonyMgr.getClass();
                Method getDeviceId = cls.getMethod("getDeviceId", int.class);
                // A null return from the invoked method makes toString throw, and the catch turns
                // that into "".
                deviceId = getDeviceId.invoke(mTelephonyMgr, slot).toString();
            }
        } catch (Throwable th) {
        }
        return deviceId;
    }

    /**
     * 获取AndroidId
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
