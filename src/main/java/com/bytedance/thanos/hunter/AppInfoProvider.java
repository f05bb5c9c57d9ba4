/*
 * Supplies the did, aid and channel strings that HunterManager hands out after init.
 */
package com.bytedance.thanos.hunter;

public interface AppInfoProvider {

    String getDid();

    String getAid();

    String getChannel();

}
