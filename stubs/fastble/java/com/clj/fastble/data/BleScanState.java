/*
 * Stand-in for FastBle's BleScanState (com.clj.fastble, not served), written for this app.
 */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
