package com.bytedance.thanos.hdiff;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131492893;
        private string() {
        }
    }
}
