/*
 * Abstract listener that a subclass implements to follow one scan, from its start to its final
 * list of results.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble.callback;

import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice;
import java.util.List;

/**
 * Scan events, on the main thread: onLeScan for every advertisement, onScanning once per new
 * device, onScanFinished with all devices found when the scan times out or is cancelled.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /**
     * Left empty rather than abstract, so a subclass overrides it only when it wants every
     * advertisement, repeats included.
     */
    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
