/*
 * Implemented by the socket managers, and the socket tests show the receive thread reference is
 * null once close has run.
 */
package com.rscja.deviceapi.interfaces;

/**
 * A socket manager that receives in the background: started on connect, stopped on close.
 */
public interface IObserver {
    void startReceiveData();

    void stopReceiveData();
}
