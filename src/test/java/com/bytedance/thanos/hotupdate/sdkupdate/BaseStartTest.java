/*
 * Checks that Robolectric's application is a ThanosApplication, then reads
 * ThanosApplicationInjector's private static thanosLoaderResult by reflection and expects result
 * code 3, the base-APK start.
 */
package com.bytedance.thanos.hotupdate.sdkupdate;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseStartTest {

    /** No files/hotUpdate/version-N installed: the start keeps the base APK (code 3) and runs the host. */
    @Test
    public void startWithoutUpdateKeepsTheBaseApk() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ThanosApplication);
        // The field is private, so it needs setAccessible; being static, it is read with a null
        // receiver.
        Field f = ThanosApplicationInjector.class.getDeclaredField("thanosLoaderResult");
        f.setAccessible(true);
        assertEquals(3, ((LoadResult) f.get(null)).resultCode);
    }
}
