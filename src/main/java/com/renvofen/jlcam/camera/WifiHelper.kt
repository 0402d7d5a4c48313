package com.renvofen.jlcam.camera

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager

/**
 * Reads the Wi-Fi network the phone is on; the camera is the gateway of its own access point.
 */
class WifiHelper(context: Context) {

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * The Wi-Fi gateway as dotted text, e.g. "192.168.1.8"; empty when there is none, or when
     * [checkConnected] asks and the Wi-Fi link is not completed.
     */
    fun getWifiAddress(checkConnected: Boolean): String {
        // With checkConnected false the gateway is read without looking at the link state.
        if (checkConnected && wifiManager.connectionInfo?.supplicantState != SupplicantState.COMPLETED) {
            return ""
        }
        // dhcpInfo can be null; both null and 0 mean no gateway.
        val gateway = wifiManager.dhcpInfo?.gateway ?: 0
        if (gateway == 0) return ""
        // DhcpInfo holds the address little-endian: the lowest byte is the first part.
        return "${gateway and 0xFF}.${gateway shr 8 and 0xFF}.${gateway shr 16 and 0xFF}.${gateway ushr 24 and 0xFF}"
    }
}
