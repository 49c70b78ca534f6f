/*
 * Checks rules that need no device: packet numbering in BleInventoryCallback, the bits of
 * generateLockCode, and how UHFDataHandleBase cuts frames from a byte stream. The reader's fields
 * are reset by hand first, because BleUhfReader is a singleton that other tests also use.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.UhfProtocolCodec;
import com.rscja.deviceapi.datahandle.UHFDataHandleBase;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ReaderRulesTest {

    @Test
    public void packetNumbersRecordTheMissingAndWrapAt10000() {
        BleUhfReader reader = BleUhfReader.getInstance();
        List<UHFTAGInfo> tags = new ArrayList<UHFTAGInfo>();
        reader.setInventoryCallback(tags::add);
        // Starts from packet 0 with an empty record of lost packets.
        reader.lastPacketNo = 0;
        reader.lostPacketIndex = 0;
        Arrays.fill(reader.lostPackets, 0);
        BleInventoryCallback callback = new BleInventoryCallback(reader);
        // 9997 and then 9999, 0, 1, 2 are lost; 9999 comes late
        for (int packetNo : new int[] { 9996, 9998, 3, 9999 }) {
            callback.callback(new UHFTAGInfo(packetNo, new byte[2], null, null));
        }
        // Every tag reaches the callback, the late one included.
        assertEquals(4, tags.size());
        // The late 9999 does not move lastPacketNo back from 3.
        assertEquals(3, reader.lastPacketNo);
        // Slot by slot: 9997, then 9999 cleared to 0 when it arrived late, then 0, 1 and 2, which
        // are still missing.
        assertArrayEquals(new int[] { 9997, 0, 0, 1, 2, 0 }, Arrays.copyOf(reader.lostPackets, 6));
    }

    @Test
    public void lockCodeBits() {
        BleUhfReader reader = BleUhfReader.getInstance();
        // kill password and user bank locked for good: mask 11 and action 11 on both
        assertEquals("0C0F03", reader.generateLockCode(new ArrayList<Integer>(Arrays.asList(0, 4)), 0x40));
        // Each bank with its action value has a fixed expected code, so any change to the bit
        // layout fails here.
        assertEquals("030040", reader.generateLockCode(new ArrayList<Integer>(Arrays.asList(1)), 0x30));
        assertEquals("00C020", reader.generateLockCode(new ArrayList<Integer>(Arrays.asList(2)), 0x20));
        assertEquals("003000", reader.generateLockCode(new ArrayList<Integer>(Arrays.asList(3)), 0x10));
    }

    @Test
    public void framesCutFromSplitAndJoinedChunks() {
        byte[] first = UhfProtocolCodec.frame(UhfProtocolCodec.CMD_TAG, 0, (byte) 0xA5, (byte) 0x5A, (byte) 9);
        byte[] second = UhfProtocolCodec.frame(UhfProtocolCodec.CMD_TAG, 0, (byte) 7);
        byte[] broken = second.clone();
        // A copy of the second frame with its checksum byte flipped, which must be skipped.
        broken[broken.length - 1] ^= 1;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Leading stray bytes that do not form a full frame must be skipped.
        stream.write(0x11);
        stream.write(0xA5);
        // The version frame is valid but is not a tag, so it must not be queued.
        for (byte[] part : new byte[][] { first, broken, UhfProtocolCodec.frame(UhfProtocolCodec.CMD_VERSION, 0), second }) {
            stream.write(part, 0, part.length);
        }
        byte[] bytes = stream.toByteArray();
        // Chunks of 1 and 5 bytes split headers and frames across calls, and the last size feeds
        // everything at once.
        for (int chunk : new int[] { 1, 5, bytes.length }) {
            UHFDataHandleBase handle = new UHFDataHandleBase();
            for (int i = 0; i < bytes.length; i += chunk) {
                handle.handleData(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunk)));
            }
            assertArrayEquals(first, handle.pollTagData().data);
            assertArrayEquals(second, handle.pollTagData().data);
            assertNull(handle.pollTagData());
        }
    }
}
