/*
 * Settings are made only through Builder, the nested class that sets the private fields. Each
 * build call returns a fresh object, so later changes to the builder never alter a config already
 * built.
 */
package com.welvarix.hyzn.intelligent_office.ble.fastble.scan;

/**
 * How scans run: how long a scan lasts and whether connections use auto-connect.
 */
public class BleScanRuleConfig {

    /**
     * The value is in milliseconds, so a default scan lasts 10 seconds.
     */
    public static final long DEFAULT_SCAN_TIME = 10000;

    private boolean mAutoConnect = false;
    private long mScanTimeOut = DEFAULT_SCAN_TIME;

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        /**
         * The builder starts from the same defaults as the config: no auto-connect and 10000 ms.
         */
        private boolean mAutoConnect = false;
        private long mTimeOut = DEFAULT_SCAN_TIME;

        public Builder setAutoConnect(boolean autoConnect) {
            mAutoConnect = autoConnect;
            return this;
        }

        /** Scan length in milliseconds; 0 or less scans until cancelScan. */
        public Builder setScanTimeOut(long timeOut) {
            mTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mAutoConnect = mAutoConnect;
            config.mScanTimeOut = mTimeOut;
            return config;
        }
    }
}
