package com.rscja.deviceapi.datahandle;

/**
 * Data handle of the R3 network readers.
 */
public class R3DataHandle extends UHFDataHandleBase {
}
