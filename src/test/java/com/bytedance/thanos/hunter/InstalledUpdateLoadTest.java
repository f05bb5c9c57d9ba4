package com.bytedance.thanos.hunter;

import android.app.Application;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjector;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The next start runs the installed update's APK. */
public class InstalledUpdateLoadTest extends InstalledUpdateTest {
    @Test
    public void installedUpdateBecomesTheRunningApp() throws Exception {
        Application running = start();

        LoadResult result = ReflectionHelpers.getStaticField(ThanosApplicationInjector.class, "thanosLoaderResult");
        assertEquals(1, result.resultCode);
        assertEquals(ThanosApplication.class.getName(), running.getClass().getName());
        assertNotSame(ThanosApplication.class, running.getClass());
        assertTrue(running.getPackageResourcePath(), running.getPackageResourcePath().endsWith("hotUpdate/version-2/base.apk"));
        assertEquals(NEW_ACTIVITY, running.getClassLoader().loadClass(NEW_ACTIVITY).getName());
        // the update reached its own start: the protection's start count begins again
        assertEquals(0, HotUpdatePrefs.getInstance().getInt(f.app, START_COUNT, -1));
    }
}
