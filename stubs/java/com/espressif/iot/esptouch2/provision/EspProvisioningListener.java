// Stand-in for the ESP-Touch v2 library (com.espressif.iot.esptouch2.provision), which is not on
// Maven Central: the events of a provisioning run, called on the provisioner's own thread.
package com.espressif.iot.esptouch2.provision;

public interface EspProvisioningListener {
    void onStart();

    void onResponse(EspProvisioningResult result);

    void onStop();

    void onError(Exception e);
}
