/*
 * Callback for a change in the online and backend-available flags.
 */
package com.calveno.util;

public interface OnlineChangeListener {
    public void OnlineStateChange(boolean online, boolean backendAvailable);
}
