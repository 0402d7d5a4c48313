package com.renvofen.jlcam

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.renvofen.jlcam.ex.logD

object NetworkUtils {

    /**
     * Binds the process to the Wi-Fi network whenever one is available, so requests reach the
     * camera over its access point even though that network has no internet (the system would
     * otherwise route them over mobile data). Lost Wi-Fi unbinds the process again.
     */
    fun bindToWifi(context: Context) {
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // INTERNET is removed from the request, so a Wi-Fi without internet, like the camera's
        // access point, still matches.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Each Wi-Fi that becomes available rebinds the process through this callback.
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                logD("bindToWifi: $network")
                bind(connectivityManager, network)
            }

            override fun onLost(network: Network) {
                logD("bindToWifi lost: $network")
                // A null network clears the binding, so traffic goes back to the system default
                // network.
                bind(connectivityManager, null)
            }
        })
    }

    /**
     * bindProcessToNetwork exists from API 23; before it the same call was setProcessDefaultNetwork.
     */
    private fun bind(connectivityManager: ConnectivityManager, network: Network?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(network)
        } else {
            @Suppress("DEPRECATION")
            ConnectivityManager.setProcessDefaultNetwork(network)
        }
    }
}
