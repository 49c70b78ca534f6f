/*
 * The three link states. BleReceiveBuffer passes through CONNECTING on every connect attempt
 * before settling on CONNECTED or DISCONNECTED.
 */
package com.rscja.deviceapi;

/**
 * State of a reader link.
 */
public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTED
}
