/*
 * Callbacks through which the Bluetooth manager reports scan results, connection changes and
 * errors.
 */
package com.calveno.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothEventInterface {
	void deviceDiscovered(BluetoothDevice device);
	void scanFailed(int error);
	void deviceConnected(BluetoothDevice device);
	void deviceDisconnected(BluetoothDevice device);
	void error(String error);
}
