/*
 * Lets the BLE layer hold a ConnectionStateCallback of its own while the application's callback
 * stays in the reader's connectionStateCallback field.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;

/**
 * Hands each change of the BLE link to the callback the application gave to connect.
 */
final class BleConnectionListener implements ConnectionStateCallback {
	private BleUhfReader reader;

	BleConnectionListener(BleUhfReader reader) {
		this.reader = reader;
	}

	@Override
	public void onConnectionStateChanged(ConnectionState state) {
		// The field is read at each change, so a callback set or cleared later takes effect from
		// the next change on; while it is null, the change is dropped.
		if (reader.connectionStateCallback != null) {
			reader.connectionStateCallback.onConnectionStateChanged(state);
		}
	}
}
