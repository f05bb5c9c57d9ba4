package com.bytedance.thanos.hunter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A receiver only the update declares is registered at start (IncrementReceiverManager)
 * and gets the broadcasts its filter names.
 */
public class UpdateReceiverTest extends InstalledUpdateTest {
    @Test
    public void receiverOnlyTheUpdateDeclaresGetsItsBroadcast() throws Exception {
        Application running = start();

        // Robolectric keeps a receiver with the instrumentation it was registered under, which is
        // the one beneath the app's hook
        ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "sendBroadcast",
                ClassParameter.from(Intent.class, new Intent(PING)), ClassParameter.from(Context.class, running));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PING, running.getClassLoader().loadClass(NEW_RECEIVER).getField("received").get(null));
    }
}
