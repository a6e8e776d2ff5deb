/*
 * Unchecked, so callers of checkAndApply are not forced to catch it.
 */
package com.mitavik.mobile.rtr;

/**
 * A custom data capture profile is not valid.
 */
public class ProfileCheckException extends RuntimeException {
    public ProfileCheckException(String message) {
        super(message);
    }
}
