/*
 * Abstract listener for one write. With 20-byte packets, writing 45 bytes reports current 1, 2 and
 * 3 with total 3, and the last justWrite holds 5 bytes.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble.callback;

import com.welvarix.hyzn.intelligent_office.ble.fastble.exception.BleException;

/**
 * Write events, on the main thread: data is written in packets of 20 bytes and each written
 * packet is reported with its number (from 1) and the packet count.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
