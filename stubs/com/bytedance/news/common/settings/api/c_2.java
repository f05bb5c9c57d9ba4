// Stand-in for the maker's settings SDK (not served by any registry): one settings response.
package com.bytedance.news.common.settings.api;

import org.json.JSONObject;

public class c_2 {
    /** success */
    public boolean a;
    /** settings */
    public e b;
    /** vid_info */
    public JSONObject c;
    /** ctx_infos */
    public String d;
    /** settings_time */
    public long e;
}
