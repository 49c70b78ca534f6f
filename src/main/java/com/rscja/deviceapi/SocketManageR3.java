package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.R3DataHandle;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.interfaces.IObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Socket manager for R3 readers. Incoming data goes to an R3DataHandle on a receive thread.
 */
public final class SocketManageR3 extends BaseSocketManage implements IObserver {

    String logTag = "SocketManageR3";
    SocketManageR3$ReceiveDataThread receiveThread = null;
    protected R3CommandBuilder commandBuilder = new R3CommandBuilder();

    public SocketManageR3() {
        isParse = true;
        uhfDataHandleBase = new R3DataHandle();
    }

    @Override
    public final void startReceiveData() {
        // Only one receive thread at a time, so repeated calls do nothing.
        if (receiveThread == null) {
            if (socketTcp.getLogger() != null) {
                socketTcp.getLogger().info(logTag, "connect 开启接收数据的线程!");
            }
            receiveThread = new SocketManageR3$ReceiveDataThread(this);
            receiveThread.start();
        }
    }

    @Override
    public final void stopReceiveData() {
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
                        // Waits 1 ms between polls so the loop does not spin.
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
}
