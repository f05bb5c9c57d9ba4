// Stand-in for the maker's settings SDK (not served by any registry): the IEnsure that settings reports to; it logs.
package com.bytedance.news.common.settings.internal;

import android.util.Log;

import com.bytedance.services.apm.api.IEnsure;

public class IEnsureWrapper {
    private static final IEnsure INSTANCE = new IEnsure() {
        @Override
        public void ensureNotReachHere(String message) {
            Log.w("SettingsEnsure", message);
        }

        @Override
        public void ensureNotReachHere(Throwable throwable, String message) {
            Log.w("SettingsEnsure", message, throwable);
        }
    };

    public static IEnsure getInstance() {
        return INSTANCE;
    }
}
