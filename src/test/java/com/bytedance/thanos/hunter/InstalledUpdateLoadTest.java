/*
 * Runs the next start after InstalledUpdateTest's setUp has installed version 2. It checks for
 * load code 1 and a running ThanosApplication that has the same class name but comes from a
 * different class loader, using the version-2 APK as its resource path and able to load the
 * update's new activity. It also checks that the start counter is back to 0, and that a
 * notification with a bitmap small icon still has its icon after passing through the notification
 * service call.
 */
package com.bytedance.thanos.hunter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjector;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The next start runs the installed update's APK. */
public class InstalledUpdateLoadTest extends InstalledUpdateTest {
    @Test
    public void installedUpdateBecomesTheRunningApp() throws Exception {
        Application running = start();

        // The injector stores its load result in this static field while the application's
        // onCreate runs.
        LoadResult result = ReflectionHelpers.getStaticField(ThanosApplicationInjector.class, "thanosLoaderResult");
        assertEquals(1, result.resultCode);
        assertEquals(ThanosApplication.class.getName(), running.getClass().getName());
        // Same name but a different Class object shows the running application was loaded from the
        // update's APK, not from the test's classpath.
        assertNotSame(ThanosApplication.class, running.getClass());
        assertTrue(running.getPackageResourcePath(), running.getPackageResourcePath().endsWith("hotUpdate/version-2/base.apk"));
        // NEW_ACTIVITY exists only in the update, so loading it through the running app's class
        // loader proves that loader reads the new APK.
        assertEquals(NEW_ACTIVITY, running.getClassLoader().loadClass(NEW_ACTIVITY).getName());
        // the update reached its own start: the protection's start count begins again
        assertEquals(0, HotUpdatePrefs.getInstance().getInt(f.app, START_COUNT, -1));

        // what NotificationManager.notify hands the system service: a bitmap small icon is kept
        Notification notification = new Notification.Builder(running, "news")
                .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))).build();
        // Calls the service method directly with the running app's package names, id 1 and user 0,
        // the way NotificationManager.notify would.
        NotificationManager.getService().enqueueNotificationWithTag(running.getPackageName(), running.getOpPackageName(),
                null, 1, notification, 0);
        // The icon is checked on the same Notification object after the call, so the call must not
        // have cleared it.
        assertNotNull(notification.getSmallIcon());
    }
}
