/*
 * Immutable record of one file segment: an MD5 string, a start index, a total length and an
 * end-record length. Gson serializes these under the short JSON keys a to d. toString prints the
 * four fields with their full names.
 */
package com.bytedance.remote.zipdiff;

import com.google.gson.annotations.SerializedName;

public class EntryInfo {
    // 文件片段内容的MD5
    @SerializedName("a")
    public final String fileSegmentMD5;
    // 文件片段的起始位置
    @SerializedName("b")
    public final long fileSegmentStartIndex;
    // 文件片段的总字节数
    @SerializedName("c")
    public final long fileSegmentLength;
    @SerializedName("d")
    public final long fileSegmentEndRecordLength;

    public EntryInfo(String fileSegmentMD5, long fileSegmentStartIndex, long fileSegmentLength, long fileSegmentEndRecordLength) {
        this.fileSegmentMD5 = fileSegmentMD5;
        this.fileSegmentStartIndex = fileSegmentStartIndex;
        this.fileSegmentLength = fileSegmentLength;
        this.fileSegmentEndRecordLength = fileSegmentEndRecordLength;
    }

    @Override
    public String toString() {
        return "{fileSegmentMD5:\"" + fileSegmentMD5 + "\",fileSegmentStartIndex:" + fileSegmentStartIndex
                + ",fileSegmentLength:" + fileSegmentLength + ",fileSegmentEndRecordLength:" + fileSegmentEndRecordLength + "}";
    }
}
