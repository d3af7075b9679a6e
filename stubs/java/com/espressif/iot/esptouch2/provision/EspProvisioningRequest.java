// Stand-in for the ESP-Touch v2 library (com.espressif.iot.esptouch2.provision), which is not on
// Maven Central: what a provisioning run sends, the Wi-Fi the devices are to join.
package com.espressif.iot.esptouch2.provision;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the SSID, BSSID and password as bytes, made by Builder and written to and read from a
 * Parcel in one field order; build rejects a BSSID that is not 6 bytes, and the Builder ignores
 * its Context.
 */
public class EspProvisioningRequest implements Parcelable {
    public final byte[] ssid;
    public final byte[] bssid;
    public final byte[] password;

    private EspProvisioningRequest(byte[] ssid, byte[] bssid, byte[] password) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
    }

    protected EspProvisioningRequest(Parcel in) {
        ssid = in.createByteArray();
        bssid = in.createByteArray();
        password = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(ssid);
        dest.writeByteArray(bssid);
        dest.writeByteArray(password);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EspProvisioningRequest> CREATOR = new Creator<EspProvisioningRequest>() {
        @Override
        public EspProvisioningRequest createFromParcel(Parcel in) {
            return new EspProvisioningRequest(in);
        }

        @Override
        public EspProvisioningRequest[] newArray(int size) {
            return new EspProvisioningRequest[size];
        }
    };

    public static class Builder {
        private byte[] ssid;
        private byte[] bssid;
        private byte[] password;

        public Builder(Context context) {
        }

        public Builder setSSID(byte[] ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setBSSID(byte[] bssid) {
            this.bssid = bssid;
            return this;
        }

        public Builder setPassword(byte[] password) {
            this.password = password;
            return this;
        }

        public EspProvisioningRequest build() {
            if (bssid == null || bssid.length != 6) {
                throw new IllegalArgumentException("Invalid BSSID data");
            }
            return new EspProvisioningRequest(ssid, bssid, password);
        }
    }
}
