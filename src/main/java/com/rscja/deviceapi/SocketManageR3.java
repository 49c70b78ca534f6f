/*
 * Manages a TCP reader link with the same receive-thread pattern, using an R3DataHandle for
 * parsing. A background thread reads from socketTcp and feeds handleData. When
 * autoCheckConnectStatus is on, it sends a heartbeat every 2 s and closes the link after a long
 * silence. getTagDataList sends a command and then drains tags from the handler's queue within a
 * 50 ms window. There is no connection-check hook or reader-info state.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.R3DataHandle;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.interfaces.IObserver;
import com.rscja.utility.LogUtility;

import java.util.ArrayList;
import java.util.List;

public final class SocketManageR3 extends BaseSocketManage implements IObserver {

    String logTag = "SocketManageR3";
    ReceiveDataThread receiveThread = null;
    protected R3CommandBuilder commandBuilder = new R3CommandBuilder();

    /**
     * ConnectTimeOut is not set here, so the receive thread's silence limit is whatever
     * BaseSocketManage holds.
     */
    public SocketManageR3() {
        isParse = true;
        uhfDataHandleBase = new R3DataHandle();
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
     * 连续盘点在另外一个线程接收的所有标签数据
     */
    public final List<TagData> getTagDataList(byte[] sendData, int timeout) {
        // Returns null when disconnected, when the send fails, or when no tag arrives. The 50 ms
        // window starts before the send. Once at least one tag is queued, the list is returned the
        // first time the queue is empty, or when the window ends. For example, tags polled at 5 and
        // 6 ms with an empty poll at 7 ms give a list of two.
        if (getConnectStatus() == STATUS_DISCONNECT) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        List<TagData> lsTagList = null;
        TagData info = null;
        boolean isSendOk = false;
        if (socketTcp.getLogger() != null) {
            socketTcp.getLogger().info(logTag, "发送获取标签数据的命令!");
        }
        // A failed send skips the loop, and lsTagList is still null at the final return.
        isSendOk = send(sendData);
        if (isSendOk) {
            while (true) {
                if (System.currentTimeMillis() - startTime < 50L) {
                    info = getUHFDataHandleBase().pollTagData();
                    if (info != null) {
                        if (lsTagList == null) {
                            lsTagList = new ArrayList<TagData>();
                        }
                        lsTagList.add(info);
                    } else {
                        if (lsTagList != null) {
                            return lsTagList;
                        }
                    }

                    try {
                        // Polls about once per millisecond. An interrupt is printed and the loop
                        // carries on until the 50 ms window ends.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }

        return lsTagList;

    }

    /**
     * receiveTime is when data last arrived or parsing was last paused. sendHeartBeatTime is when
     * the last heartbeat went out. ErrorCount counts empty reads in a row.
     */
    static class ReceiveDataThread extends Thread {
        private Object lockObject = new Object();
        private volatile boolean isStop = false;
        final int HeartBeatIntervalTime = 2000;
        private long currentTime = System.currentTimeMillis();
        private long receiveTime = currentTime;
        private long sendHeartBeatTime = currentTime;
        private int ErrorCount = 0;
        final SocketManageR3 socketManage;
        ReceiveDataThread(SocketManageR3 manage) {
            this.socketManage = manage;
        }
        @Override
        public void run() {
            while(!this.isStop) {
                this.currentTime = System.currentTimeMillis();
                if(LogUtility.isDebug() && this.socketManage.socketTcp.getLogger() != null) {
                    this.socketManage.socketTcp.getLogger().debug(this.socketManage.logTag, "ReceiveDataThread! autoCheckConnectStatus=" + this.socketManage.autoCheckConnectStatus + "  isParse=" + this.socketManage.isParse + "  isCheckGPIO=" + this.socketManage.autoCheckConnectStatus + " sendHeartBeatTime=" + this.sendHeartBeatTime + "  receiveTime=" + this.receiveTime + "  currTime=" + this.currentTime + " ErrorCount=" + this.ErrorCount);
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

                long timeDiff = this.currentTime - this.sendHeartBeatTime;
                // Handles a clock set backwards. For example, if sendHeartBeatTime is 8000 and the
                // clock now reads 3000, the next heartbeat would wait until after 10000. Resetting
                // both stamps restarts the interval and the timeout from now.
                if(timeDiff < 0L) {
                    if(this.socketManage.socketTcp.getLogger() != null) {
                        String msg = "时间被修改了，重新设置发送gpio数据的时间!currTime=" + this.currentTime + " sendGPIOTime=" + this.sendHeartBeatTime + "时间差=" + timeDiff;
                        this.socketManage.socketTcp.getLogger().warn(this.socketManage.logTag, msg);
                    }

                    this.sendHeartBeatTime = this.currentTime;
                    this.receiveTime = this.currentTime;
                }

                // Both the heartbeat and the disconnect below depend on autoCheckConnectStatus, so
                // with it off the thread only reads. A heartbeat goes out once more than 2000 ms
                // have passed, and the result of send is ignored.
                if(this.socketManage.autoCheckConnectStatus && this.currentTime - this.sendHeartBeatTime > this.HeartBeatIntervalTime) {
                    if(this.socketManage.socketTcp.getLogger() != null) {
                        this.socketManage.socketTcp.getLogger().verbose(this.socketManage.logTag, "发送心跳包获取连接状态! autoCheckConnectStatus=" + this.socketManage.autoCheckConnectStatus);
                    }

                    byte[] sendHeartBeat = this.socketManage.commandBuilder.getHeartBeatSendData();
                    this.socketManage.send(sendHeartBeat);
                    this.sendHeartBeatTime = this.currentTime;
                }

                // This needs more than 30 empty reads in a row and more than ConnectTimeOut since
                // data last arrived. Heartbeats only help if the reader answers, because sending
                // does not refresh receiveTime.
                if(this.socketManage.autoCheckConnectStatus && this.ErrorCount > 30 && this.currentTime - this.receiveTime > this.socketManage.ConnectTimeOut) {
                    this.ErrorCount = 0;
                    if(this.socketManage.socketTcp.getLogger() != null) {
                        this.socketManage.socketTcp.getLogger().warn(this.socketManage.logTag, "5秒钟没有数据返回,主动断开连接!");
                    }

                    // The manager's reference is cleared before close so that startReceiveData can
                    // start a fresh thread later. The return ends run at once.
                    this.stopThread();
                    this.socketManage.receiveThread = null;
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
