// Stand-in for the maker's settings SDK (not served by any registry): the settings config (context and request service).
package com.bytedance.news.common.settings;

import android.content.Context;

public class c_2 {
    final Context context;
    final com.bytedance.news.common.settings.api.b_2 requestService;

    c_2(Context context, com.bytedance.news.common.settings.api.b_2 requestService) {
        this.context = context;
        this.requestService = requestService;
    }

    public static class a_2 {
        private Context context;
        private com.bytedance.news.common.settings.api.b_2 requestService;

        public a_2 a(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            return this;
        }

        public a_2 a(com.bytedance.news.common.settings.api.b_2 requestService) {
            this.requestService = requestService;
            return this;
        }

        public c_2 a() {
            return new c_2(context, requestService);
        }
    }
}
