package com.bytedance.stark.core.flags;

/**
 * No state backs this switch, so callers always take the disabled path.
 */
public class FeatureSwitch {

    /**
     * The switch is hard-wired off.
     *
     * @return always false.
     */
    public static boolean isEnabled() {
        return false;
    }

}
