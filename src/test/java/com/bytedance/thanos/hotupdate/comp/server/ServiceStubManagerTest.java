package com.bytedance.thanos.hotupdate.comp.server;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Which stub service an update's service is given, and when the stub is free again. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStubManagerTest {
    private final ServiceStubManager manager = ServiceStubManager.getInstance();

    private static ServiceInfo target(String name) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo info = new ServiceInfo();
        info.name = name;
        info.packageName = app.getPackageName();
        info.processName = app.getPackageName();
        return info;
    }

    @Test
    public void startedServiceKeepsItsStubUntilItsTokenIsRemoved() {
        // stopping or unbinding a service that was never started gives it no stub
        assertNull(manager.applyForServiceStub(target("a.Service"), false));

        String stub = manager.applyForServiceStub(target("a.Service"), true);
        assertTrue(stub, stub.matches(".*BaseStubService\\$P0\\$StubService([1-9]|1[0-9])"));
        assertEquals(stub, manager.applyForServiceStub(target("a.Service"), false));
        assertNotEquals(stub, manager.applyForServiceStub(target("b.Service"), true));

        // the stub is created for its token, then destroyed
        Binder token = new Binder();
        assertEquals("a.Service", manager.applyForServiceStubByName(stub, token));
        manager.removeServiceStub(token);

        assertNull(manager.applyForServiceStub(target("a.Service"), false));
    }
}
