/*
 * Holds the outcome of HotUpdateLoader.load: code 1 loaded, 2 new APK, 3 no update, 4 failed with
 * error.
 */
package com.bytedance.thanos.hotupdate.classloader;

public class LoadResult {

    public int resultCode;

    public Throwable error;

    public LoadResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public LoadResult(int resultCode, Throwable error) {
        this.resultCode = resultCode;
        this.error = error;
    }
}
