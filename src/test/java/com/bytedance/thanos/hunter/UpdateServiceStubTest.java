/*
 * Starts a service class that only the update declares. The intent that reaches the activity
 * manager names a nested BaseStubService class whose name starts with "$P" instead. The test then
 * hands the main handler a hand-built ActivityThread$CreateServiceData for that stub. Afterwards
 * the stub's ServiceInfo name reads as the update's service, which loads from the running class
 * loader and builds as a Service.
 */
package com.bytedance.thanos.hunter;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import com.bytedance.thanos.hotupdate.comp.service.BaseStubService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A service only the update declares runs through a stub service. */
public class UpdateServiceStubTest extends InstalledUpdateTest {
    @Test
    public void serviceOnlyTheUpdateDeclaresRunsThroughAStub() throws Exception {
        Application running = start();

        running.startService(new Intent().setClassName(running, NEW_SERVICE));
        // The last intent recorded in ActivityManagerServiceStandIn.startedServices is the one
        // this startService sent.
        Intent sent = ActivityManagerServiceStandIn.startedServices.get(ActivityManagerServiceStandIn.startedServices.size() - 1);
        String stub = sent.getComponent().getClassName();
        assertTrue(stub, stub.startsWith(BaseStubService.class.getName() + "$P"));

        // the system creates the stub: its CREATE_SERVICE message reaches the app's main handler
        ServiceInfo info = f.app.getPackageManager().getServiceInfo(sent.getComponent(), 0);
        Object create = ReflectionHelpers.callConstructor(Class.forName("android.app.ActivityThread$CreateServiceData"));
        ReflectionHelpers.setField(create, "token", new Binder());
        ReflectionHelpers.setField(create, "info", info);
        ReflectionHelpers.setField(create, "intent", sent);
        // The same info object goes into the message, so the assertion below sees whatever name
        // handling message 114 left on it.
        mainHandlerReceives(114, create);

        assertEquals(NEW_SERVICE, info.name);
        Class<? extends Service> real = running.getClassLoader().loadClass(info.name).asSubclass(Service.class);
        assertEquals(NEW_SERVICE, Robolectric.buildService(real, sent).create().get().getClass().getName());
    }
}
