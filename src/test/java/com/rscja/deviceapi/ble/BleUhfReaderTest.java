/*
 * Drives the BleUhfReader singleton against a SimulatedReader registered in BleLibrary under the
 * address AA:01, holding two tags whose EPC and TID are known. Every test starts with init and
 * connect and ends with disconnect, because the singleton outlives each test. Connection states,
 * tags and key presses all land in one events list, with a null tag recorded as "end", so the
 * order of callbacks can be checked as one list. The simulator counts the commands it received,
 * which proves when the reader chose not to send.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.UhfProtocolCodec;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import simulator.SimulatedReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.rscja.deviceapi.SocketManageTest.waitFor;
import static org.junit.Assert.*;

public class BleUhfReaderTest {
    static final String EPC1 = "E28011700000020A0B0C0D01", EPC2 = "E28011700000020A0B0C0D02";
    static final String TID1 = "E2801170200000000000AA01", PWD = "00000000";

    BleUhfReader reader = BleUhfReader.getInstance();
    SimulatedReader device = new SimulatedReader();
    /**
     * A thread-safe list, because tags and key events are added from other threads while the test
     * reads the list.
     */
    List<Object> events = new CopyOnWriteArrayList<Object>();

    @Before
    public void connect() {
        device.addTag(EPC1, TID1);
        device.addTag(EPC2, "E2801170200000000000AA02");
        BleLibrary.instantce.addDevice("AA:01", device);
        assertTrue(reader.init(null));
        reader.connect("AA:01", events::add);
        reader.setInventoryCallback(info -> events.add(info == null ? "end" : info));
    }

    @After
    public void disconnect() {
        reader.disconnect();
    }

    List<String> epcs() {
        List<String> epcs = new ArrayList<String>();
        for (Object event : events) {
            // Tags become their EPC hex and other events their string, so "end" and "key1" stay
            // readable.
            epcs.add(event instanceof UHFTAGInfo ? ((UHFTAGInfo) event).getEPC() : event.toString());
        }
        return epcs;
    }

    @Test
    public void powerFlagFollowsInitAndFree() {
        assertTrue(reader.isPowerOn());
        assertTrue(reader.free());
        assertFalse(reader.isPowerOn());
        // The zero count shows the power check comes before anything is sent.
        assertFalse("Gen2 refused while powered off", reader.setGen2(new Gen2Entity()));
        assertEquals(0, device.received(UhfProtocolCodec.CMD_SET_GEN2));
    }

    @Test
    public void linkStatesReachTheCallback() {
        assertEquals(Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED), events);
        assertEquals(ConnectionState.CONNECTED, reader.getConnectStatus());
        assertTrue(reader.disconnect());
        assertEquals(ConnectionState.DISCONNECTED, reader.getConnectStatus());
        reader.connect("AA:99", events::add);
        // An unknown address ends in DISCONNECTED rather than an exception, while an empty address
        // throws IllegalArgumentException.
        assertEquals(ConnectionState.DISCONNECTED, events.get(events.size() - 1));
        try {
            reader.connect("", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readerFactsAndNoReply() {
        assertEquals(SimulatedReader.VERSION, reader.getVersion());
        assertNotNull(reader.getSTM32Version());
        // 36 and 80 are the values the simulator reports.
        assertEquals(36, reader.getTemperature());
        assertEquals(80, reader.getBattery());
        device.silent = true;
        // While the device is silent, text getters give null and number getters give -1.
        assertNull(reader.getVersion());
        assertEquals(-1, reader.getBattery());
    }

    @Test
    public void rfSettingsReadBack() {
        assertTrue(reader.setPower(25));
        assertEquals(25, reader.getPower());
        assertTrue(reader.setFrequencyMode((byte) 4));
        assertEquals(4, reader.getFrequencyMode());
        assertTrue(reader.setProtocol(1));
        assertEquals(1, reader.getProtocol());
        assertTrue(reader.setRFLink(2));
        assertEquals(2, reader.getRFLink());
        assertTrue(reader.setFreHop(915.25f));
        // A new simulator reports CW as 0.
        assertEquals(0, reader.getCW());
        assertTrue(reader.setBeep(1));
    }

    @Test
    public void gen2ReadsBack() {
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQ(1);
        gen2.setStartQ(4);
        gen2.setMaxQ(15);
        gen2.setQuerySession(2);
        gen2.setLinkFrequency(3);
        assertTrue(reader.setGen2(gen2));
        Gen2Entity read = reader.getGen2();
        // Q was set to 1 but is not compared.
        assertEquals(4, read.getStartQ());
        assertEquals(15, read.getMaxQ());
        assertEquals(2, read.getQuerySession());
        assertEquals(3, read.getLinkFrequency());
    }

    @Test
    public void inventoryModeShapesTags() {
        // User bank words 0 and 1 are written first, so the user-data mode has something to
        // return.
        assertTrue(reader.writeData(PWD, 3, 0, 2, "11223344"));
        assertTrue(reader.setEPCAndTIDUserMode(0, 2));
        InventoryModeEntity mode = reader.getEPCAndTIDUserMode();
        assertEquals(2, mode.getMode());
        assertEquals(2, mode.getUserLength());
        UHFTAGInfo tag = reader.inventorySingleTag();
        assertEquals(TID1, tag.getTid());
        assertEquals("11223344", tag.getUser());
        assertTrue(reader.setEPCAndTIDMode());
        // EPC and TID mode leaves user null, and EPC mode then leaves TID null as well.
        assertNull(reader.inventorySingleTag().getUser());
        assertTrue(reader.setEPCMode());
        assertNull(reader.inventorySingleTag().getTid());
        assertEquals(0, reader.getEPCAndTIDUserMode().getMode());
    }

    @Test
    public void singleInventory() {
        // EPC1 is the first tag added and the one a single inventory returns.
        assertEquals(EPC1, reader.inventorySingleTag().getEPC());
    }

    @Test
    public void continuousInventoryGivesEachTagOnceThenNull() throws Exception {
        events.clear();
        assertTrue(reader.startInventoryTag());
        // A second start while an inventory is running is refused.
        assertFalse(reader.startInventoryTag());
        waitFor(() -> events.size() >= 2, 2000);
        assertTrue(reader.stopInventory());
        waitFor(() -> events.size() >= 3, 2000);
        // Catches any tag delivered late, which would break the exact list below.
        Thread.sleep(100);
        assertEquals(Arrays.asList(EPC1, EPC2, "end"), epcs());
        assertNull(reader.readTagFromBuffer());
    }

    @Test
    public void tagMemoryWriteReadErase() {
        assertTrue(reader.writeData(PWD, 3, 0, 2, "11223344"));
        assertTrue(reader.blockWriteData(PWD, 3, 2, 2, "AABBCCDD"));
        // Four words come back: 1122 3344 from the write and AABB CCDD from the block write.
        assertEquals("11223344AABBCCDD", reader.readData(PWD, 3, 0, 4));
        assertTrue(reader.eraseData(PWD, 3, 1, 2));
        // Erasing two words from word 1 zeroes 3344 and AABB.
        assertEquals("112200000000CCDD", reader.readData(PWD, 3, 0, 4));
        assertFalse("past the bank", reader.writeData(PWD, 3, 15, 2, "11223344"));
        int reads = device.received(UhfProtocolCodec.CMD_READ);
        assertNull(reader.readData("xyz", 3, 0, 1));
        // The bad password is refused before any read command is sent.
        assertEquals(reads, device.received(UhfProtocolCodec.CMD_READ));
    }

    @Test
    public void filterLimitsInventories() {
        // Bank 1 from bit 32, 96 bits long, covers the 24-hex-digit EPC, so only EPC2 still
        // answers.
        assertTrue(reader.setFilter(1, 32, 96, EPC2));
        assertEquals(EPC2, reader.inventorySingleTag().getEPC());
        assertTrue(reader.setFilter(1, 32, 96, "E28011700000020A0B0C0D03"));
        assertNull(reader.inventorySingleTag());
    }

    @Test
    public void lockCodeAndLock() {
        // An empty bank list gives null, while 0x50 throws.
        assertNull(reader.generateLockCode(new ArrayList<Integer>(), 0x20));
        try {
            reader.generateLockCode(new ArrayList<Integer>(Arrays.asList(2)), 0x50);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // permanent lock of the EPC bank: EPC writes are refused from then on
        String code = reader.generateLockCode(new ArrayList<Integer>(Arrays.asList(2)), 0x40);
        assertTrue(reader.lockMem(PWD, code));
        assertFalse(reader.writeData(PWD, 1, 2, 1, "1234"));
        // The user bank still accepts writes.
        assertTrue(reader.writeData(PWD, 3, 0, 1, "1234"));
    }

    @Test
    public void killedTagIsGone() {
        assertFalse("a zero kill password kills nothing", reader.killTag(PWD));
        // In Gen2, words 0 and 1 of bank 0 hold the kill password, so this gives the tag a
        // non-zero kill password.
        assertTrue(reader.writeData(PWD, 0, 0, 2, "12345678"));
        assertFalse(reader.killTag("87654321"));
        assertTrue(reader.killTag("12345678"));
        // The killed EPC1 no longer answers, which leaves EPC2.
        assertEquals(EPC2, reader.inventorySingleTag().getEPC());
    }

    @Test
    public void firmwareUpdateInOrder() {
        // The update steps fail until uhfJump2Boot has run.
        assertFalse(reader.uhfUpdating(new byte[10]));
        assertFalse(reader.uhfStartUpdate());
        assertTrue(reader.uhfJump2Boot());
        assertTrue(reader.uhfStartUpdate());
        assertTrue(reader.uhfUpdating(new byte[100]));
        assertTrue(reader.uhfStopUpdate());
        // After stop, updating is refused again.
        assertFalse(reader.uhfUpdating(new byte[10]));
    }

    @Test
    public void barcode() {
        assertEquals(SimulatedReader.BARCODE, reader.scanBarcode());
    }

    @Test
    public void triggerKeyTagsReachTheCallbackOnce() throws Exception {
        events.clear();
        reader.setKeyEventCallback(keyCode -> events.add("key" + keyCode));
        // The simulator sends key code 1 and then pushes both tags on its own.
        device.pressKey();
        waitFor(() -> events.size() >= 3, 2000);
        Thread.sleep(100);
        assertEquals(Arrays.asList("key1", EPC1, EPC2), epcs());
        // Tags the reader sends by itself carry a packet number above zero.
        assertTrue(((UHFTAGInfo) events.get(1)).getIndex() > 0);
    }
}
