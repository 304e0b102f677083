/*
 * Callback for an address-verification result and for a seen-flag change.
 */
package com.calveno.util;

import com.calveno.model.ScanRecord2;

public interface AddressVerifiedChangeListener {
    void AddressVerified(ScanRecord2.AddressVerified verified);
    void SeenChanged(boolean seen);
}
