/*
 * Wraps one java.net.Socket and its two streams for the socket managers: connect opens the link
 * and may verify it, readData and send move raw bytes, and close tears everything down. connect
 * and close are synchronized. readData and send copy the stream field once, so a concurrent close
 * makes them return null or false instead of throwing.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.interfaces.ICheckConnectState;
import com.rscja.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The TCP link to a network reader. A connect counts only when the connection checker, if one is
 * set, finds a reader answering on the new link.
 */
public class SocketTcp {
    /**
     * Package-visible so BaseSocketManage can read whether a link is open; null means none.
     */
    Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ICheckConnectState checkConnectState = null;
    private Logger logger = new Logger("socket");

    public Logger getLogger() {
        return logger;
    }

    public void setCheckConnectState(ICheckConnectState checkConnectState) {
        this.checkConnectState = checkConnectState;
    }

    public synchronized boolean connect(String ip, int port) {
        // Any earlier link is dropped first, so a reconnect never leaves two sockets open.
        close();
        try {
            socket = new Socket(ip, port);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException ex) {
            logger.warn("SocketTcp", "connect " + ip + ":" + port + " failed: " + ex);
            // Clears a socket that opened before a stream call failed.
            close();
            return false;
        }
        // The checker gets the raw streams before anything else uses them. A false answer closes
        // the link, and connect fails as if nothing had answered.
        if (checkConnectState != null
                && !checkConnectState.checkConnectState(outputStream, inputStream)) {
            close();
            return false;
        }
        return true;
    }

    /**
     * The bytes waiting on the link. isWait false gives null at once when none wait; true blocks
     * until some arrive. Null also when the link is closed.
     */
    public byte[] readData(boolean isWait) {
        InputStream in = inputStream;
        try {
            if (in == null || (!isWait && in.available() <= 0))
                return null;
            // One read takes at most 4096 bytes, so a long burst, or even a single frame, may
            // arrive across several calls.
            byte[] buffer = new byte[4096];
            int count = in.read(buffer);
            // read gives -1 at the end of the stream, which becomes null here, the same as no
            // data.
            return count > 0 ? Arrays.copyOf(buffer, count) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    public boolean send(byte[] data) {
        OutputStream out = outputStream;
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                // A failure while closing is ignored, and the fields are cleared anyway.
                socket.close();
            } catch (IOException ex) {
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }
}
