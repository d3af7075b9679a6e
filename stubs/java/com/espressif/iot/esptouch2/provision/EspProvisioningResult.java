// Stand-in for the ESP-Touch v2 library (com.espressif.iot.esptouch2.provision), which is not on
// Maven Central: one device that answered a provisioning run (its BSSID and its address).
package com.espressif.iot.esptouch2.provision;

import java.net.InetAddress;

public class EspProvisioningResult {
    public final InetAddress address;
    public final String bssid;

    public EspProvisioningResult(InetAddress address, String bssid) {
        this.address = address;
        this.bssid = bssid;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getBssid() {
        return bssid;
    }
}
