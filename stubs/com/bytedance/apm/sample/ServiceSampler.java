// Stand-in for the maker's APM SDK (not served by any registry): which services the APM config samples.
package com.bytedance.apm.sample;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceSampler {
    private static final Set<String> sampled = ConcurrentHashMap.newKeySet();

    /** Set from the APM config; a service not listed there is not sampled. */
    public static void setServiceSampled(String service, boolean on) {
        if (on) {
            sampled.add(service);
        } else {
            sampled.remove(service);
        }
    }

    public static boolean isServiceSampled(String service) {
        return sampled.contains(service);
    }
}
