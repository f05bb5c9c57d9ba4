/*
 * Checked exception with a message; ByteBlockReader catches it around block lookup and parsing.
 */
package com.bytedance.ug.sdk.pangolin;

public class PangolinException extends Exception {
    public PangolinException(String msg) {
        super(msg);
    }
}
