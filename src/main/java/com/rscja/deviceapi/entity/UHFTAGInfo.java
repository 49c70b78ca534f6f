/*
 * Holds one reported tag as raw byte arrays and turns each into upper-case hex only when asked.
 */
package com.rscja.deviceapi.entity;

import com.rscja.utility.StringUtility;

/**
 * One tag as the reader reported it: EPC always, TID and user data when the inventory mode asks
 * for them (null otherwise), and the packet number of tags the reader sends by itself.
 */
public class UHFTAGInfo {
    /**
     * The packet number. BleInventoryCallback uses it to record lost packets, and numbers wrap
     * from 9999 to 0.
     */
    private int index;
    private byte[] epcBytes;
    private byte[] tid;
    private byte[] user;

    /**
     * The arrays are stored as given, without copies, so later changes made by the caller show up
     * here.
     */
    public UHFTAGInfo(int index, byte[] epcBytes, byte[] tid, byte[] user) {
        this.index = index;
        this.epcBytes = epcBytes;
        this.tid = tid;
        this.user = user;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getEpcBytes() {
        return epcBytes;
    }

    public String getEPC() {
        return hex(epcBytes);
    }

    public String getTid() {
        return hex(tid);
    }

    public String getUser() {
        return hex(user);
    }

    private static String hex(byte[] bytes) {
        // An empty array gives null, just like a missing one, so an EPC with no bytes also reads
        // as null.
        if (bytes == null || bytes.length == 0)
            return null;
        return StringUtility.bytes2HexString2(bytes, bytes.length);
    }
}
