/*
 * Base state for the UHF reader classes: a power flag only subclasses may change, a volatile
 * working flag other threads can read while an inventory runs, and a helper that encodes a Gen2
 * lock request.
 */
package com.rscja.deviceapi;

import java.util.ArrayList;

/**
 * What every UHF reader shares: the power flag, the inventory flag and the Gen2 lock code.
 */
public abstract class RFIDWithUHFBase {
    // action bits (password write, permalock) of lock modes 0x10 open, 0x20 lock,
    // 0x30 permanent open and 0x40 permanent lock
    private static final int[] LOCK_ACTIONS = { 0, 2, 1, 3 };

    private boolean powerOn = false;

    protected volatile boolean isWorking = false;

    public boolean isPowerOn() {
        return powerOn;
    }

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isWorking() {
        return isWorking;
    }

    /**
     * The Gen2 20-bit lock payload as six hex digits: mask bits 19 to 10, action bits 9 to 0, two
     * bits a bank. lockMemList holds banks 0 kill password, 1 access password, 2 EPC, 3 TID and
     * 4 user; lockMode is one of the four modes above.
     */
    public String generateLockCode(ArrayList<Integer> lockMemList, int lockMode) {
        // lockMode must be 0x10 to 0x40, or the index falls outside LOCK_ACTIONS. Locking EPC
        // (bank 2) with 0x20 gives shift 4, mask 3<<14 = C000 and action 2<<4 = 20, so the result
        // is 00C020. A repeated bank sets the same bits again.
        int action = LOCK_ACTIONS[(lockMode >> 4) - 1];
        int code = 0;
        for (int bank : lockMemList) {
            int shift = 8 - 2 * bank;
            code |= (3 << (shift + 10)) | (action << shift);
        }
        return String.format("%06X", code);
    }
}
