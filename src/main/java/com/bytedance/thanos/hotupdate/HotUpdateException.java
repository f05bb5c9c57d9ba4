package com.bytedance.thanos.hotupdate;

/**
 * Thrown when an installed hot update fails to load; ThanosApplicationInjectorProxy gathers the
 * messages of these from a cause chain.
 */
public class HotUpdateException extends RuntimeException {
    public HotUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
