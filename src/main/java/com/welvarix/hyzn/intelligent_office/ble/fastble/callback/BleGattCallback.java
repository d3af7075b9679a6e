/*
 * Abstract listener for one connection attempt. A subclass implements the four events. Each
 * reports the BleDevice involved, and the success and disconnect events also pass the
 * BluetoothGatt and its platform status code.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble.callback;

import android.bluetooth.BluetoothGatt;
import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice;
import com.welvarix.hyzn.intelligent_office.ble.fastble.exception.BleException;

/**
 * Connection events, on the main thread. Success is reported once the services are discovered.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
