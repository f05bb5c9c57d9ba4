/*
 * Holds one manifest component's class name and intent filters, plus IntentInfo, which carries one
 * Intent's target and data fields.
 */
package com.bytedance.thanos.hotupdate.comp.manifest;

import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.List;

public class ComponentEntry {

    public String name;

    public List<IntentFilter> intentFilters;

    public static class IntentInfo {
        public String packageName;
        public String className;
        public String action;
        public String mimeType;
        public String scheme;
        public String host;
        public String path;
        // 0: no host, 1: host with path, 2: host only
        public int resolveKind() {
            // The path is only looked at once a host is present, and an empty path then gives kind
            // 2.
            if (TextUtils.isEmpty(host) && TextUtils.isEmpty(host)) {
                return 0;
            } else {
                if (!TextUtils.isEmpty(path)) {
                    return 1;
                }
                return 2;
            }
        }
    }
}
