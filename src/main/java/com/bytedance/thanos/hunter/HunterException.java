/*
 * Checked exception that carries a numeric error code, stored as a decimal string and parsed back
 * to an int when asked.
 */
package com.bytedance.thanos.hunter;

public class HunterException extends Exception {

    public String errorCode;

    public HunterException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = String.valueOf(errorCode);
    }

    /**
     * Returns -1 when errorCode does not parse as an int, which can happen because the public
     * field may be reassigned after construction.
     */
    public int getErrorCode() {
        try {
            return Integer.parseInt(errorCode);
        } catch (Throwable t) {
            return -1;
        }
    }

    @Override
    public String toString() {
        String className = getClass().getName();
        String message = getLocalizedMessage();

        // Without a message, only the class name is printed and the code is left out.
        return (message != null) ? (className + ": " + message + " errorCode: " + errorCode) : className;
    }

}
