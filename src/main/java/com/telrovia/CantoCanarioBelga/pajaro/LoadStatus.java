package com.telrovia.CantoCanarioBelga.pajaro;

/**
 * What the playlist manager is doing or last did. Stored by name in preferences, so the names are
 * part of the saved state.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
