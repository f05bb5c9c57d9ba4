package com.bytedance.thanos.hunter;

import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.hotupdate.classloader.LoadResult;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjector;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/**
 * The protection rule. An installed update whose starts never reach its own start (a
 * crash there, say) is given up after six such starts: the seventh keeps the base APK.
 */
public class UpdateProtectionTest extends InstalledUpdateTest {
    @Test
    public void seventhStartThatNeverReachedTheUpdateKeepsTheBase() throws Exception {
        HotUpdatePrefs.getInstance().putInt(f.app, START_COUNT, 6);

        start();

        LoadResult result = ReflectionHelpers.getStaticField(ThanosApplicationInjector.class, "thanosLoaderResult");
        assertEquals(3, result.resultCode);
        assertEquals(7, HotUpdatePrefs.getInstance().getInt(f.app, START_COUNT, -1));
    }
}
