/*
 * Watches network changes through ConnectivityManager and keeps WifiCamera's feature flags in step
 * with them. When a network becomes available and isCameraAP holds, it fetches the features on a
 * background coroutine. When a network is lost, it clears them. start registers the callback and
 * stop unregisters it, so calls should be paired, with start first.
 */
package com.renvofen.jlcam.ui.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.renvofen.jlcam.camera.WifiCamera
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Wifi(cx: Context) {

    /**
     * The application context is kept so this object does not hold on to an Activity.
     */
    private val context: Context = cx.applicationContext

    private val callback: ConnectivityManager.NetworkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    check()
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    WifiCamera.emptyFeatures()
                }
            }

    private fun check() {
        if (!WifiCamera.isCameraAP(context)) return

        // GlobalScope is tied to no lifecycle, so the fetch can outlive stop; any exception is
        // printed and swallowed.
        GlobalScope.launch {
            try {
                WifiCamera.checkFeaturesEnable()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun start() {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .requestNetwork(NetworkRequest.Builder().build(), callback)
    }

    fun stop() {
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(callback)
    }
}
