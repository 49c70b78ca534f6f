/*
 * Base of the TCP socket managers. connect, send and close pass to one SocketTcp, and tags come
 * back through uhfDataHandleBase, which a subclass must set. The receive side starts right after a
 * good connect and stops right before the socket closes.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.datahandle.UHFDataHandleBase;
import com.rscja.deviceapi.interfaces.IObserver;

/**
 * What the socket managers share: the TCP link, the data handle that the receive thread fills,
 * and the settings that thread reads. A manager that is an IObserver starts receiving on connect
 * and stops on close.
 */
public abstract class BaseSocketManage {
    public static final int STATUS_CONNECT = 1;
    public static final int STATUS_DISCONNECT = 0;

    protected SocketTcp socketTcp = new SocketTcp();
    protected UHFDataHandleBase uhfDataHandleBase = null;
    // false keeps the receive thread idle
    protected boolean isParse = false;
    // true lets the receive thread check the link and close it after ConnectTimeOut ms of silence
    protected boolean autoCheckConnectStatus = true;
    protected int ConnectTimeOut = 5000;

    public boolean connect(String ip, int port) {
        if (!socketTcp.connect(ip, port))
            return false;
        if (this instanceof IObserver) {
            ((IObserver) this).startReceiveData();
        }
        return true;
    }

    public void close() {
        if (this instanceof IObserver) {
            ((IObserver) this).stopReceiveData();
        }
        socketTcp.close();
    }

    public int getConnectStatus() {
        // Reflects only whether a connect succeeded and close has not run since; a peer that hangs
        // up is not noticed here.
        return socketTcp.socket == null ? STATUS_DISCONNECT : STATUS_CONNECT;
    }

    public boolean send(byte[] data) {
        return socketTcp.send(data);
    }

    public UHFDataHandleBase getUHFDataHandleBase() {
        return uhfDataHandleBase;
    }

    /**
     * The next tag frame received, or null.
     */
    public TagData receiveTagData() {
        // uhfDataHandleBase starts out null, so calling this before a subclass sets it throws
        // NullPointerException.
        return uhfDataHandleBase.pollTagData();
    }
}
