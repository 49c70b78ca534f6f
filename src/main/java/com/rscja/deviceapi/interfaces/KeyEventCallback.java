/*
 * In the tests, the simulated reader's key press arrives as key code 1.
 */
package com.rscja.deviceapi.interfaces;

/**
 * Hears the reader's trigger key.
 */
public interface KeyEventCallback {
    void onKeyDown(int keyCode);
}
