/*
 * Pairs a device's optional name and address with its optional BleDevice.
 */
package com.renvofen.jlcam.adapter

import com.clj.fastble.data.BleDevice

data class BluetoothBean(var name:String?, var address:String, val bleDevice: BleDevice?)
