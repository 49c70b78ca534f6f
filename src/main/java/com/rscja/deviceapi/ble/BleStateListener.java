/*
 * Forwards each key press from the reader to the callback held in the reader's keyEventCallback
 * field at that moment, and drops the press when none is set.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.interfaces.KeyEventCallback;

/**
 * Hands the reader's trigger key to the application's key callback.
 */
final class BleStateListener implements KeyEventCallback {
	private BleUhfReader reader;

	BleStateListener(BleUhfReader reader) {
		this.reader = reader;
	}

	@Override
	public void onKeyDown(int keyCode) {
		if (reader.keyEventCallback != null) {
			reader.keyEventCallback.onKeyDown(keyCode);
		}
	}
}
