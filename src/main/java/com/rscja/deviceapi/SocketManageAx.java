package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.AxDataHandle;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.entity.ReaderInfo;
import com.rscja.deviceapi.interfaces.ICheckConnectState;
import com.rscja.deviceapi.interfaces.IObserver;
import com.rscja.utility.StringUtility;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Socket manager for Ax readers. It registers itself as the connection checker and runs a receive
 * thread that polls GPIO input status.
 */
public final class SocketManageAx extends BaseSocketManage implements ICheckConnectState, IObserver {
    String logTag = "SocketManageAx";
    SocketManageAx$ReceiveDataThread receiveThread = null;
    protected AxCommandBuilder axCommands = new AxCommandBuilder();

    boolean checkGPIO = true;
    protected ReaderInfo readerInfo = null;

    public SocketManageAx() {
        isParse = true;
        checkGPIO = true;
        uhfDataHandleBase = new AxDataHandle();
        // In milliseconds. The receive thread closes the socket when nothing has arrived for
        // longer than this.
        ConnectTimeOut = 10000;

        // The TCP layer calls checkConnectState with its streams.
        socketTcp.setCheckConnectState(this);
    }

    public final void setCheckGPIO(boolean isCheck) {
        checkGPIO = isCheck;
    }

    @Override
    public final void startReceiveData() {
        // Only one receive thread at a time, so repeated calls do nothing.
        if (receiveThread == null) {
            if (socketTcp.getLogger() != null) {
                socketTcp.getLogger().info(logTag, "connect 开启接收数据的线程!");
            }
            receiveThread = new SocketManageAx$ReceiveDataThread(this);
            receiveThread.start();
        }
    }

    @Override
    public final void stopReceiveData() {
        if (receiveThread != null) {
            receiveThread.stopThread();
            // A Thread cannot be started twice, so clearing the field lets the next start create a
            // new one.
            receiveThread = null;
            if (socketTcp.getLogger() != null) {
                socketTcp.getLogger().info(logTag, "receiveDataThread=null");
            }
        }
    }

    public final TagData getHandledTagData() {
        return ((AxDataHandle) uhfDataHandleBase).getTagData();
    }

    @Override
    public final TagData receiveTagData() {
        return ((AxDataHandle) uhfDataHandleBase).pollTagData();
    }

    @Override
    public final boolean checkConnectState(OutputStream outputStream, InputStream inputStream) {
        if (socketTcp.getLogger() != null) {
            socketTcp.getLogger().info(logTag, "cheackConnectState()");
        }

        if (outputStream == null || inputStream == null) {
            System.out.println("cheackConnectState()= false");
            return false;
        }

        byte[] cmdSend = axCommands.getReaderInfoSendData();
        try {
            outputStream.write(cmdSend);
        } catch (Exception ex) {
            System.out.println("cheackConnectState outputStream.write ex=" + ex.toString());
        }

        for (int i = 0; i < 100; i++) {
            try {
                if (inputStream.available() > 0) {
                    byte[] bytes = new byte[4096];
                    int readCount = inputStream.read(bytes);
                    if (readCount > 0) {
                        // Kept for later use. The receive thread clears it on timeout.
                        readerInfo = axCommands.parseGetReaderInfoResultData(bytes);
                        System.out.println("cheackConnectState return true! readerInfo=" + readerInfo);
                        if (socketTcp.getLogger() != null) {
                            socketTcp.getLogger().info(logTag, "cheackConnectState()" + StringUtility.bytes2HexString2(bytes, readCount));
                        }
                        return true;
                    }
                }
                Thread.sleep(100);
                // resend the reader info request every 20 polls
                if (i % 20 == 0) {
                    outputStream.write(cmdSend);
                }
            } catch (Exception ex) {
                System.out.println("cheackConnectState outputStream.write exception=" + ex.toString());
            }
        }
        System.out.println("cheackConnectState()= false");
        return false;
    }
}
