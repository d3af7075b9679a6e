package com.welvarix.hyzn.intelligent_office.ble.comm;

import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice;

/**
 * Contract for adding and removing Observer instances and notifying them with a BleDevice.
 */
public interface Observable {

    public void addObserver(Observer observer);

    public void deleteObserver(Observer observer);

    public void notifyObserver(BleDevice bleDevice);

}
