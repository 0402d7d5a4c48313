/*
 * Stand-in for FastBle's BleGattCallback (com.clj.fastble, not served), written for this app.
 * BleManager calls it on the main thread.
 */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public abstract class BleGattCallback extends BluetoothGattCallback {

    public abstract void onStartConnect();

    /** The link could not be set up: refused, services not discovered, or over the connect time. */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** Connected and services discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** A connected link dropped; isActiveDisConnected is true when BleManager was asked to end it. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
