/*
 * The codec subclass that getInstance returns. It supplies the tag parser the base leaves abstract
 * and uses the base's payload check to tell the frame kinds apart.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.nio.ByteBuffer;

/**
 * Reads the tags in inventory frames. A tag is its packet number (two bytes, 0 outside the
 * trigger key's reads), then EPC, TID and user data, each after its byte count; TID and user
 * data are empty unless the inventory mode asks for them.
 */
public class UhfInventoryCodec extends UhfProtocolCodec {

    @Override
    public UHFTAGInfo parseContinuousInventoryTagData(byte[] data) {
        return parseSingleTagData(data, false);
    }

    /**
     * isReply: data answers the single inventory command; otherwise it is a tag the reader sent
     * by itself, in a continuous inventory or after its trigger key.
     */
    public UHFTAGInfo parseSingleTagData(byte[] data, boolean isReply) {
        byte[] payload = payload(data, isReply ? CMD_SINGLE_INVENTORY : CMD_TAG);
        // A tag the reader sends by itself may come as CMD_TAG or CMD_KEY_TAG, so the second is
        // tried when the first does not match.
        if (payload == null && !isReply)
            payload = payload(data, CMD_KEY_TAG);
        if (payload == null)
            return null;
        // ByteBuffer reads big-endian, and a payload shorter than its counts claim throws
        // BufferUnderflowException. For example, 00 00 0C, twelve EPC bytes, 00, 00 gives packet
        // 0, a 12-byte EPC and empty TID and user data.
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // Masked so the packet number reads as 0 to 65535.
        int index = buffer.getShort() & 0xFFFF;
        byte[] epc = new byte[buffer.get() & 0xFF];
        buffer.get(epc);
        byte[] tid = new byte[buffer.get() & 0xFF];
        buffer.get(tid);
        byte[] user = new byte[buffer.get() & 0xFF];
        buffer.get(user);
        return new UHFTAGInfo(index, epc, tid, user);
    }
}
