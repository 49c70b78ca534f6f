/*
 * Turns BLE traffic into either a synchronous reply or an event. sendSyncWithTimeout sets waitCmd
 * and blocks on this object's monitor. onFrame, given each frame, either wakes that wait or routes
 * the frame elsewhere. Connection state is kept here too, and every change is pushed to the
 * listener passed to connect.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.UhfProtocolCodec;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.datahandle.UHFDataHandleBase;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

/**
 * The BLE link to the reader and what arrives on it. The base cuts the notifications into frames;
 * a reply goes to the waiting sendSync, a continuous inventory tag is queued for pollTagData, a tag
 * the reader read by itself after its trigger key goes to the data listener and a key frame to the
 * state listener.
 */
class BleReceiveBuffer extends UHFDataHandleBase {
	private UhfProtocolCodec codec = UhfProtocolCodec.getInstance();
	private ConnectionState connectionState = ConnectionState.DISCONNECTED;
	private ConnectionStateCallback connectionListener = null;
	private IUHFInventoryCallback dataListener = null;
	private KeyEventCallback stateListener = null;
	/**
	 * The command a sendSync caller is waiting for; -1 while no one waits.
	 */
	private int waitCmd = -1;
	/**
	 * The frame that answered the current wait; cleared before each send.
	 */
	private TagData reply = null;

	/**
	 * The buffer keeps its listeners itself.
	 */
	BleReceiveBuffer getListenerManager() {
		return this;
	}

	void setDataListener(IUHFInventoryCallback listener) {
		dataListener = listener;
	}

	void setStateListener(KeyEventCallback listener) {
		stateListener = listener;
	}

	void connect(String address, ConnectionStateCallback listener) {
		connectionListener = listener;
		setConnectionState(ConnectionState.CONNECTING);
		// A zero result from bt_gatt_connect counts as connected. The listener sees CONNECTING
		// first, then the outcome.
		boolean connected = BleLibrary.instantce.bt_gatt_connect(address, this) == 0;
		setConnectionState(connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
	}

	boolean disconnect() {
		BleLibrary.instantce.bt_gatt_disconnect();
		setConnectionState(ConnectionState.DISCONNECTED);
		// Always reports success, whatever bt_gatt_disconnect did.
		return true;
	}

	ConnectionState getConnectionState() {
		return connectionState;
	}

	private void setConnectionState(ConnectionState state) {
		connectionState = state;
		if (connectionListener != null) {
			connectionListener.onConnectionStateChanged(state);
		}
	}

	boolean send(byte[] data) {
		return BleLibrary.instantce.bt_gatt_write(data) == 0;
	}

	TagData sendSync(byte[] data) {
		return sendSyncWithTimeout(data, -1, 1000);
	}

	/**
	 * Sends data and waits up to timeout ms for the reply to cmd, or to the command sent when cmd
	 * is -1. Null when no reply comes.
	 */
	synchronized TagData sendSyncWithTimeout(byte[] data, int cmd, int timeout) {
		// data[4] is the command byte of the outgoing frame, and a reply names the command it
		// answers. So sendSync(getVersionSendData()) waits up to 1000 ms for a 0x01 frame.
		waitCmd = cmd == -1 ? data[4] & 0xFF : cmd;
		reply = null;
		long end = System.currentTimeMillis() + timeout;
		// A failed write leaves no time to wait, so the call returns null at once.
		long left = send(data) ? timeout : 0;
		try {
			// The time left is recomputed after each wake, so an early wake does not change the
			// total timeout. An interrupt ends the wait with whatever reply has been set.
			while (reply == null && left > 0) {
				wait(left);
				left = end - System.currentTimeMillis();
			}
		} catch (InterruptedException ex) {
		}
		waitCmd = -1;
		return reply;
	}

	/**
	 * Drops the tags not yet read.
	 */
	void release() {
		tagQueue.clear();
	}

	@Override
	protected void onFrame(TagData frame) {
		// Key and key-tag frames are checked before waitCmd, so they never end a sendSync wait.
		if (frame.cmd == UhfProtocolCodec.CMD_KEY) {
			if (stateListener != null) {
				// data[6] is the first payload byte, handed on as the key value.
				stateListener.onKeyDown(frame.data[6]);
			}
		} else if (frame.cmd == UhfProtocolCodec.CMD_KEY_TAG) {
			if (dataListener != null) {
				dataListener.callback(codec.parseContinuousInventoryTagData(frame.data));
			}
		} else if (frame.cmd == waitCmd) {
			reply = frame;
			notifyAll();
		} else {
			// Any other frame, including a reply that arrives after its wait has ended, goes to
			// the base.
			super.onFrame(frame);
		}
	}
}
