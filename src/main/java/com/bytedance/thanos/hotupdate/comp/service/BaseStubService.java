/*
 * Defines a service that stops itself as soon as it is created and returns no binder, plus sixty
 * empty subclasses grouped twelve to a holder class in P0 through P4. The subclasses add no code,
 * so each one behaves exactly like the base and differs only in its class name. ServiceStubManager
 * in this package sets a redirected intent's class name to whatever stub name ServiceStubBridge
 * returns, and these nested classes supply distinct service class names that carry this do-nothing
 * behaviour.
 */
package com.bytedance.thanos.hotupdate.comp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class for service stubs
 */
public class BaseStubService extends Service {


    /**
     * Every subclass inherits this unless it overrides onCreate, so no stub in this file runs any
     * work of its own.
     */
    @Override
    public void onCreate() {
        // Runs the framework's own creation step before the stop request is issued.
        super.onCreate();
        // Asks the system to stop the service right after creation, so a stub reached by a
        // redirected start does not stay running; stopSelf without a start id stops regardless of
        // how many start requests arrived, though a service with bound clients is not destroyed
        // until they unbind.
        stopSelf();
    }

    /**
     * Shared by every stub, so a bind that lands on any of them gets no interface back.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a client binding to a stub receives no IBinder to call through.
        return null;
    }

    /**
     * A plain holder for twelve static nested subclasses; because they are nested, each has a
     * binary name with dollar separators, for example BaseStubService$P0$StubService1 inside this
     * package.
     */
    public static class P0 {
        
        /**
         * Like every StubService here, empty and inheriting onCreate and onBind unchanged.
         */
        public static class StubService1 extends BaseStubService {
        }
        
        public static class StubService2 extends BaseStubService {
        }
        
        public static class StubService3 extends BaseStubService {
        }
        
        public static class StubService4 extends BaseStubService {
        }
        
        public static class StubService5 extends BaseStubService {
        }
        
        public static class StubService6 extends BaseStubService {
        }
        
        public static class StubService7 extends BaseStubService {
        }
        
        public static class StubService8 extends BaseStubService {
        }
        
        public static class StubService9 extends BaseStubService {
        }
        
        public static class StubService10 extends BaseStubService {
        }
        
        public static class StubService11 extends BaseStubService {
        }
        
        public static class StubService12 extends BaseStubService {
        }
    }

    /**
     * Same layout as P0, so the twelve names differ from P0's only in the group segment, as in
     * BaseStubService$P1$StubService1.
     */
    public static class P1 {
        
        public static class StubService1 extends BaseStubService {
        }
        
        public static class StubService2 extends BaseStubService {
        }
        
        public static class StubService3 extends BaseStubService {
        }
        
        public static class StubService4 extends BaseStubService {
        }
        
        public static class StubService5 extends BaseStubService {
        }
        
        public static class StubService6 extends BaseStubService {
        }
        
        public static class StubService7 extends BaseStubService {
        }
        
        public static class StubService8 extends BaseStubService {
        }
        
        public static class StubService9 extends BaseStubService {
        }
        
        public static class StubService10 extends BaseStubService {
        }
        
        public static class StubService11 extends BaseStubService {
        }
        
        public static class StubService12 extends BaseStubService {
        }
    }

    /**
     * Third group of twelve, named BaseStubService$P2$StubServiceN for N from 1 to 12.
     */
    public static class P2 {
        
        public static class StubService1 extends BaseStubService {
        }
        
        public static class StubService2 extends BaseStubService {
        }
        
        public static class StubService3 extends BaseStubService {
        }
        
        public static class StubService4 extends BaseStubService {
        }
        
        public static class StubService5 extends BaseStubService {
        }
        
        public static class StubService6 extends BaseStubService {
        }
        
        public static class StubService7 extends BaseStubService {
        }
        
        public static class StubService8 extends BaseStubService {
        }
        
        public static class StubService9 extends BaseStubService {
        }
        
        public static class StubService10 extends BaseStubService {
        }
        
        public static class StubService11 extends BaseStubService {
        }
        
        public static class StubService12 extends BaseStubService {
        }
    }

    /**
     * Fourth group of twelve, with the same empty stubs under the P3 segment.
     */
    public static class P3 {
        
        public static class StubService1 extends BaseStubService {
        }
        
        public static class StubService2 extends BaseStubService {
        }
        
        public static class StubService3 extends BaseStubService {
        }
        
        public static class StubService4 extends BaseStubService {
        }
        
        public static class StubService5 extends BaseStubService {
        }
        
        public static class StubService6 extends BaseStubService {
        }
        
        public static class StubService7 extends BaseStubService {
        }
        
        public static class StubService8 extends BaseStubService {
        }
        
        public static class StubService9 extends BaseStubService {
        }
        
        public static class StubService10 extends BaseStubService {
        }
        
        public static class StubService11 extends BaseStubService {
        }
        
        public static class StubService12 extends BaseStubService {
        }
    }

    /**
     * Fifth and last group, bringing the total to five groups of twelve, or sixty stub classes.
     */
    public static class P4 {
        
        public static class StubService1 extends BaseStubService {
        }
        
        public static class StubService2 extends BaseStubService {
        }
        
        public static class StubService3 extends BaseStubService {
        }
        
        public static class StubService4 extends BaseStubService {
        }
        
        public static class StubService5 extends BaseStubService {
        }
        
        public static class StubService6 extends BaseStubService {
        }
        
        public static class StubService7 extends BaseStubService {
        }
        
        public static class StubService8 extends BaseStubService {
        }
        
        public static class StubService9 extends BaseStubService {
        }
        
        public static class StubService10 extends BaseStubService {
        }
        
        public static class StubService11 extends BaseStubService {
        }
        
        /**
         * Last stub of the last group, empty like the rest.
         */
        public static class StubService12 extends BaseStubService {
        }
    }
}
