/*
 * Stand-in for FastBle's BleScanCallback (com.clj.fastble, not served), written for this app.
 * BleManager calls it on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** A device found by this scan, reported once. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan ended (cancelled or timed out) with every device it found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
