/*
 * Stand-in for FastBle's BleDevice (com.clj.fastble, not served), written for this app: a found
 * or connected BLE device, wrapping Android's BluetoothDevice.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Unlike FastBle's BleDevice, which returns null, this stub's getName and getMac throw when
     * the device is null.
     */
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}
