/*
 * Upload result callbacks: status on reply, throwable on failure, plus caller's token.
 */
package com.calveno.server;

public interface ScanUploadListener {
    public void onSuccess(int statusCode, Object token);
    public void onFailure(Object token, Throwable e);
}
