/*
 * Decides from the device's brand and model whether to show a one-button notice before an update
 * flow goes on. isBlacklisted builds a lookup key from Build fields, and showWarningOrProceed
 * combines it with a MiniApkPrefs flag to choose between the dialog and the listener's onFailed
 * path.
 */
package com.bytedance.stark.blacklist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.bytedance.stark.bridge.game.ShowUpdateWindowTask;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.update.MiniApkPrefs;
import com.bytedance.stark.ui.TipsDialog;

import java.util.HashSet;

public class DeviceBlacklist {

    /**
     * Entries are expected in the brand_model lowercase form that isBlacklisted builds.
     */
    static HashSet<String> blacklist = new HashSet<String>();

    public static boolean isBlacklisted() {
        String device = Build.BRAND.toLowerCase();
        // Spaces in the model become underscores before lowercasing, so brand "Brand" and model
        // "Model A" give the key "brand_model_a".
        String model = Build.MODEL.replace(' ', '_').toLowerCase();
        String key = device + "_" + model;
        Logger.debug("DeviceBlack", key);
        if (blacklist.contains(key)) {
            return true;
        } else {
            return false;
        }
    }

    public static void showWarningOrProceed(Activity activity, final ShowUpdateWindowTask.UpdateWindowListener listener) {
        // The dialog appears only when the key matches and checkBlackList returns false, and in
        // every other case onFailed is called at once.
        if (isBlacklisted() && ! MiniApkPrefs.checkBlackList()) {
            TipsDialog dg = TipsDialog.Builder.create(activity)
                    .setTitle("提示")
                    .setContent("游戏\"" + getAppLabel(activity) + "\"需要和其他产品交互，否则会导致游戏无法运行，请同意")
                    .setShowCancel(false)
                    .setConfirmText("确定")
                    .setConfirmListener(new TipsDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            // Confirming reports ready with a null argument.
                            listener.onReady(null);
                        }
                    })
                    .build();
            dg.show();
        } else {
            listener.onFailed();
        }
    }

    public static String getAppLabel(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
