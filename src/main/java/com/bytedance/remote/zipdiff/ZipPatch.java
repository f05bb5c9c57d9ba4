package com.bytedance.remote.zipdiff;

import java.io.File;
import java.util.List;

/**
 * A patch as two parts: the merge info (one PatchEntryInfo per entry, in patch order) and the file
 * holding the raw patch bytes.
 */
public class ZipPatch {
    public final List<PatchEntryInfo> mergeInfo;
    public final File patchFile;

    public ZipPatch(List<PatchEntryInfo> mergeInfo, File patchFile) {
        this.mergeInfo = mergeInfo;
        this.patchFile = patchFile;
    }
}
