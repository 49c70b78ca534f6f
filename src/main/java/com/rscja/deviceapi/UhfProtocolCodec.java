/*
 * Holds the wire protocol as static helpers plus a send and a parse method for each command. frame
 * builds every request and payload checks every reply; value, text and the boolean parsers sit on
 * top of payload. The requests for tag memory, lock, kill and filter share one layout: access
 * builds it and memory extends it. getInstance hands every caller one UhfInventoryCodec, which
 * supplies the tag parser; BleReceiveBuffer and the example both use that shared instance.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds the command frames of a UHF reader and reads its replies. Every frame, either way, is
 * A5 5A, the count of status and payload bytes (two bytes, high first), the command, a status
 * (0 is success), the payload and the XOR of every byte between the header and itself. A reply
 * names the command it answers; a parse method given any other frame, or a failed status, gives
 * false, -1 or null.
 */
public abstract class UhfProtocolCodec {
    /**
     * frame writes these at index 0 and 1; frameLength and checksum count from just after them.
     */
    public static final byte[] HEAD = { (byte) 0xA5, 0x5A };

    public static final int CMD_VERSION = 0x01;
    public static final int CMD_STM32_VERSION = 0x02;
    public static final int CMD_TEMPERATURE = 0x03;
    public static final int CMD_BATTERY = 0x04;
    public static final int CMD_BARCODE = 0x05;
    public static final int CMD_READER_INFO = 0x06;
    public static final int CMD_GPIO = 0x07;
    public static final int CMD_HEARTBEAT = 0x08;
    // settings: each odd command sets what the even command below it reads
    public static final int CMD_GET_POWER = 0x10;
    public static final int CMD_SET_POWER = 0x11;
    public static final int CMD_GET_FREQUENCY_MODE = 0x12;
    public static final int CMD_SET_FREQUENCY_MODE = 0x13;
    public static final int CMD_GET_PROTOCOL = 0x14;
    public static final int CMD_SET_PROTOCOL = 0x15;
    public static final int CMD_GET_RF_LINK = 0x16;
    public static final int CMD_SET_RF_LINK = 0x17;
    public static final int CMD_GET_GEN2 = 0x18;
    public static final int CMD_SET_GEN2 = 0x19;
    public static final int CMD_GET_INVENTORY_MODE = 0x1A;
    public static final int CMD_SET_INVENTORY_MODE = 0x1B;
    public static final int CMD_GET_CW = 0x1C;
    public static final int CMD_SET_BEEP = 0x1F;
    public static final int CMD_SET_FREQUENCY_HOP = 0x21;
    public static final int CMD_LAST_SETTING = 0x21;
    public static final int CMD_SINGLE_INVENTORY = 0x30;
    public static final int CMD_START_INVENTORY = 0x31;
    public static final int CMD_STOP_INVENTORY = 0x32;
    // a tag of a continuous inventory, sent by the reader
    public static final int CMD_TAG = 0x33;
    public static final int CMD_SET_FILTER = 0x34;
    // the trigger key, and the tags the reader then reads by itself, with packet numbers
    public static final int CMD_KEY = 0x35;
    public static final int CMD_KEY_TAG = 0x36;
    public static final int CMD_READ = 0x40;
    public static final int CMD_WRITE = 0x41;
    public static final int CMD_BLOCK_WRITE = 0x42;
    public static final int CMD_ERASE = 0x43;
    public static final int CMD_LOCK = 0x44;
    public static final int CMD_KILL = 0x45;
    public static final int CMD_JUMP_BOOT = 0x50;
    public static final int CMD_START_UPDATE = 0x51;
    public static final int CMD_UPDATING = 0x52;
    public static final int CMD_STOP_UPDATE = 0x53;

    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static UhfProtocolCodec instance = null;

    /**
     * Synchronized so that two first calls racing cannot create two instances.
     */
    public static synchronized UhfProtocolCodec getInstance() {
        if (instance == null) {
            instance = new UhfInventoryCodec();
        }
        return instance;
    }

    public static byte[] frame(int cmd, int status, byte... payload) {
        // There are seven bytes of overhead: two of header, two of length, then command, status
        // and checksum. An empty payload gives a seven-byte frame.
        byte[] frame = new byte[payload.length + 7];
        frame[0] = HEAD[0];
        frame[1] = HEAD[1];
        // The length field counts status plus payload, hence the +1, high byte first. A payload of
        // 65535 bytes or more does not fit in the two bytes.
        frame[2] = (byte) ((payload.length + 1) >> 8);
        frame[3] = (byte) (payload.length + 1);
        frame[4] = (byte) cmd;
        frame[5] = (byte) status;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // The checksum slot is still zero here, and checksum stops before it anyway.
        // getVersionSendData gives A5 5A 00 01 01 00 with XOR 00^01^01^00 = 00.
        // setPowerSendData(26) gives A5 5A 00 02 11 00 1A with checksum 00^02^11^00^1A = 09.
        frame[frame.length - 1] = checksum(frame, 0, frame.length);
        return frame;
    }

    /**
     * The length of the whole frame whose header starts at start, read from that header.
     */
    public static int frameLength(byte[] data, int start) {
        // Adds the six bytes the length field leaves out: header, length, command and checksum.
        // data must hold at least four bytes from start.
        return (((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF)) + 6;
    }

    /**
     * The checksum of the frame that lies in data from start to end.
     */
    public static byte checksum(byte[] data, int start, int end) {
        byte sum = 0;
        // Skips the two header bytes and stops before the last byte, where the checksum sits, so
        // it covers length, command, status and payload.
        for (int i = start + 2; i < end - 1; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /**
     * The payload of a frame for cmd with status 0, or null. The length comes from the header, so
     * bytes after the frame do not count.
     */
    protected static byte[] payload(byte[] data, int cmd) {
        // The length check makes sure the command and status bytes exist before they are read. Any
        // nonzero status counts as failure.
        if (data == null || data.length < 7 || (data[4] & 0xFF) != cmd || data[5] != 0)
            return null;
        // end is the index of the checksum byte, so the payload runs from index 6 up to it. A
        // header claiming more bytes than data holds gives null rather than a short payload.
        int end = frameLength(data, 0) - 1;
        if (end >= data.length)
            return null;
        return Arrays.copyOfRange(data, 6, end);
    }

    private static int value(byte[] data, int cmd) {
        byte[] payload = payload(data, cmd);
        // An empty payload also gives -1, so a reply with no value cannot be taken for 0.
        if (payload == null || payload.length == 0)
            return -1;
        return payload[0] & 0xFF;
    }

    private static String text(byte[] data, int cmd) {
        byte[] payload = payload(data, cmd);
        if (payload == null)
            return null;
        // An empty payload gives an empty string, not null.
        return new String(payload, StandardCharsets.UTF_8);
    }

    private static byte[] hex(String data) {
        // Null stands for no bytes, so optional fields, such as the read command's data, add
        // nothing.
        if (data == null)
            return new byte[0];
        return StringUtility.hexString2Bytes(data);
    }

    private static void put(ByteArrayOutputStream out, int value, int count) {
        // Writes big-endian, high byte first, and each write keeps only the low eight bits:
        // put(out, 0x1234, 2) writes 12 34.
        for (int i = count - 1; i >= 0; i--) {
            out.write(value >> (8 * i));
        }
    }

    /**
     * The access password (four bytes), then the tag a command is for: its bank, start bit, bit
     * count and the bits (count 0 means any tag).
     */
    private static ByteArrayOutputStream access(String password, int bank, int ptr, int cnt,
            String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The password is padded or cut to exactly four bytes, so the bank byte always sits at
        // offset 4 of the access.
        out.write(Arrays.copyOf(hex(password), 4), 0, 4);
        out.write(bank);
        put(out, ptr, 2);
        put(out, cnt, 2);
        byte[] bits = hex(data);
        // The bits follow a one-byte count of their bytes; only the low eight bits of that count
        // are sent.
        out.write(bits.length);
        out.write(bits, 0, bits.length);
        return out;
    }

    /**
     * A tag access, then the memory bank, start word, word count and the data to write.
     */
    private static byte[] memory(int cmd, String password, int lockTarget, int lockAction,
            int lockMask, String target, int memBank, int startAddr, int len, String data) {
        // lockTarget, lockAction and lockMask fill the bank, start bit and bit count of the tag
        // access, and target fills the bits it matches.
        ByteArrayOutputStream out = access(password, lockTarget, lockAction, lockMask, target);
        out.write(memBank);
        put(out, startAddr, 2);
        put(out, len, 2);
        // The data goes last, with no count of its own, so its size follows only from the frame
        // length. Null data, as in the read command, adds nothing.
        byte[] bytes = hex(data);
        out.write(bytes, 0, bytes.length);
        return frame(cmd, 0, out.toByteArray());
    }

    /**
     * Each subclass decides how a tag frame becomes a UHFTAGInfo; UhfInventoryCodec takes CMD_TAG
     * and CMD_KEY_TAG frames.
     */
    public abstract UHFTAGInfo parseContinuousInventoryTagData(byte[] data);

    public byte[] getVersionSendData() {
        return frame(CMD_VERSION, 0);
    }

    public String parseVersionData(byte[] data) {
        return text(data, CMD_VERSION);
    }

    public byte[] getSTM32VersionSendData() {
        return frame(CMD_STM32_VERSION, 0);
    }

    public String parseSTM32VersionData(byte[] data) {
        return text(data, CMD_STM32_VERSION);
    }

    public byte[] getTemperatureSendData() {
        return frame(CMD_TEMPERATURE, 0);
    }

    public int parseTemperatureData(byte[] data) {
        return value(data, CMD_TEMPERATURE);
    }

    public byte[] getBatterySendData() {
        return frame(CMD_BATTERY, 0);
    }

    public int parseBatteryData(byte[] data) {
        return value(data, CMD_BATTERY);
    }

    public byte[] getPowerSendData() {
        return frame(CMD_GET_POWER, 0);
    }

    public int parseGetPowerData(byte[] data) {
        return value(data, CMD_GET_POWER);
    }

    public byte[] setPowerSendData(int power) {
        // Only the low byte of power is sent, so 26 goes out as 1A.
        return frame(CMD_SET_POWER, 0, (byte) power);
    }

    public boolean parseSetPowerData(byte[] data) {
        // A set reply carries nothing to read, so success is simply a matching frame with status
        // 0. The other set parsers work the same way.
        return payload(data, CMD_SET_POWER) != null;
    }

    public byte[] getFrequencyModeSendData() {
        return frame(CMD_GET_FREQUENCY_MODE, 0);
    }

    public byte parseGetFrequencyModeData(byte[] data) {
        // Cast back to byte, so a failed reply shows as (byte) -1.
        return (byte) value(data, CMD_GET_FREQUENCY_MODE);
    }

    public byte[] setFrequencyModeSendData(byte frequencyMode) {
        return frame(CMD_SET_FREQUENCY_MODE, 0, frequencyMode);
    }

    public boolean parseSetFrequencyModeData(byte[] data) {
        return payload(data, CMD_SET_FREQUENCY_MODE) != null;
    }

    /**
     * The frequency in kHz, four bytes.
     */
    public byte[] setJumpFrequencySendData(int frequency) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 915250 kHz goes out as 00 0D F7 32.
        put(out, frequency, 4);
        return frame(CMD_SET_FREQUENCY_HOP, 0, out.toByteArray());
    }

    public boolean parseSetJumpFrequencyData(byte[] data) {
        return payload(data, CMD_SET_FREQUENCY_HOP) != null;
    }

    public byte[] getProtocolSendData() {
        return frame(CMD_GET_PROTOCOL, 0);
    }

    public int parseGetProtocolData(byte[] data) {
        return value(data, CMD_GET_PROTOCOL);
    }

    public byte[] setProtocolSendData(int protocol) {
        return frame(CMD_SET_PROTOCOL, 0, (byte) protocol);
    }

    public boolean parseSetProtocolData(byte[] data) {
        return payload(data, CMD_SET_PROTOCOL) != null;
    }

    public byte[] getRFLinkSendData() {
        return frame(CMD_GET_RF_LINK, 0);
    }

    public int parseGetRFLinkData(byte[] data) {
        return value(data, CMD_GET_RF_LINK);
    }

    public byte[] setRFLinkSendData(int link) {
        return frame(CMD_SET_RF_LINK, 0, (byte) link);
    }

    public boolean parseSetRFLinkData(byte[] data) {
        return payload(data, CMD_SET_RF_LINK) != null;
    }

    public byte[] getCWSendData() {
        return frame(CMD_GET_CW, 0);
    }

    public int parseGetCWData(byte[] data) {
        return value(data, CMD_GET_CW);
    }

    public byte[] getBeepSendData(boolean on) {
        return frame(CMD_SET_BEEP, 0, (byte) (on ? 1 : 0));
    }

    public boolean parseBeepData(byte[] data) {
        return payload(data, CMD_SET_BEEP) != null;
    }

    /**
     * The count of settings (14), then the settings in the order of Gen2Entity.
     */
    public byte[] setGen2SendData(Gen2Entity gen) {
        // Each setting is cut to its low byte. The leading 14 is the same count that
        // parseGetGen2Data checks on the way back.
        return frame(CMD_SET_GEN2, 0, (byte) 14, (byte) gen.getSelectTarget(),
                (byte) gen.getSelectAction(), (byte) gen.getSelectTruncate(), (byte) gen.getQ(),
                (byte) gen.getStartQ(), (byte) gen.getMinQ(), (byte) gen.getMaxQ(),
                (byte) gen.getQueryDR(), (byte) gen.getQueryM(), (byte) gen.getQueryTRext(),
                (byte) gen.getQuerySel(), (byte) gen.getQuerySession(),
                (byte) gen.getQueryTarget(), (byte) gen.getLinkFrequency());
    }

    public boolean parseSetGen2Data(byte[] data) {
        return payload(data, CMD_SET_GEN2) != null;
    }

    public byte[] getGen2SendData() {
        return frame(CMD_GET_GEN2, 0);
    }

    /**
     * The status, the count of settings and the 14 settings, or null.
     */
    public byte[] parseGetGen2Data(byte[] data) {
        byte[] payload = payload(data, CMD_GET_GEN2);
        // 15 bytes are the count plus the 14 settings.
        if (payload == null || payload.length < 15)
            return null;
        // Copies from data, not from payload. Index 5 is the status, so the result is 16 bytes:
        // the status (always 0 here) first, then the count, then the settings.
        return Arrays.copyOfRange(data, 5, 21);
    }

    /**
     * Mode 0 EPC, 1 EPC and TID, 2 EPC, TID and user words from startAddr, len words long.
     */
    private static byte[] inventoryMode(int mode, int startAddr, int len) {
        // startAddr and len are cut to one byte each.
        return frame(CMD_SET_INVENTORY_MODE, 0, (byte) mode, (byte) startAddr, (byte) len);
    }

    public byte[] setEPCModeSendData() {
        return inventoryMode(0, 0, 0);
    }

    public boolean parseSetEPCModeData(byte[] data) {
        return payload(data, CMD_SET_INVENTORY_MODE) != null;
    }

    public byte[] setEPCAndTIDModeSendData() {
        return inventoryMode(1, 0, 0);
    }

    /**
     * All three mode setters share one reply command, so each of these three parsers accepts the
     * reply to any of them.
     */
    public boolean parseSetEPCAndTIDModeData(byte[] data) {
        return payload(data, CMD_SET_INVENTORY_MODE) != null;
    }

    public byte[] setEPCAndTIDUserModeSendData(int startAddr, int len) {
        return inventoryMode(2, startAddr, len);
    }

    public boolean parseSetEPCAndTIDUserModeData(byte[] data) {
        return payload(data, CMD_SET_INVENTORY_MODE) != null;
    }

    public byte[] getEPCTIDModeSendData(char mode, char reserve) {
        // Both chars are cut to one byte each.
        return frame(CMD_GET_INVENTORY_MODE, 0, (byte) mode, (byte) reserve);
    }

    /**
     * The mode, the user start word and the user word count, or null.
     */
    public byte[] parseGetEPCTIDModeData(byte[] data) {
        return payload(data, CMD_GET_INVENTORY_MODE);
    }

    public byte[] getInventorySingleTagSendData() {
        return frame(CMD_SINGLE_INVENTORY, 0);
    }

    public byte[] getStartInventoryTagSendData() {
        return frame(CMD_START_INVENTORY, 0);
    }

    public byte[] getStopInventorySendData() {
        return frame(CMD_STOP_INVENTORY, 0);
    }

    public boolean parseStopInventoryData(byte[] data) {
        return payload(data, CMD_STOP_INVENTORY) != null;
    }

    /**
     * Later inventories report only the tags whose bank holds data from bit startAddr on, len
     * bits long; len 0 reports every tag. Laid out as a tag access with an unused password.
     */
    public byte[] setFilterSendData(char memBank, int startAddr, int len, String data) {
        // memBank becomes the bank byte of the access, startAddr and len its two-byte start and
        // count, and data the matched bits.
        return frame(CMD_SET_FILTER, 0, access(null, memBank, startAddr, len, data).toByteArray());
    }

    public boolean parseSetFilterData(byte[] data) {
        return payload(data, CMD_SET_FILTER) != null;
    }

    public byte[] getReadSendData(String password, int lockTarget, int lockAction,
            int lockMask, String epc, int memBank, int startAddr, int len) {
        return memory(CMD_READ, password, lockTarget, lockAction, lockMask, epc, memBank,
                startAddr, len, null);
    }

    public String parseReadData(byte[] data) {
        byte[] payload = payload(data, CMD_READ);
        if (payload == null)
            return null;
        return StringUtility.bytes2HexString2(payload, payload.length);
    }

    public byte[] getWriteSendData(String password, int lockTarget, int lockAction,
            int lockMask, String target, int memBank, int startAddr, int len, String data) {
        return memory(CMD_WRITE, password, lockTarget, lockAction, lockMask, target, memBank,
                startAddr, len, data);
    }

    public boolean parseWriteData(byte[] data) {
        return payload(data, CMD_WRITE) != null;
    }

    public byte[] blockWriteDataSendData(String password, char lockTarget, int lockAction,
            int lockMask, String target, char memBank, int startAddr, char len, String data) {
        return memory(CMD_BLOCK_WRITE, password, lockTarget, lockAction, lockMask, target,
                memBank, startAddr, len, data);
    }

    public boolean parseBlockWriteData(byte[] data) {
        return payload(data, CMD_BLOCK_WRITE) != null;
    }

    public byte[] blockEraseDataSendData(String password, char lockTarget, int lockAction,
            int lockMask, String target, char memBank, int startAddr, char len) {
        return memory(CMD_ERASE, password, lockTarget, lockAction, lockMask, target, memBank,
                startAddr, len, null);
    }

    public boolean parseBlockEraseDataData(byte[] data) {
        return payload(data, CMD_ERASE) != null;
    }

    /**
     * A tag access, then the lock code from generateLockCode (three bytes).
     */
    public byte[] getLockSendData(String accessPassword, int lockTarget, int lockAction,
            int lockMask, String epc, String password) {
        ByteArrayOutputStream out = access(accessPassword, lockTarget, lockAction, lockMask, epc);
        // password here is the lock code, not an access password. generateLockCode's six hex
        // digits make exactly these three bytes: 00C020 goes out as 00 C0 20. A shorter code is
        // padded and a longer one cut.
        byte[] code = Arrays.copyOf(hex(password), 3);
        out.write(code, 0, 3);
        return frame(CMD_LOCK, 0, out.toByteArray());
    }

    public boolean parseLockData(byte[] data) {
        return payload(data, CMD_LOCK) != null;
    }

    /**
     * A tag access whose password is the kill password.
     */
    public byte[] getKillSendData(String password, int lockTarget, int lockAction,
            int lockMask, String target) {
        return frame(CMD_KILL, 0,
                access(password, lockTarget, lockAction, lockMask, target).toByteArray());
    }

    public boolean parseKillData(byte[] data) {
        return payload(data, CMD_KILL) != null;
    }

    /**
     * 1 jumps the UHF module to its boot loader, 0 the STM32.
     */
    public byte[] uhfJump2BootSendData(char target) {
        // The char is cut to one byte.
        return frame(CMD_JUMP_BOOT, 0, (byte) target);
    }

    public boolean parseUHFJump2BootData(byte[] data) {
        return payload(data, CMD_JUMP_BOOT) != null;
    }

    public byte[] uhfStartUpdateSendData() {
        return frame(CMD_START_UPDATE, 0);
    }

    public boolean parseUHFStartUpdateData(byte[] data) {
        return payload(data, CMD_START_UPDATE) != null;
    }

    public byte[] uhfUpdatingSendData(byte[] fileData) {
        // The whole chunk becomes one payload, so each chunk must be under 65535 bytes to fit the
        // length field.
        return frame(CMD_UPDATING, 0, fileData);
    }

    public boolean parseUHFUpdatingData(byte[] data) {
        return payload(data, CMD_UPDATING) != null;
    }

    public byte[] uhfStopUpdateSendData() {
        return frame(CMD_STOP_UPDATE, 0);
    }

    public boolean parseUHFStopUpdateData(byte[] data) {
        return payload(data, CMD_STOP_UPDATE) != null;
    }

    public byte[] getScanBarcodeSendData() {
        return frame(CMD_BARCODE, 0);
    }

    public byte[] parseBarcodeData(byte[] data) {
        // The raw payload, left undecoded; null when the reply is not a successful barcode frame.
        return payload(data, CMD_BARCODE);
    }
}
