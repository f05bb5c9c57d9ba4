// Stand-in for the maker's Mira plugin SDK (not served by any registry): Mira's start options.
package com.bytedance.mira;

public class MiraParam {
    public final boolean debug;

    private MiraParam(boolean debug) {
        this.debug = debug;
    }

    public static class Builder {
        private boolean debug;

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public MiraParam build() {
            return new MiraParam(debug);
        }
    }
}
