package com.haima.hmcp.listeners;

/**
 * Implemented by the caller, which asks the user for a permission that the library lacks.
 */
public interface HmPermissionHandler {
    void requestPermission(String permission);
}
