package com.bytedance.crashthanos;

import android.content.Context;

/**
 * Global environment of the collectors: the app context, the params provider built around the
 * app's IInfoProvider, and the device info. Set by CrashReporter.init.
 */
public final class AppEnv {
    private static volatile Context context;
    private static volatile ParamsProvider paramsProvider;
    private static volatile DeviceInfo deviceInfo;

    private AppEnv() {
    }

    static void init(Context appContext, IInfoProvider provider) {
        context = appContext;
        paramsProvider = new ParamsProvider(provider);
        deviceInfo = new DeviceInfo(appContext);
    }

    public static Context getContext() {
        return context;
    }

    public static ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
