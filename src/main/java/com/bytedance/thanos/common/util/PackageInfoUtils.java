/*
 * Looks up PackageInfo with the given PackageManager flags for the app's own package name, or for
 * that name prefixed with "old.thanos" when HotUpdateUtils.isHotUpdateApk() is true; returns null
 * after logging if the package is not found.
 */
package com.bytedance.thanos.common.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.thanos.common.ThanosGlobals;

public class PackageInfoUtils {

  public static PackageInfo getThanosPackageInfo(int flag) {
    String oldHostPackageName = ThanosGlobals.appContext.getPackageName();
    if (HotUpdateUtils.isHotUpdateApk()) {
      oldHostPackageName = "old.thanos" + oldHostPackageName;
    }
    try {
      return ThanosGlobals.appContext.getPackageManager().getPackageInfo(oldHostPackageName, flag);
    } catch (PackageManager.NameNotFoundException e) {
      CommonLog.logError(PackageInfoUtils.class.getName(), "getPackageInfo failed", e);
      return null;
    }
  }
}
