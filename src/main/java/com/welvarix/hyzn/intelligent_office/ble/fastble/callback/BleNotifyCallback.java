/*
 * Abstract listener for one subscription: a success or a BleException once it is set up, then each
 * changed value as raw bytes.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble.callback;

import com.welvarix.hyzn.intelligent_office.ble.fastble.exception.BleException;

/**
 * Notification events of one characteristic, on the main thread.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
