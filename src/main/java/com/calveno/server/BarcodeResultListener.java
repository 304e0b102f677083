/*
 * Callbacks for a barcode line's outcome; each method also receives a DecodeResult for reporting
 * the final result.
 */
package com.calveno.server;

import android.content.Context;

import com.calveno.model.ScanRecord2;

public interface BarcodeResultListener {
    void onBarcodeResult(String line, Context currentContext, ScanRecord2 triedRecord, DecodeResult callback);
    void onBarcodeError(String line, Object token, Throwable error, DecodeResult callback);
}
