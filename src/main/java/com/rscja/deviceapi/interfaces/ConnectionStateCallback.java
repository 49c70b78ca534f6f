/*
 * Receives each change of the link state; the BLE tests see CONNECTING and then CONNECTED, and
 * DISCONNECTED when no device answers at the address.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.ConnectionState;

/**
 * Hears each change of a reader link.
 */
public interface ConnectionStateCallback {
    void onConnectionStateChanged(ConnectionState state);
}
