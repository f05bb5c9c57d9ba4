/*
 * Holds a File and an MD5 string in two final public fields set once by the constructor; toString
 * joins both into one line for logs.
 */
package com.bytedance.remote.zipdiff;

import java.io.File;

public class ApplyResult {
    public final File mergeFile;
    public final String mergeFileMD5;

    public ApplyResult(File mergeFile, String mergeFileMD5) {
        this.mergeFile = mergeFile;
        this.mergeFileMD5 = mergeFileMD5;
    }

    @Override
    public String toString() {
        return "mergeFile: " + mergeFile + ", mergeFileMD5: " + mergeFileMD5;
    }
}
