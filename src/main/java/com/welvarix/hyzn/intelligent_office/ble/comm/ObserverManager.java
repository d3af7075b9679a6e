/*
 * One process-wide instance, created on the first getInstance through the holder class, keeps the
 * disconnect observers in registration order and calls each one's disConnected in that order.
 */
package com.welvarix.hyzn.intelligent_office.ble.comm;

import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the observers of device disconnections and tells each one when a device drops.
 */
public class ObserverManager implements Observable {

    public static ObserverManager getInstance() {
        return ObserverManagerHolder.sObserverManager;
    }

    private static class ObserverManagerHolder {
        private static final ObserverManager sObserverManager = new ObserverManager();
    }

    private final List<Observer> observers = new ArrayList<>();

    @Override
    public void addObserver(Observer obj) {
        observers.add(obj);
    }

    @Override
    public void deleteObserver(Observer obj) {
        observers.remove(obj);
    }

    @Override
    public void notifyObserver(BleDevice bleDevice) {
        // Iterating a copy lets an observer add or remove observers inside disConnected without
        // breaking the loop.
        for (Observer observer : new ArrayList<>(observers)) {
            observer.disConnected(bleDevice);
        }
    }
}
