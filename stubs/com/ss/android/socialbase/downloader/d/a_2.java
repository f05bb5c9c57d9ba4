// Stand-in for the maker's socialbase downloader SDK (not served by any registry): the download error.
package com.ss.android.socialbase.downloader.d;

public class a_2 extends Exception {
    private final int errorCode;

    public a_2(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** error code */
    public int a() {
        return errorCode;
    }

    /** error message */
    public String b() {
        return getMessage();
    }
}
