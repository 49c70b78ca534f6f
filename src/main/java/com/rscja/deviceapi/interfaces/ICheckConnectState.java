/*
 * The return value decides whether a fresh link counts as a reader, and false means none answered
 * on it.
 */
package com.rscja.deviceapi.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asked by the TCP layer, with the new link's streams, whether a reader answers on it.
 */
public interface ICheckConnectState {
    boolean checkConnectState(OutputStream outputStream, InputStream inputStream);
}
