/*
 * Callback that forwards runtime permission request results to a listener.
 */
package com.calveno;

import androidx.annotation.NonNull;

public interface PermissionResultsListener {
    void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
