package com.welvarix.hyzn.intelligent_office.ble.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device found by a scan: the handle passed to connect, notify and write.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The advertised name; null when the device has none.
     */
    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }
}
