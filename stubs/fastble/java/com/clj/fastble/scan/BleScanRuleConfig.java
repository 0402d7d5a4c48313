/*
 * Stand-in for FastBle's BleScanRuleConfig (com.clj.fastble, not served), written for this app:
 * the scan time-out (0 or less: scan until cancelled) and the autoConnect flag used to connect.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
