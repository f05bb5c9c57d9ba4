// Stand-in for the maker's APM SDK (not served by any registry): reports code paths that should not be reached.
package com.bytedance.services.apm.api;

public interface IEnsure {
    void ensureNotReachHere(String message);

    void ensureNotReachHere(Throwable throwable, String message);
}
