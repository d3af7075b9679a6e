/*
 * One BleManager holds at most one running scan and one Connection per device key, and init must
 * receive the Application before scan or connect can succeed. Platform callbacks arrive on binder
 * threads and are posted to mainHandler, and notify and write hop to the main thread through
 * runOnMain. A Connection counts as connected only after service discovery succeeds, and it
 * retries failed attempts. It allows one descriptor write at a time and queues writes so that one
 * job sends all its packets before the next starts.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleGattCallback;
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleNotifyCallback;
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleScanCallback;
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleWriteCallback;
import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice;
import com.welvarix.hyzn.intelligent_office.ble.fastble.exception.BleException;
import com.welvarix.hyzn.intelligent_office.ble.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE helper on android.bluetooth: scans with the adapter's BluetoothLeScanner, connects with
 * BluetoothDevice.connectGatt, enables notifications (setCharacteristicNotification plus a write of
 * the Client Characteristic Configuration descriptor) and writes characteristics in packets of 20
 * bytes. Every callback is delivered on the main thread.
 */
@SuppressLint("MissingPermission")
public class BleManager {

    private static final String TAG = "FastBle";
    /** Client Characteristic Configuration descriptor. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * WriteJob cuts data into chunks of at most this many bytes, so 45 bytes become packets of 20,
     * 20 and 5.
     */
    private static final int PACKET_SIZE = 20;

    /**
     * A Connection's own states, separate from BluetoothProfile's. connected() accepts only
     * STATE_CONNECTED, which is reached after service discovery.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 3;

    /**
     * Set only by the first init with a non-null Application. Until then bluetoothAdapter is null,
     * so scan reports onScanStarted(false) and connect reports onConnectFail.
     */
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Read live by scan for its timeout and by each connect attempt for autoConnect, so
     * initScanRule affects only later scans and attempts.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private boolean logEnabled = true;
    /**
     * 0 means a failed connection is reported without a retry.
     */
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    /**
     * Milliseconds one attempt may take from connectGatt to service discovery before it counts as
     * failed.
     */
    private long connectOverTime = 10000;
    /**
     * Milliseconds allowed for each descriptor write and for each packet write to be acknowledged.
     */
    private int operateTimeout = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by BleDevice.getKey(). An entry lives while its device is connecting or connected, and
     * open uses it to recognize a retry whose Connection was replaced.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    /**
     * Non-null exactly while a scan runs, and scan refuses to start while it is set.
     */
    private BleScanCallback scanCallback;
    /**
     * Identifies the platform scan now running, so results and failures posted by an earlier scan
     * can be recognized and dropped.
     */
    private ScanCallback platformScanCallback;
    private List<BleDevice> scanResults = new ArrayList<>();
    /**
     * One fixed Runnable, so removeCallbacks can cancel the pending scan timeout.
     */
    private final Runnable scanTimeout = this::cancelScan;

    private static class Holder {
        private static final BleManager INSTANCE = new BleManager();
    }

    public static BleManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Application app) {
        if (context == null && app != null) {
            context = app;
            // Without a BluetoothManager the adapter stays null and isBlueEnable stays false.
            BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** Retries of a failed connection, and the wait before each, in milliseconds. */
    public BleManager setReConnectCount(int count, long interval) {
        // Negative values are clamped to 0, so setReConnectCount(-1, -5) means no retry and no
        // wait.
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        // A time of zero or less becomes 100 ms, so the connect timeout always has a positive
        // delay.
        connectOverTime = time <= 0 ? 100 : time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        // Used unchanged as the delay of every notify and packet timeout.
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    private boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.i(TAG, msg);
        }
    }

    private void runOnMain(Runnable r) {
        // Runs inline on the main thread and posts otherwise, so notify and write always touch
        // Connection state from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    // ---------------------------------------------------------------- scan

    public void scan(BleScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        }
        // A set scanCallback means a scan is running, so a second scan is refused with
        // onScanStarted(false) instead of replacing the first.
        if (!isBlueEnable() || scanCallback != null) {
            log("scan not started: Bluetooth off or a scan running");
            callback.onScanStarted(false);
            return;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        scanCallback = callback;
        // A new list per scan, so the list handed to an earlier onScanFinished is not changed by
        // later results.
        scanResults = new ArrayList<>();
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes(),
                        result.getTimestampNanos());
                // The posting callback is passed along so onDeviceFound can drop results from a
                // scan that has been stopped in the meantime.
                ScanCallback owner = this;
                mainHandler.post(() -> onDeviceFound(owner, device));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                ScanCallback owner = this;
                mainHandler.post(() -> {
                    // Only a failure of the current scan ends it; a failure from a scan already
                    // replaced or stopped is ignored.
                    if (owner == platformScanCallback) {
                        cancelScan();
                    }
                });
            }
        };
        // With null filters every advertising device is reported, and duplicates are sorted out in
        // onDeviceFound.
        scanner.startScan(null, new ScanSettings.Builder().build(), platformScanCallback);
        log("scan started");
        callback.onScanStarted(true);
        // A timeout of zero or less leaves the scan running until cancelScan or destroy.
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    private void onDeviceFound(ScanCallback owner, BleDevice device) {
        BleScanCallback callback = scanCallback;
        if (owner != platformScanCallback || callback == null) {
            return;
        }
        // onLeScan receives every advertisement, repeats included, while onScanning and the result
        // list get each key once. A device advertising three times gives three onLeScan calls and
        // one onScanning.
        callback.onLeScan(device);
        for (BleDevice known : scanResults) {
            if (known.getKey().equals(device.getKey())) {
                return;
            }
        }
        scanResults.add(device);
        callback.onScanning(device);
    }

    public void cancelScan() {
        // Cancelled on every path, so a manual cancel leaves no timeout to fire later.
        mainHandler.removeCallbacks(scanTimeout);
        BleScanCallback callback = scanCallback;
        // With no scan running nothing is reported, so calling cancelScan twice gives one
        // onScanFinished.
        if (callback == null) {
            return;
        }
        stopPlatformScan();
        List<BleDevice> results = scanResults;
        // Cleared before posting the result, so a new scan may start at once while the old list is
        // still being delivered.
        scanCallback = null;
        log("scan finished: " + results.size() + " device(s)");
        // Posted even when already on the main thread, so onScanFinished always runs after
        // cancelScan has returned.
        mainHandler.post(() -> callback.onScanFinished(results));
    }

    private void stopPlatformScan() {
        ScanCallback platform = platformScanCallback;
        // Cleared before stopping, so onDeviceFound and the scan-failure handler treat anything
        // the stopped scan still posts as stale.
        platformScanCallback = null;
        if (platform != null && bluetoothAdapter != null) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(platform);
            }
        }
    }

    // ---------------------------------------------------------------- connection

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
            return null;
        }
        // Both failures are reported synchronously on the caller's thread, and both return null.
        if (bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            return null;
        }
        // A second connect to the same key releases the first Connection without onDisConnected.
        // Its gatt becomes null, so its late platform callbacks fail the g != gatt check.
        Connection old = connections.remove(bleDevice.getKey());
        if (old != null) {
            old.release();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getKey(), connection);
        // Returns the BluetoothGatt of the first attempt, or null if connectGatt gave none.
        // Retries create new BluetoothGatt objects that are not returned here.
        return connection.start();
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleNotifyCallback can not be Null!");
        }
        runOnMain(() -> {
            Connection connection = connected(bleDevice);
            if (connection == null) {
                callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            } else {
                connection.enableNotify(uuidService, uuidNotify, callback);
            }
        });
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleWriteCallback can not be Null!");
        }
        runOnMain(() -> {
            // Empty data is refused here because its WriteJob would have no packet to send.
            if (data == null || data.length == 0) {
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "the data to be written is empty"));
                return;
            }
            Connection connection = connected(bleDevice);
            if (connection == null) {
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            } else {
                connection.write(uuidService, uuidWrite, data, callback);
            }
        });
    }

    private Connection connected(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        Connection connection = connections.get(bleDevice.getKey());
        // A connection still discovering services counts as not connected, so notify and write
        // fail with "This device not connect!".
        return connection != null && connection.state == STATE_CONNECTED ? connection : null;
    }

    public void disconnectAllDevice() {
        // Copied because disconnect removes entries that are not yet connected from the map during
        // the loop.
        for (Connection connection : new ArrayList<>(connections.values())) {
            // Connected devices stay in the map until their disconnection arrives and reports
            // onDisConnected(true, ...); the others are dropped at once without a callback.
            connection.disconnect();
        }
    }

    public void destroy() {
        // Ends the scan and all connections without onScanFinished, onDisConnected or failure
        // callbacks. It then drops every message still queued on mainHandler, including posted
        // callbacks, retries and timeouts.
        mainHandler.removeCallbacks(scanTimeout);
        stopPlatformScan();
        scanCallback = null;
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.release();
        }
        connections.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static BleException gattException(int status) {
        return new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status: " + status);
    }

    private static BleException timeoutException() {
        return new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }

    /** One packet-by-packet write of one call. */
    private static class WriteJob {
        final String uuidService;
        final String uuidWrite;
        final List<byte[]> packets = new ArrayList<>();
        final BleWriteCallback callback;
        BluetoothGattCharacteristic characteristic;
        int index;

        WriteJob(String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
            this.uuidService = uuidService;
            this.uuidWrite = uuidWrite;
            this.callback = callback;
            // Each packet is a copy of its range of data, so 45 bytes give the ranges 0-20, 20-40
            // and 40-45.
            for (int from = 0; from < data.length; from += PACKET_SIZE) {
                packets.add(Arrays.copyOfRange(data, from, Math.min(from + PACKET_SIZE, data.length)));
            }
        }
    }

    /** The GATT connection to one device; its platform callbacks are moved to the main thread. */
    private class Connection extends BluetoothGattCallback {
        private final BleDevice device;
        private final BleGattCallback callback;
        private BluetoothGatt gatt;
        private int state = STATE_DISCONNECTED;
        private boolean activeDisconnect;
        private int retriesLeft;
        private final Runnable connectTimeout = this::onConnectTimeout;

        /**
         * Change callbacks by characteristic UUID, kept for the life of the Connection; enabling
         * the same characteristic again replaces its callback.
         */
        private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        /**
         * Set only while a descriptor write is in flight, and at most one at a time.
         */
        private BleNotifyCallback pendingNotify;
        private UUID pendingNotifyUuid;
        private final Runnable notifyTimeout = this::onNotifyTimeout;

        /**
         * The head is the job being sent, and later jobs wait until finishWriteJob removes it.
         */
        private final LinkedList<WriteJob> writeQueue = new LinkedList<>();
        private final Runnable writeTimeout = this::onWriteTimeout;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGatt start() {
            // Reset on each connect, so a reConnectCount of 2 allows up to three attempts.
            retriesLeft = reConnectCount;
            callback.onStartConnect();
            return open();
        }

        private BluetoothGatt open() {
            // A retry posted for a Connection that connect replaced or that was removed finds
            // another entry, or none, and stops here.
            if (connections.get(device.getKey()) != this) {
                return null;
            }
            state = STATE_CONNECTING;
            log("connecting " + device.getMac());
            BluetoothDevice platform = device.getDevice();
            // TRANSPORT_LE makes dual-mode devices connect over LE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = platform.connectGatt(context, scanRuleConfig.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = platform.connectGatt(context, scanRuleConfig.isAutoConnect(), this);
            }
            if (gatt == null) {
                failOrRetry(new BleException(BleException.ERROR_CODE_OTHER, "GATT connect exception occurred!"));
                return null;
            }
            // One timer covers both the link and service discovery, and handleServicesDiscovered
            // or failOrRetry cancels it.
            mainHandler.postDelayed(connectTimeout, connectOverTime);
            return gatt;
        }

        private void onConnectTimeout() {
            if (state == STATE_CONNECTING) {
                // closeGatt clears gatt first, so late callbacks from this attempt fail the g !=
                // gatt check.
                closeGatt();
                failOrRetry(timeoutException());
            }
        }

        private void failOrRetry(BleException exception) {
            mainHandler.removeCallbacks(connectTimeout);
            state = STATE_DISCONNECTED;
            // With reConnectCount 1, the first failure schedules open after reConnectInterval, and
            // the second removes the entry and calls onConnectFail. onStartConnect is not repeated
            // for retries.
            if (retriesLeft > 0) {
                retriesLeft--;
                log("connect failed, retrying: " + exception.getDescription());
                mainHandler.postDelayed(this::open, reConnectInterval);
            } else {
                connections.remove(device.getKey());
                callback.onConnectFail(device, exception);
            }
        }

        void disconnect() {
            // Set before either branch, so the later onDisConnected reports true.
            activeDisconnect = true;
            if (state == STATE_CONNECTED && gatt != null) {
                gatt.disconnect();
            } else {
                // When not yet connected, the attempt is dropped at once and no callback follows.
                connections.remove(device.getKey());
                release();
            }
        }

        void release() {
            // Reports to no callback. After a disconnection, handleStateChange calls failPending
            // to fail whatever was waiting.
            mainHandler.removeCallbacks(connectTimeout);
            mainHandler.removeCallbacks(notifyTimeout);
            mainHandler.removeCallbacks(writeTimeout);
            state = STATE_DISCONNECTED;
            closeGatt();
        }

        private void closeGatt() {
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
        }

        // ---- platform callbacks (any thread)

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Platform callbacks run on a binder thread, and each is posted so the handlers below
            // run on the main thread in arrival order.
            mainHandler.post(() -> handleStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> handleServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only the characteristic UUID is posted, and handleDescriptorWrite matches it against
            // pendingNotifyUuid.
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            mainHandler.post(() -> handleDescriptorWrite(g, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Value and UUID are read here on the binder thread, and only they are posted.
            byte[] value = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> handleCharacteristicChanged(g, uuid, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            byte[] copy = value == null ? null : value.clone();
            mainHandler.post(() -> handleCharacteristicChanged(g, uuid, copy));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> handleCharacteristicWrite(g, uuid, status));
        }

        // ---- on the main thread

        private void handleStateChange(BluetoothGatt g, int status, int newState) {
            // Drops callbacks from a BluetoothGatt that this Connection has closed or replaced.
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A link-level connect is not yet STATE_CONNECTED, because services must be
                // discovered first; a refused discoverServices counts as a failed attempt.
                if (state == STATE_CONNECTING && !g.discoverServices()) {
                    closeGatt();
                    failOrRetry(new BleException(BleException.ERROR_CODE_OTHER, "GATT discover services exception occurred!"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A live connection that drops is removed, released and has its pending notify and
                // writes failed before onDisConnected. The first argument of onDisConnected tells
                // disconnect() apart from any other drop.
                if (state == STATE_CONNECTED) {
                    connections.remove(device.getKey());
                    release();
                    failPending(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
                    log("disconnected " + device.getMac() + (activeDisconnect ? " (active)" : ""));
                    callback.onDisConnected(activeDisconnect, device, g, status);
                } else if (state == STATE_CONNECTING) {
                    closeGatt();
                    failOrRetry(gattException(status));
                }
            }
        }

        private void handleServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt || state != STATE_CONNECTING) {
                return;
            }
            // Cancelled before the branch, so neither success nor failure leaves the timer armed.
            mainHandler.removeCallbacks(connectTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                state = STATE_CONNECTED;
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, g, status);
            } else {
                closeGatt();
                failOrRetry(gattException(status));
            }
        }

        private BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            // Null when gatt is closed or the service or characteristic is absent. Both strings
            // must parse as UUIDs, since UUID.fromString throws otherwise.
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        void enableNotify(String uuidService, String uuidNotify, BleNotifyCallback notifyCallback) {
            // Only one descriptor write may be in flight, so a second request fails at once
            // instead of waiting.
            if (pendingNotify != null) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "another notify operation is in progress"));
                return;
            }
            BluetoothGattCharacteristic characteristic = characteristic(uuidService, uuidNotify);
            if (characteristic == null
                    || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!"));
                return;
            }
            notifyCallbacks.put(characteristic.getUuid(), notifyCallback);
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "descriptor equals null"));
                return;
            }
            // The descriptor write tells the device to send notifications;
            // setCharacteristicNotification above only enables delivery on this side.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            pendingNotify = notifyCallback;
            pendingNotifyUuid = characteristic.getUuid();
            // Armed before writeDescriptor and removed again if the write is refused immediately.
            mainHandler.postDelayed(notifyTimeout, operateTimeout);
            if (!gatt.writeDescriptor(descriptor)) {
                mainHandler.removeCallbacks(notifyTimeout);
                pendingNotify = null;
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeDescriptor fail"));
            }
        }

        private void onNotifyTimeout() {
            BleNotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            if (notifyCallback != null) {
                notifyCallback.onNotifyFailure(timeoutException());
            }
        }

        private void handleDescriptorWrite(BluetoothGatt g, UUID characteristic, int status) {
            BleNotifyCallback notifyCallback = pendingNotify;
            if (g != gatt || notifyCallback == null || !characteristic.equals(pendingNotifyUuid)) {
                return;
            }
            mainHandler.removeCallbacks(notifyTimeout);
            pendingNotify = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifySuccess();
            } else {
                notifyCallback.onNotifyFailure(gattException(status));
            }
        }

        private void handleCharacteristicChanged(BluetoothGatt g, UUID uuid, byte[] value) {
            BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
            // Values for characteristics without a registered callback, or from a closed gatt, are
            // dropped.
            if (g == gatt && notifyCallback != null && value != null) {
                notifyCallback.onCharacteristicChanged(value);
            }
        }

        void write(String uuidService, String uuidWrite, byte[] data, BleWriteCallback writeCallback) {
            writeQueue.add(new WriteJob(uuidService, uuidWrite, data, writeCallback));
            // Starts a job only if the queue was empty, so three writes in a row start the first
            // and leave two waiting.
            if (writeQueue.size() == 1) {
                startWriteJob();
            }
        }

        private void startWriteJob() {
            WriteJob job = writeQueue.peek();
            if (job == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = characteristic(job.uuidService, job.uuidWrite);
            int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            if (characteristic == null || (characteristic.getProperties() & writable) == 0) {
                finishWriteJob(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!"));
                return;
            }
            job.characteristic = characteristic;
            writePacket(job);
        }

        private void writePacket(WriteJob job) {
            job.characteristic.setValue(job.packets.get(job.index));
            // The timeout covers one packet, not the whole job: with an operateTimeout of 5000, a
            // three-packet job has up to 5000 ms per packet.
            mainHandler.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(job.characteristic)) {
                finishWriteJob(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail"));
            }
        }

        private void handleCharacteristicWrite(BluetoothGatt g, UUID uuid, int status) {
            WriteJob job = writeQueue.peek();
            if (g != gatt || job == null || job.characteristic == null || !job.characteristic.getUuid().equals(uuid)) {
                return;
            }
            mainHandler.removeCallbacks(writeTimeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishWriteJob(gattException(status));
                return;
            }
            byte[] packet = job.packets.get(job.index);
            // Advanced before the callback, so progress is 1-based: 45 bytes give
            // onWriteSuccess(1, 3, 20 bytes), (2, 3, 20 bytes), then (3, 3, 5 bytes).
            job.index++;
            job.callback.onWriteSuccess(job.index, job.packets.size(), packet);
            if (job.index < job.packets.size()) {
                if (gatt != null) {
                    writePacket(job);
                }
            } else {
                // Success was already reported per packet, so finishWriteJob(null) only removes
                // the job and starts the next.
                finishWriteJob(null);
            }
        }

        private void onWriteTimeout() {
            // A timeout fails only the head job, and the next queued job then starts.
            finishWriteJob(timeoutException());
        }

        /** Ends the job at the head of the queue (reporting failure when given) and starts the next. */
        private void finishWriteJob(BleException failure) {
            mainHandler.removeCallbacks(writeTimeout);
            WriteJob job = writeQueue.poll();
            if (job != null && failure != null) {
                job.callback.onWriteFailure(failure);
            }
            if (gatt != null && !writeQueue.isEmpty()) {
                startWriteJob();
            }
        }

        private void failPending(BleException exception) {
            // Fails the pending notify and then every queued write, in queue order, with the same
            // exception.
            BleNotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            if (notifyCallback != null) {
                notifyCallback.onNotifyFailure(exception);
            }
            while (!writeQueue.isEmpty()) {
                writeQueue.poll().callback.onWriteFailure(exception);
            }
        }
    }
}
