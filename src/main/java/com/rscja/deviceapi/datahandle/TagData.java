/*
 * Wraps one cut frame and reads its command byte once, at construction.
 */
package com.rscja.deviceapi.datahandle;

/**
 * One frame received from a reader: its command and the whole frame in data.
 */
public class TagData {
    public int cmd;
    public byte[] data;

    public TagData(byte[] data) {
        this.data = data;
        // The array is kept as passed, not copied. An array shorter than five bytes throws here,
        // and the mask keeps cmd in 0 to 255.
        this.cmd = data[4] & 0xFF;
    }
}
