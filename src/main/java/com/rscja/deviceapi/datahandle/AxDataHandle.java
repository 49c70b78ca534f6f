/*
 * Adds a look-ahead to the base frame queue, so a caller can check for a tag frame without
 * consuming it.
 */
package com.rscja.deviceapi.datahandle;

/**
 * Data handle of the Ax network readers.
 */
public class AxDataHandle extends UHFDataHandleBase {

    /**
     * The next queued tag frame without taking it, or null.
     */
    public TagData getTagData() {
        // Peeking leaves the frame queued, so the next poll returns this same object.
        return tagQueue.peek();
    }
}
