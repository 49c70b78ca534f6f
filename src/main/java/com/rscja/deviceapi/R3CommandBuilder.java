/*
 * Builds the R3 heartbeat request: an empty CMD_HEARTBEAT frame with status 0, seven bytes in all.
 */
package com.rscja.deviceapi;

/**
 * Commands of the R3 network readers, in the frames of UhfProtocolCodec.
 */
public class R3CommandBuilder {

    public byte[] getHeartBeatSendData() {
        return UhfProtocolCodec.frame(UhfProtocolCodec.CMD_HEARTBEAT, 0);
    }
}
