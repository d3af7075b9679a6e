// Stand-in for the ESP-Touch v2 library (com.espressif.iot.esptouch2.provision), which is not on
// Maven Central. The real library encodes the Wi-Fi in UDP broadcasts that devices in pairing mode
// sniff; here the devices are played by a stand-in on loopback: startProvisioning sends the
// request as JSON {"ssid","bssid","password"} in a UDP datagram to 127.0.0.1:devicePort, again
// every second (as the real broadcasts repeat) until stopProvisioning. Each device answers with a
// datagram {"bssid":"aa:bb:..", "ip":".."} ("ip" optional: else the datagram's source address);
// every new BSSID becomes one onResponse. Listener calls come on the provisioner's thread.
package com.espressif.iot.esptouch2.provision;

import android.content.Context;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

public class EspProvisioner {
    /** UDP port the device stand-in listens on (loopback). */
    public static volatile int devicePort = 7001;
    /** How often the request is sent again while provisioning, in milliseconds. */
    public static volatile long resendIntervalMillis = 1000;

    private final Context context;
    private volatile boolean provisioning;
    private volatile DatagramSocket socket;
    private Thread thread;

    public EspProvisioner(Context context) {
        this.context = context;
    }

    public boolean isProvisioning() {
        return provisioning;
    }

    public synchronized void startProvisioning(EspProvisioningRequest request, EspProvisioningListener listener) {
        if (provisioning) {
            throw new IllegalStateException("Provisioning task is running");
        }
        provisioning = true;
        thread = new Thread(() -> run(request, listener), "EspProvisioner");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(EspProvisioningRequest request, EspProvisioningListener listener) {
        if (listener != null) listener.onStart();
        Set<String> answered = new HashSet<>();
        try {
            byte[] message = encode(request);
            InetAddress device = InetAddress.getLoopbackAddress();
            DatagramSocket s = new DatagramSocket();
            socket = s;
            s.setSoTimeout(100);
            long lastSent = 0;
            byte[] buffer = new byte[1024];
            while (provisioning) {
                long now = System.currentTimeMillis();
                if (now - lastSent >= resendIntervalMillis) {
                    s.send(new DatagramPacket(message, message.length, device, devicePort));
                    lastSent = now;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                EspProvisioningResult result = decode(packet);
                if (result != null && answered.add(result.bssid) && listener != null) {
                    listener.onResponse(result);
                }
            }
        } catch (Exception e) {
            if (provisioning && listener != null) listener.onError(e);
        } finally {
            provisioning = false;
            DatagramSocket s = socket;
            socket = null;
            if (s != null) s.close();
            if (listener != null) listener.onStop();
        }
    }

    private static byte[] encode(EspProvisioningRequest request) throws Exception {
        JSONObject json = new JSONObject();
        json.put("ssid", request.ssid == null ? "" : new String(request.ssid, StandardCharsets.UTF_8));
        json.put("bssid", TouchNetUtil.convertBssid2String(request.bssid));
        json.put("password", request.password == null ? "" : new String(request.password, StandardCharsets.UTF_8));
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static EspProvisioningResult decode(DatagramPacket packet) {
        try {
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            String bssid = json.getString("bssid");
            String ip = json.optString("ip", "");
            InetAddress address = ip.isEmpty() ? packet.getAddress() : InetAddress.getByName(ip);
            return new EspProvisioningResult(address, bssid);
        } catch (Exception e) {
            return null;
        }
    }

    public void stopProvisioning() {
        provisioning = false;
    }

    public void close() {
        stopProvisioning();
        DatagramSocket s = socket;
        if (s != null) s.close();
    }
}
