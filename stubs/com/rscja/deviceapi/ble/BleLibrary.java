package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.datahandle.UHFDataHandleBase;
import simulator.SimulatedReader;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the native BLE stack, which cannot be had here. Its "devices" are simulated readers
 * registered by address. A write goes to the connected reader; what the reader sends comes back
 * as notifications of at most 20 bytes each, on the stack's own thread, as a BLE link cuts them.
 */
public class BleLibrary {
    public static BleLibrary instantce = new BleLibrary();

    private static final int MTU = 20;

    private Map<String, SimulatedReader> devices = new HashMap<String, SimulatedReader>();
    private SimulatedReader device = null;
    private Thread notifyThread = null;

    public int bt_gatt_adapter_open() {
        // Always 0 in this stub, as no adapter is opened, while opening a real Bluetooth adapter
        // can fail when it is off or missing.
        return 0;
    }

    public synchronized void addDevice(String address, SimulatedReader reader) {
        devices.put(address, reader);
    }

    /**
     * 0 when a reader answers at address, -1 otherwise. Notifications go to receiver.handleData.
     */
    public synchronized int bt_gatt_connect(String address, final UHFDataHandleBase receiver) {
        bt_gatt_disconnect();
        device = devices.get(address);
        if (device == null)
            return -1;
        final BlockingQueue<byte[]> notifications = new LinkedBlockingQueue<byte[]>();
        device.attach(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                for (int i = off; i < off + len; i += MTU) {
                    notifications.add(Arrays.copyOfRange(b, i, Math.min(off + len, i + MTU)));
                }
            }
        });
        notifyThread = new Thread("BleNotify") {
            @Override
            public void run() {
                try {
                    while (true) {
                        receiver.handleData(notifications.take());
                    }
                } catch (InterruptedException ex) {
                }
            }
        };
        notifyThread.setDaemon(true);
        notifyThread.start();
        return 0;
    }

    public synchronized int bt_gatt_write(byte[] data) {
        if (device == null)
            return -1;
        device.receive(data);
        return 0;
    }

    public synchronized void bt_gatt_disconnect() {
        if (device != null) {
            device.attach(null);
            notifyThread.interrupt();
        }
        device = null;
    }
}
