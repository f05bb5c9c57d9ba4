/*
 * Starts LocationCacheActivity with location URIs and reads the outcome through
 * GameConfig.getLocation. One test relays two values and expects the first to stay; the other
 * gives GameConfig a context whose resources hold a bundled location string and expects that
 * string to hold after a relay.
 */
package com.bytedance.stark.location;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.bytedance.stark.config.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The host's location URI lands in the cache that GameConfig reads; the first value stays. */
@RunWith(RobolectricTestRunner.class)
public class LocationRelayTest {
    @Test
    public void firstRelayedLocationStays() {
        // host_id travels with the location in the URI query.
        relay("starkminiapk_x://location?location=beijing&host_id=13");
        assertEquals("beijing", GameConfig.getLocation());
        // A second relay with a different city leaves the first value in place.
        relay("starkminiapk_x://location?location=shanghai&host_id=13");
        assertEquals("beijing", GameConfig.getLocation());
    }

    @Test
    public void bundledLocationIsNotReplacedByARelay() {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // Only the location string id is overridden; every other lookup goes to the real
        // resources.
        Resources bundled = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == com.playgame.havefun.bkl2.R.string.location ? "hangzhou" : super.getString(id);
            }
        };
        // GameConfig reads resources through this wrapper, so getLocation sees the bundled value
        // before any relay.
        GameConfig.setContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return bundled;
            }
        });
        assertEquals("hangzhou", GameConfig.getLocation());
        relay("starkminiapk_x://location?location=shanghai&host_id=13");
        assertEquals("hangzhou", GameConfig.getLocation());
    }

    private static void relay(String uri) {
        // setup drives the activity through its start with the VIEW intent, so its handling of the
        // URI has run before the next assertion.
        Robolectric.buildActivity(LocationCacheActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }
}
