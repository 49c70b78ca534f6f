/*
 * Holds one debug switch for the whole library, and Logger checks it on every debug line, so a
 * change takes effect at once.
 */
package com.rscja.utility;

/**
 * Turns debug logging on and off for the whole library. Off by default.
 */
public class LogUtility {
    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }
}
