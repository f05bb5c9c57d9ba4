package com.bytedance.stark.location;

import android.content.Intent;
import android.net.Uri;

import com.bytedance.stark.config.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Issue 6 job 3: the host's location URI lands in the cache that GameConfig reads. */
@RunWith(RobolectricTestRunner.class)
public class LocationRelayTest {
    @Test
    public void hostLocationIsStoredAndTheNewestWins() {
        relay("starkminiapk_x://location?location=beijing&host_id=13");
        assertEquals("beijing", GameConfig.getLocation());
        relay("starkminiapk_x://location?location=shanghai&host_id=13");
        assertEquals("shanghai", GameConfig.getLocation());
    }

    private static void relay(String uri) {
        Robolectric.buildActivity(LocationCacheActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }
}
