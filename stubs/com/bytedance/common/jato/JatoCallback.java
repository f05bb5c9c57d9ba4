// Stand-in for the maker's Jato SDK callback interface (not served by any registry).
package com.bytedance.common.jato;

public interface JatoCallback {
    void onDebug(String message);

    void onError(String message, Throwable throwable);
}
