/*
 * Holds the version and serial number a network reader reports, shown only through toString.
 */
package com.rscja.deviceapi.entity;

/**
 * What a network reader tells about itself when asked for its info.
 */
public class ReaderInfo {
    private String version;
    private String serialNumber;

    public ReaderInfo(String version, String serialNumber) {
        this.version = version;
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        // Null fields print as "null". The socket tests look for the reader's version inside this
        // string.
        return "ReaderInfo{version=" + version + ", serialNumber=" + serialNumber + "}";
    }
}
