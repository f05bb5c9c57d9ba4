/*
 * Unchecked exception with no message, thrown by StageCallback methods that a subclass does not
 * override.
 */
package com.bytedance.thanos.hunter;

public class HunterRuntimeException extends RuntimeException {
}
