/*
 * Returns the ProviderInfo list held by the ProviderStubManager singleton, without copying or
 * filtering it.
 */
package com.bytedance.thanos.hotupdate.util;

import android.content.pm.ProviderInfo;

import com.bytedance.thanos.hotupdate.comp.provider.ProviderStubManager;

import java.util.List;

public class NewClassLoaderUtils {
    public static List<ProviderInfo> getCurrentProcessProviders() {
        return ProviderStubManager.getInstance().getProviders();
    }
}
