/*
 * Builds the reader-info and GPIO request frames for Ax readers and parses the reader-info reply
 * into a ReaderInfo, using UhfProtocolCodec's static helpers for every frame.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.ReaderInfo;

import java.nio.charset.StandardCharsets;

/**
 * Commands of the Ax network readers, in the frames of UhfProtocolCodec.
 */
public class AxCommandBuilder {

    public byte[] getReaderInfoSendData() {
        return UhfProtocolCodec.frame(UhfProtocolCodec.CMD_READER_INFO, 0);
    }

    /**
     * The reply holds the version and the serial number, split by ';'. data may go on past the
     * frame; null when it is no reader info reply.
     */
    public ReaderInfo parseGetReaderInfoResultData(byte[] data) {
        byte[] payload = UhfProtocolCodec.payload(data, UhfProtocolCodec.CMD_READER_INFO);
        if (payload == null)
            return null;
        // The limit of 2 keeps any later ';' inside the serial: "1.2;A;B" gives version 1.2 and
        // serial A;B, and "1.2" alone gives a null serial.
        String[] parts = new String(payload, StandardCharsets.UTF_8).split(";", 2);
        return new ReaderInfo(parts[0], parts.length > 1 ? parts[1] : null);
    }

    public byte[] getAxGPIOInputStatusSendData() {
        return UhfProtocolCodec.frame(UhfProtocolCodec.CMD_GPIO, 0);
    }
}
