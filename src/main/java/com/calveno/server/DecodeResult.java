/*
 * Callback that receives a scan result together with its ScanRecord2.
 */
package com.calveno.server;

import com.calveno.decoding.DecodingEngine;
import com.calveno.model.ScanRecord2;

public interface DecodeResult {
    void OnDecodeResult(DecodingEngine.SCAN_RESULT result, ScanRecord2 record);
}
