package com.welvarix.hyzn.intelligent_office.ble.comm;

import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice;

/**
 * Receives disconnection events for a BLE device.
 */
public interface Observer {
    /**
     * Notify the observer when the observer monitors the device disconnection
     */
    void disConnected(BleDevice bleDevice);
}
