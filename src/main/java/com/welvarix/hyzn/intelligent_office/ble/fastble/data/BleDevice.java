/*
 * Value holder with final fields, built from one advertisement. The name and address are read from
 * the platform device on each call, and getKey joins them to tell devices apart.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device found by a scan: the platform device with the signal strength and advertisement
 * it was seen with.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;
    private final int mRssi;
    /**
     * The array passed in is stored and returned as the same reference, so a caller that changes
     * it also changes this device's record.
     */
    private final byte[] mScanRecord;
    private final long mTimestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mTimestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }

    /** Name and address together, one key per device. */
    public String getKey() {
        // Java writes a null part as null. Name Lamp with address AA:BB:CC:DD:EE:FF gives
        // LampAA:BB:CC:DD:EE:FF, and a nameless device gives null followed by its address.
        return getName() + getMac();
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }
}
