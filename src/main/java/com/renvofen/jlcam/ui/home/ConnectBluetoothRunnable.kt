package com.renvofen.jlcam.ui.home

import com.clj.fastble.BleManager

/**
 * Carries the target address and the hex payload to one BLE connect-then-write attempt; the
 * callback reads fragment and msg back from it.
 */
class ConnectBluetoothRunnable(
    val fragment: ConnectionFragment,
    private val address: String,
    val msg: String
) : Runnable {
    override fun run() {
        // Each run starts a fresh connection with a new callback, so outcomes are reported per
        // attempt.
        BleManager.getInstance().connect(address, ConnectBluetoothGattCallback(this))
    }
}
