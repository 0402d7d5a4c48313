package com.renvofen.jlcam.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * These two values distinguish a lost Wi-Fi link from a newly made connection.
 */
const val WIFI_EVENT_LOST=1
const val WIFI_EVENT_CONNECTION=2

/**
 * Reports Wi-Fi networks coming and going to [event] on the main thread, from the moment it is
 * made. `visible` tells whether the phone's Wi-Fi is switched on at that moment. When [context] is
 * a LifecycleOwner the callback is unregistered on its ON_DESTROY.
 */
class WifiObserver(context: Context, private val event: Event) {

    interface Event {
        fun onLost(visible: Boolean)
        fun onConnection(visible: Boolean)
    }

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post { event.onConnection(wifiManager.isWifiEnabled) }
        }

        override fun onLost(network: Network) {
            mainHandler.post { event.onLost(wifiManager.isWifiEnabled) }
        }
    }

    init {
        connectivityManager.registerNetworkCallback(
            // The camera's access point has no internet, so that capability is not asked for.
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )
        (context as? LifecycleOwner)?.lifecycle?.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    connectivityManager.unregisterNetworkCallback(callback)
                }
            }
        })
    }
}
