/*
 * Callback interface notified, with no arguments, when the scanner's state changes.
 */
package com.calveno;

public interface ZebraStateChange {

    void OnZebraStateChange();


}
