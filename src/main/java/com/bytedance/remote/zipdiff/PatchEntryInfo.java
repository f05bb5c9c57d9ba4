package com.bytedance.remote.zipdiff;

import com.google.gson.annotations.SerializedName;

/**
 * Gson stores the fields under the one-letter keys a to e. Renaming a key makes existing
 * merge-info files unreadable.
 */
public class PatchEntryInfo {
    // the apply type of this entry
    @SerializedName("a") public final int applyType;
    // the header bytes.length
    @SerializedName("b") public final long headerLength;
    // the patch segment bytes length
    @SerializedName("c") public final long patchSegmentLength;
    // the footer bytes.length
    @SerializedName("d") public final long endRecordLength;
    @SerializedName("e") public final String patchSegmentName;

    public PatchEntryInfo(int applyType, long headerLength, long patchSegmentLength, long endRecordLength, String patchSegmentName) {
        this.applyType = applyType;
        this.headerLength = headerLength;
        this.patchSegmentLength = patchSegmentLength;
        this.endRecordLength = endRecordLength;
        this.patchSegmentName = patchSegmentName;
    }
}
