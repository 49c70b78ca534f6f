/*
 * Declares what BleUhfReader offers: power and link control, RF and Gen2 settings, inventory, tag
 * memory access, locking and killing, firmware update, tags stored in flash, and barcode scans.
 * Boolean results report success. Getters that read from the reader return null or -1 when no
 * reply comes, as the tests show for getVersion and getBattery.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

/**
 * The operations of a UHF reader reached over BLE.
 */
public interface IUhfBle {
    /**
     * Powers the module on. After free powers it off, BleUhfReader refuses settings such as
     * setGen2 without sending them.
     */
    boolean init(String serial);

    boolean free();

    void setInventoryCallback(IUHFInventoryCallback callback);

    ConnectionState getConnectStatus();

    String getVersion();

    String getSTM32Version();

    int getTemperature();

    int getBattery();

    int getPower();

    boolean setPower(int power);

    int getFrequencyMode();

    boolean setFrequencyMode(byte frequencyMode);

    boolean setFreHop(float frq);

    boolean setProtocol(int protocol);

    int getProtocol();

    boolean setRFLink(int link);

    int getRFLink();

    boolean setFastID(boolean enable);

    boolean setTagFocus(boolean enable);

    boolean setEPCMode();

    boolean setEPCAndTIDMode();

    boolean setEPCAndTIDUserMode(int startAddr, int len);

    InventoryModeEntity getEPCAndTIDUserMode();

    boolean setGen2(Gen2Entity gen);

    Gen2Entity getGen2();

    boolean setPwm(int pwmHigh, int pwmLow);

    int[] getPwm();

    boolean setCW(int on);

    int getCW();

    char[] getBeep();

    boolean setBeep(int time);

    /**
     * Returns false while an inventory is already running. Tags then arrive through the inventory
     * callback, and a null tag follows stopInventory.
     */
    boolean startInventoryTag();

    UHFTAGInfo readTagFromBuffer();

    boolean stopInventory();

    /**
     * Returns null when no tag answers, for example when setFilter matches no tag.
     */
    UHFTAGInfo inventorySingleTag();

    boolean lockMem(String accessPassword, int lockTarget, int lockAction, int lockMask,
            String epc, String password);

    /**
     * The BLE tests pass the result of generateLockCode as the second argument.
     */
    boolean lockMem(String accessPassword, String password);

    /**
     * memBank 0 to 3 follow Gen2: reserved, EPC, TID and user. startAddr and len count 16-bit
     * words, so 2 words are 8 hex digits. A password that is not hex returns null before anything
     * is sent.
     */
    String readData(String password, int memBank, int startAddr, int len);

    String readData(String password, int lockTarget, int lockAction, int lockMask, String epc,
            int memBank, int startAddr, int len);

    boolean writeData(String password, int memBank, int startAddr, int len, String data);

    boolean writeData(String password, int lockTarget, int lockAction, int lockMask,
            String target, int memBank, int startAddr, int len, String data);

    boolean blockWriteData(String password, int memBank, int startAddr, int len, String data);

    boolean blockWriteData(String password, int lockTarget, int lockAction, int lockMask,
            String target, int memBank, int startAddr, int len, String data);

    boolean eraseData(String password, int lockTarget, int lockAction, int lockMask,
            String target, int memBank, int startAddr, int len);

    boolean eraseData(String password, int memBank, int startAddr, int len);

    /**
     * Here startAddr and len count bits: the tests filter on bank 1 from bit 32 for 96 bits, which
     * is a 24-hex-digit EPC.
     */
    boolean setFilter(int memBank, int startAddr, int len, String data);

    /**
     * A password of zeros kills nothing and returns false.
     */
    boolean killTag(String password);

    boolean killTag(String password, int lockTarget, int lockAction, int lockMask,
            String target);

    boolean uhfBlockPermalock(String password, int lockTarget, int lockAction, int lockMask,
            String target, int memBank, int startAddr, int len, int range, byte[] lockData);

    boolean uhfJump2Boot();

    boolean uhfJump2BootToSTM32();

    /**
     * Succeeds only after uhfJump2Boot, and uhfUpdating returns false both before start and after
     * stop.
     */
    boolean uhfStartUpdate();

    boolean uhfUpdating(byte[] data);

    boolean uhfStopUpdate();

    int getAllTagTotalFromFlash();

    int getNewTagTotalFromFlash();

    boolean deleteAllTagToFlash();

    List<UHFTAGInfo> getTagDataFromFlash();

    boolean setReaderAwaitSleepTime(int time);

    int getReaderAwaitSleepTime();

    String scanBarcode();

    byte[] scanBarcodeToBytes();

    void setKeyEventCallback(KeyEventCallback callback);
}
