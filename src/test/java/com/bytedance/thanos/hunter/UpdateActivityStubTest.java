package com.bytedance.thanos.hunter;

import android.app.Application;
import android.app.Activity;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.app.servertransaction.LaunchActivityItem;
import android.app.servertransaction.ResumeActivityItem;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An activity only the update declares runs through a stub activity. */
public class UpdateActivityStubTest extends InstalledUpdateTest {
    @Test
    public void activityOnlyTheUpdateDeclaresRunsThroughAStub() throws Exception {
        Application running = start();

        running.startActivity(new Intent().setClassName(running, NEW_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // recorded by the instrumentation beneath the app's hook
        Intent sent = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivity");
        String stub = sent.getComponent().getClassName();
        assertTrue(stub, stub.startsWith(ActivityStubs.class.getName() + "$P"));
        // an implicit intent that only the update's activity answers (the installed manifest's filters)
        running.startActivity(new Intent(OPEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent implicit = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivity");
        assertEquals(stub, implicit.getComponent().getClassName());

        // the system launches the stub: the launch transaction reaches the app's main handler
        Object launch = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
        ReflectionHelpers.setField(launch, "mIntent", sent);
        ReflectionHelpers.setField(launch, "mInfo", f.app.getPackageManager().getActivityInfo(sent.getComponent(), 0));
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem((ClientTransactionItem) launch);
        transaction.addTransactionItem(ReflectionHelpers.callConstructor(ResumeActivityItem.class));
        mainHandlerReceives(159, transaction);

        assertEquals(NEW_ACTIVITY, sent.getComponent().getClassName());
        Class<? extends Activity> real = running.getClassLoader().loadClass(NEW_ACTIVITY).asSubclass(Activity.class);
        assertEquals(NEW_ACTIVITY, Robolectric.buildActivity(real, sent).create().get().getClass().getName());

        // an intent that nothing answers fails through the hook as it does without it
        ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "checkActivities",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertThrows(ActivityNotFoundException.class,
                () -> running.startActivity(new Intent("com.bytedance.stark.news.NONE").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }
}
