package com.bytedance.common.profilesdk;

/**
 * A class of the SDK whose class loader is searched for the SDK's native libraries.
 */
public final class ProfileSdkEntry {
    private ProfileSdkEntry() {
    }
}
