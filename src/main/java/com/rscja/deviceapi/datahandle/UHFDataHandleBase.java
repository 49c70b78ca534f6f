/*
 * Joins each incoming chunk to the bytes left over from the previous call, then scans for a header
 * and reads the frame length. A frame is accepted only if its last byte matches the checksum. Each
 * accepted frame goes to onFrame, which queues tag frames, and a subclass can override it to route
 * others. A partial frame at the end waits in rest until more data arrives, so handleData must be
 * called in the order the bytes arrived.
 */
package com.rscja.deviceapi.datahandle;

import com.rscja.deviceapi.UhfProtocolCodec;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Cuts the bytes a reader sends into frames, however they are split or joined, and queues the
 * frames that carry inventoried tags. Other frames are dropped unless a subclass routes them.
 */
public class UHFDataHandleBase {
    /**
     * Bytes not yet used by a complete frame.
     */
    private byte[] rest = new byte[0];
    /**
     * A concurrent queue, so consumers can poll while another thread feeds handleData under the
     * lock.
     */
    protected Queue<TagData> tagQueue = new ConcurrentLinkedQueue<TagData>();

    /**
     * Synchronized because every call reads and replaces rest, and two interleaved calls would
     * lose or reorder bytes.
     */
    public synchronized void handleData(byte[] data) {
        byte[] all = Arrays.copyOf(rest, rest.length + data.length);
        System.arraycopy(data, 0, all, rest.length, data.length);
        int i = 0;
        // Fewer than seven bytes cannot be checked yet, so they stay in rest whether or not they
        // start a header.
        while (all.length - i >= 7) {
            if (all[i] != UhfProtocolCodec.HEAD[0] || all[i + 1] != UhfProtocolCodec.HEAD[1]) {
                i++;
                continue;
            }
            int end = i + UhfProtocolCodec.frameLength(all, i);
            // The frame runs past the bytes received, so scanning stops and the frame, from its
            // header on, is kept for the next call.
            if (end > all.length)
                break;
            // a bad checksum means the header was a data byte: look again one byte on
            if (UhfProtocolCodec.checksum(all, i, end) != all[end - 1]) {
                i++;
                continue;
            }
            onFrame(new TagData(Arrays.copyOfRange(all, i, end)));
            // Skips past the whole frame, so its bytes are never scanned again.
            i = end;
        }
        rest = Arrays.copyOfRange(all, i, all.length);
    }

    /**
     * Only CMD_TAG frames are queued. Version replies and all other frames end here.
     */
    protected void onFrame(TagData frame) {
        if (frame.cmd == UhfProtocolCodec.CMD_TAG) {
            tagQueue.add(frame);
        }
    }

    /**
     * The next queued tag frame, or null when none is queued.
     */
    public TagData pollTagData() {
        return tagQueue.poll();
    }
}
