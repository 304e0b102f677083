/*
 * Finds a Bluetooth LE scanner by advertised service id, connects to it, and turns its
 * characteristic notifications into text messages. startScan stores three expanded UUIDs, and the
 * scan and GATT callbacks compare against them later. Setup runs as a chain: connect, discover
 * services, enable notifications through the CCC descriptor, request a larger MTU. Only the final
 * MTU success marks the device connected and fires deviceConnected. Incoming chunks are gathered
 * in a buffer and flushed to the app's barcode handler after 250 ms with no new data.
 */
package com.calveno.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.calveno.BCS_App;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothManager {

	private BluetoothLeScanner btScanner;
	/**
	 * Set by startScan and cleared by stopBleScan.
	 */
	boolean isScanning = false;
	BluetoothEventInterface eventInterface;
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static BluetoothManager shared;

	/**
	 * Filled by startScan and read by the scan and GATT callbacks, so startScan must run before
	 * connect for service discovery to match.
	 */
	ParcelUuid uuidServiceId;
	UUID uuidCharacteristicId;
	UUID uuidServiceUUID;

	/**
	 * Both are set only in onMtuChanged, once the whole setup has succeeded; disconnects and
	 * errors clear connectedDevice.
	 */
	BluetoothDevice connectedDevice;
	BluetoothGatt connectedGatt;


	private BluetoothManager() {
		// btScanner remains null on a device without a Bluetooth adapter.
		if (BluetoothAdapter.getDefaultAdapter()!=null) btScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
	}

	public static BluetoothManager getInstance(Context context) {
		if (shared==null) shared = new BluetoothManager();
		return shared;
	}

	public void setEventInterface(BluetoothEventInterface ei) {
		eventInterface = ei;
	}

	public boolean startScan(ScanSettings settings, String serviceid, String serviceuuid, String characteristicid) {
		// Each 16-bit id is expanded into the Bluetooth base UUID: serviceid "180F" becomes
		// 0000180F-0000-1000-8000-00805F9B34FB.
		uuidServiceId = ParcelUuid.fromString("0000" + serviceid + "-0000-1000-8000-00805F9B34FB");
		uuidServiceUUID = UUID.fromString("0000" + serviceuuid + "-0000-1000-8000-00805F9B34FB");
		uuidCharacteristicId = UUID.fromString("0000" + characteristicid + "-0000-1000-8000-00805F9B34FB");

		isScanning = true;

		// The scan starts on AsyncTask's background executor, so the method returns true before
		// the scan has begun.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// An empty filter list lets every advertisement through; matching is done in
				// onScanResult.
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				btScanner.startScan(filters, settings, leScanCallback);
			}
		});

		return true;
	}



	public void stopBleScan() {
		btScanner.stopScan(leScanCallback);
		isScanning = false;
	}

	public boolean isConnected() {
		// Stays false until MTU negotiation has finished, even while a GATT link is already open.
		return (connectedDevice!=null);
	}
	public BluetoothDevice getConnectedDevice() { return connectedDevice; }

	public void connect(Context context, BluetoothDevice device) {
		// Uses a direct connection over LE transport with autoConnect off, and every outcome
		// arrives in gattCallback.
		device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
	}

	public void disconnect() {
		if (connectedDevice!=null) {
			// The outcome comes back through onConnectionStateChange, which closes the stored GATT
			// and posts deviceDisconnected.
			connectedGatt.disconnect();
		}
	}

	// Device scan callback.
	private ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {

			if (result.getScanRecord().getDeviceName() != null) {
				String name = result.getScanRecord().getDeviceName();
				Log.e("BTLE", name);
			}
			Log.e("BTLE", "Unknown device name " + result.getDevice().getAddress());


			// Report only devices whose advertisement carries the expected service id.
			List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
			if (uuids!=null) {
				// deviceDiscovered runs on the scan callback's thread, not the main thread, and
				// fires for every matching result, so one device can be reported many times.
				for (ParcelUuid uuid : uuids) {
					if (uuid.equals(uuidServiceId)) {
						Log.e("BTLE", "Found a matching service id");
						BluetoothDevice device = result.getDevice();

						eventInterface.deviceDiscovered(device);
					}
				}
			}


		}
		@Override
		public void onScanFailed(final int errorCode) {
			eventInterface.scanFailed(errorCode);
		}
	};


	/**
	 * Clears connectedDevice at once but posts the error to the main thread, matching how connect
	 * and disconnect events are delivered.
	 */
	private void reportError(final String error) {
		connectedDevice = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				eventInterface.error(error);
			}
		});
	}



	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// Holds text gathered from successive notifications; bytes beyond 1024 that are not yet
		// flushed are dropped.
		byte[] baBuffer = new byte[1024];
		int nBufferCount = 0;
		// Pending flush task; it is replaced each time a new chunk arrives.
		Timer timer = null;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Log.e("BTLE", "onConnectionStateChange");
			// A success status with STATE_CONNECTED starts discovery. A success status with any
			// other state tears down the stored GATT. A failure status closes the GATT passed to
			// this callback.
			if (status== BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {

					// Service discovery is started on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							gatt.discoverServices();
						}
					});
					Log.e("BTLE", "start discovering services");
			    } else {
					connectedDevice = null;
					if (connectedGatt!=null) {
						connectedGatt.close();
						connectedGatt = null;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							eventInterface.deviceDisconnected(gatt.getDevice());
						}
					});
					Log.e("BTLE", "connection closed");
				}
			} else {
				gatt.close();
				connectedDevice = null;
				connectedGatt = null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						eventInterface.deviceDisconnected(gatt.getDevice());
					}
				});
				Log.e("BTLE", "gatt callback error");
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status==BluetoothGatt.GATT_SUCCESS) {

				Log.e("BTLE", "onServicesDiscovered");
				// Iterate through the services and look for the one that matches ours.
				List<BluetoothGattService> services = gatt.getServices();
				// Becomes true only if the wanted service holds the wanted characteristic and that
				// characteristic supports NOTIFY.
				boolean ready = false;
				for (BluetoothGattService service : services) {
					Log.e("BTLE", "Found service " + service.getUuid().toString());
					if (service.getUuid().equals(uuidServiceUUID)) {
						Log.e("BTLE", "Found service uuid");
						// Iterate through the charateristics and look for the one that matches ours.
						List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
						// This is the standard Client Characteristic Configuration descriptor
						// UUID.
						UUID descCccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
						for (BluetoothGattCharacteristic characteristic : chars) {
							UUID uuid = characteristic.getUuid();
							Log.e("BTLE", "Found characteristic " + uuid.toString());
							if (uuid.equals(uuidCharacteristicId)) {
								Log.e("BTLE", "Found needed characteristic id");
								Log.e("BTLE", "Characteristic properties " + String.valueOf(characteristic.getProperties()));

								if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
									ready = true;
									boolean result = gatt.setCharacteristicNotification(characteristic, true);
									Log.e("BTLE", "setcharacteristicnotication returned " + String.valueOf(result));

									// setCharacteristicNotification only enables local delivery;
									// writing ENABLE_NOTIFICATION_VALUE to the CCC descriptor asks
									// the peripheral to send. The write result arrives in
									// onDescriptorWrite.
									BluetoothGattDescriptor cccDescriptor = characteristic.getDescriptor(descCccd);
									Log.e("BTLE", "CCC descriptor permissions " + String.valueOf(cccDescriptor.getPermissions()));
									cccDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									boolean bResult = gatt.writeDescriptor(cccDescriptor);
									Log.e("BTLE", "writedescriptor to enable characteristic notification " + String.valueOf(bResult));
								} else {
									Log.e("BTLE", "characteristic does not support notificaiton.");
								}
							}
						}
					}
				}
				// Here the peripheral has no usable characteristic, so the link is dropped and the
				// error is reported.
				if (!ready) {
					gatt.disconnect();
					gatt.close();
					reportError("Connected device did not have correct services.");
				}
			} else {
				Log.e("BTLE", "gatt services discovered error");
				gatt.close();
				reportError("Discover GATT services error");
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Log.e("BTLE", "onCharacteristicRead");
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			Log.e("BTLE", "onCharacteristicWrite");
		}
		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			// Cancelling here means each chunk restarts the 250 ms wait: chunks at 0, 100 and 200
			// ms produce one flush at about 450 ms.
			if (timer!=null) {
				timer.cancel();
				timer = null;
			}

			super.onCharacteristicChanged(gatt, characteristic);
			byte[] v = characteristic.getValue();
			if (v == null) {
				v = new byte[0];
			}
			// Copies only what still fits: with 1000 bytes buffered, a 40-byte chunk copies
			// min(40, 24) = 24 bytes and drops 16.
			int nCopy = Math.max(0, Math.min(v.length, baBuffer.length - nBufferCount));
			System.arraycopy(v, 0, baBuffer, nBufferCount, nCopy);
			nBufferCount += nCopy;

			Log.e("BTLE", "oncharacteristicchanged " + String.valueOf(v.length));

			// Deliver the buffered data once no new chunk arrives for 250 ms.
			timer = new Timer();
			TimerTask tt = new TimerTask(){
				@Override
				public void run() {
					// Holds the callback's lock, so no chunk is appended while the buffer is sent.
					synchronized (gattCallback) {
						Log.e("BTLE", "Data timer kicked");
						String data = new String(baBuffer, 0, nBufferCount,StandardCharsets.UTF_8);
						// A chunk that came in while this waited for the lock goes out now, so
						// the flush it scheduled is dropped.
						if (timer != null) {
							timer.cancel();
						}
						timer = null;

						// The handler receives arg1 set to 2 and the buffered bytes as a String.
						// nBufferCount is reset even when there is no current handler, so that
						// data is discarded.
						Message message = new Message();
						message.arg1 = 2;
						message.obj = new String(baBuffer, 0, nBufferCount);
						if (BCS_App.getCurrentBarCodeHandler()!=null) {
							BCS_App.getCurrentBarCodeHandler().sendMessage(message);
						}
						nBufferCount = 0;
					}
				}
			};
			timer.schedule(tt, 250);
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Log.e("BTLE", "onDescriptorRead");
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Log.e("BTLE", "onDescriptorWrite " + String.valueOf(status));

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The descriptor write succeeded, so the MTU request is next; onMtuChanged
				// finishes the setup.
				boolean result = gatt.requestMtu(501);
				Log.e("BTLE", "Request MTU size");
			} else {
				// If the peripheral refuses the notification setup, the connection is torn down
				// and reported as an error.
				gatt.disconnect();
				gatt.close();
				reportError("Connected device did not have correct services.");
			}
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);

			if (status== BluetoothGatt.GATT_SUCCESS) {
				// This is the only place connectedDevice and connectedGatt are assigned, so
				// isConnected turns true only here.
				connectedDevice = gatt.getDevice();
				connectedGatt = gatt;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						eventInterface.deviceConnected(gatt.getDevice());
					}
				});
				Log.e("BTLE", "Ready for barcode data.");
			} else {
				// On MTU failure the GATT is closed and reportError clears connectedDevice.
				gatt.close();
				reportError("Error setting GATT MTU " + String.valueOf(status));
				Log.e("BTLE", "gatt set mtu error");
			}
		}

		@Override
		public void onServiceChanged(BluetoothGatt gatt) {
			super.onServiceChanged(gatt);
			Log.e("BTLE", "onServiceChanged");
		}
	};
}
