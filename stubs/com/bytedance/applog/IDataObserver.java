// Stand-in for the maker's AppLog SDK (not served by any registry): observer of the ids and configs AppLog gets.
package com.bytedance.applog;

import org.json.JSONObject;

public interface IDataObserver {
    /** Remote config arrived. */
    void a(boolean changed, JSONObject config);

    /** A/B config arrived. */
    void b(boolean changed, JSONObject abConfig);

    void onRemoteIdGet(boolean changed, String oldDid, String newDid, String oldIid, String newIid,
            String oldSsid, String newSsid);

    void onIdLoaded(String did, String iid, String ssid);

    void onAbVidsChange(String vids, String extVids);
}
