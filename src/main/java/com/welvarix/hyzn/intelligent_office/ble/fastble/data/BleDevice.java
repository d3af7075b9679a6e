package com.welvarix.hyzn.intelligent_office.ble.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
<<<<<<< HEAD
 * A BLE device found by a scan: the handle passed to connect, notify and write.
=======
 * A BLE device found by a scan: the platform device with the signal strength and advertisement
 * it was seen with.
>>>>>>> screens
 */
public class BleDevice {

    private final BluetoothDevice mDevice;
<<<<<<< HEAD

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
=======
    private final int mRssi;
    private final byte[] mScanRecord;
    private final long mTimestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mTimestampNanos = timestampNanos;
>>>>>>> screens
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

<<<<<<< HEAD
    /**
     * The advertised name; null when the device has none.
     */
=======
>>>>>>> screens
    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }
<<<<<<< HEAD
=======

    /** Name and address together, one key per device. */
    public String getKey() {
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
>>>>>>> screens
}
