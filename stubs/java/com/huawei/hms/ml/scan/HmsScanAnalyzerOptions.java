// Stand-in for the HMS ScanKit scan options (com.huawei.hms.ml.scan), which is not on Maven
// Central: which code types a scan looks for.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    private final int[] scanTypes;

    private HmsScanAnalyzerOptions(int[] scanTypes) {
        this.scanTypes = scanTypes;
    }

    public int[] getScanTypes() {
        return scanTypes;
    }

    public static class Creator {
        private int[] scanTypes = {HmsScan.ALL_SCAN_TYPE};

        public Creator setHmsScanTypes(int... types) {
            this.scanTypes = types;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes);
        }
    }
}
