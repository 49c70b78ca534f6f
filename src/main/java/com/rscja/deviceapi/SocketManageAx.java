/*
 * Keeps a TCP reader link alive and parses what it receives. A background thread reads bytes from
 * socketTcp and passes them to an AxDataHandle, and callers take parsed tags through
 * receiveTagData or getHandledTagData. checkConnectState sends a reader-info request, waits about
 * 10 s for a reply and stores the parsed ReaderInfo. While checkGPIO is set, the thread sends a
 * GPIO-status request about once a second. With autoCheckConnectStatus on, a long run of empty
 * reads makes the thread stop itself, clear readerInfo and close the connection.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.AxDataHandle;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.entity.ReaderInfo;
import com.rscja.deviceapi.interfaces.ICheckConnectState;
import com.rscja.deviceapi.interfaces.IObserver;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.io.InputStream;
import java.io.OutputStream;

public final class SocketManageAx extends BaseSocketManage implements ICheckConnectState, IObserver {
    String logTag = "SocketManageAx";
    ReceiveDataThread receiveThread = null;
    protected AxCommandBuilder axCommands = new AxCommandBuilder();

    boolean checkGPIO = true;
    protected ReaderInfo readerInfo = null;

    public SocketManageAx() {
        isParse = true;
        checkGPIO = true;
        uhfDataHandleBase = new AxDataHandle();
        // Milliseconds. The receive thread compares this with the time since data last arrived.
        ConnectTimeOut = 10000;

        socketTcp.setCheckConnectState(this);
    }

    /**
     * The receive thread reads this flag on each pass, so a change applies to the next one-second
     * GPIO check.
     */
    public final void setCheckGPIO(boolean isCheck) {
        checkGPIO = isCheck;
    }

    @Override
    public final void startReceiveData() {
        // Only one receive thread exists at a time, so a repeated call does nothing while one is
        // running.
        if (receiveThread == null) {
            if (socketTcp.getLogger() != null) {
                socketTcp.getLogger().info(logTag, "connect 开启接收数据的线程!");
            }
            receiveThread = new ReceiveDataThread(this);
            receiveThread.start();
        }
    }

    @Override
    public final void stopReceiveData() {
        // stopThread only sets the flag and wakes the wait, so the thread ends after its current
        // pass. Clearing the reference lets startReceiveData create a new thread.
        if (receiveThread != null) {
            receiveThread.stopThread();
            receiveThread = null;
            if (socketTcp.getLogger() != null) {
                socketTcp.getLogger().info(logTag, "receiveDataThread=null");
            }
        }
    }

    /**
     * The cast relies on the constructor having assigned an AxDataHandle to uhfDataHandleBase.
     */
    public final TagData getHandledTagData() {
        return ((AxDataHandle) uhfDataHandleBase).getTagData();
    }

    @Override
    public final TagData receiveTagData() {
        return uhfDataHandleBase.pollTagData();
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

        // 100 polls with a 100 ms sleep each allow about 10 s. i % 20 is 0 at i = 0, 20, 40, 60
        // and 80, so the request goes out six times in all, the second time about 100 ms after the
        // first.
        for (int i = 0; i < 100; i++) {
            try {
                if (inputStream.available() > 0) {
                    // A reply is handled from a single read. The parser gets the whole 4096-byte
                    // array, including unused trailing bytes, while the hex log uses only
                    // readCount bytes.
                    byte[] bytes = new byte[4096];
                    int readCount = inputStream.read(bytes);
                    if (readCount > 0) {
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

    /**
     * receiveTime is when data last arrived or parsing was last paused. ErrorCount counts empty
     * reads in a row. sendGPIOTime is when the last GPIO request went out.
     */
    static class ReceiveDataThread extends Thread {
        private Object lockObject = new Object();
        private volatile boolean isStop = false;
        final int CheckGPIOIntervalTime = 1000;
        private long currentTime = System.currentTimeMillis();
        private long receiveTime = currentTime;
        private long sendGPIOTime = currentTime;
        private int ErrorCount = 0;
        final SocketManageAx socketManage;
        ReceiveDataThread(SocketManageAx manage) {
            this.socketManage = manage;
        }
        @Override
        public void run() {
            while(!this.isStop) {
                this.currentTime = System.currentTimeMillis();
                if(LogUtility.isDebug() && this.socketManage.socketTcp.getLogger() != null) {
                    this.socketManage.socketTcp.getLogger().debug(this.socketManage.logTag, "ReceiveDataThread! autoCheckConnectStatus=" + this.socketManage.autoCheckConnectStatus + "  isParse=" + this.socketManage.isParse + "  isCheckGPIO=" + this.socketManage.checkGPIO + " sendGPIOTime=" + this.sendGPIOTime + "  receiveTime=" + this.receiveTime + "  currTime=" + this.currentTime + " ErrorCount=" + this.ErrorCount);
                }

                // While parsing is paused, the thread only waits in 100 ms steps and keeps
                // refreshing receiveTime and ErrorCount. A pause can therefore never trigger the
                // disconnect.
                if(!this.socketManage.isParse) {
                    this.receiveTime = this.currentTime;
                    this.ErrorCount = 0;
                    synchronized(this.lockObject) {
                        try {
                            this.lockObject.wait(100L);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                }

                byte[] data = this.socketManage.socketTcp.readData(false);
                if(data != null) {
                    this.receiveTime = this.currentTime;
                    this.socketManage.uhfDataHandleBase.handleData(data);
                    this.ErrorCount = 0;
                } else {
                    // The wait returns after 100 ms, or earlier if stopThread calls notifyAll.
                    ++this.ErrorCount;
                    synchronized(this.lockObject) {
                        try {
                            this.lockObject.wait(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                long timeDiff = this.currentTime - this.sendGPIOTime;
                // Handles a clock set backwards. For example, if sendGPIOTime is 5000 and the
                // clock now reads 2000, the next GPIO request would wait until after 6000.
                // Resetting both stamps starts the interval and the timeout again from now.
                if(timeDiff < 0L) {
                    if(this.socketManage.socketTcp.getLogger() != null) {
                        String msg = "时间被修改了，重新设置发送gpio数据的时间!currTime=" + this.currentTime + " sendGPIOTime=" + this.sendGPIOTime + "时间差=" + timeDiff;
                        this.socketManage.socketTcp.getLogger().warn(this.socketManage.logTag, msg);
                    }

                    this.sendGPIOTime = this.currentTime;
                    this.receiveTime = this.currentTime;
                }

                // Fires when more than 1000 ms have passed, strictly. The result of send is
                // ignored, and the stamp moves on either way.
                if(this.socketManage.checkGPIO && this.currentTime - this.sendGPIOTime > this.CheckGPIOIntervalTime) {
                    if(this.socketManage.socketTcp.getLogger() != null) {
                        this.socketManage.socketTcp.getLogger().verbose(this.socketManage.logTag, "发送数据获取GPIO状态! autoCheckConnectStatus=" + this.socketManage.autoCheckConnectStatus);
                    }

                    byte[] sendGPIO = this.socketManage.axCommands.getAxGPIOInputStatusSendData();
                    this.socketManage.send(sendGPIO);
                    this.sendGPIOTime = this.currentTime;
                }

                // All three conditions must hold: more than 30 empty reads in a row, each waiting
                // up to 100 ms, and more than ConnectTimeOut (10000 ms here) since data last
                // arrived. Sending requests does not refresh receiveTime.
                if(this.socketManage.autoCheckConnectStatus && this.ErrorCount > 30 && this.currentTime - this.receiveTime > this.socketManage.ConnectTimeOut) {
                    this.ErrorCount = 0;
                    if(this.socketManage.socketTcp.getLogger() != null) {
                        this.socketManage.socketTcp.getLogger().warn(this.socketManage.logTag, "5秒钟没有数据返回,主动断开连接!");
                    }

                    // The manager's reference is cleared before close so that startReceiveData can
                    // start a fresh thread later. The return ends run at once.
                    this.stopThread();
                    this.socketManage.receiveThread = null;
                    this.socketManage.readerInfo = null;
                    this.socketManage.close();
                    return;
                }
            }

        }

        /**
         * notifyAll wakes any 100 ms wait early so that the loop sees isStop. It does not
         * interrupt a readData call that is in progress.
         */
        public void stopThread() {
            this.isStop = true;
            synchronized(this.lockObject) {
                this.lockObject.notifyAll();
            }
        }
    }
}
