/*
 * Lazily creates one MonitorTypes client via MonitorClient.create with a fixed number as text,
 * then returns that instance to later callers.
 */
package com.bytedance.thanos.common.reporter;

import androidx.annotation.NonNull;

import com.bytedance.monitor.sdk.client.MonitorClient;
import com.bytedance.monitor.sdk.client.MonitorTypes;

public class ReporterHolder {

    private static MonitorTypes client;

    @NonNull
    public static MonitorTypes getClient() {
        if (client == null) {
            client = MonitorClient.create(String.valueOf(2932));
        }
        return client;
    }
}
