package com.renvofen.jlcam

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import com.renvofen.jlcam.ui.StartUpActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/**
 * The Robolectric host as the phone: on or off the camera's Wi-Fi (the camera stand-in listens on
 * the `jlcam.camera.ip` setting's address), activities started the way Android starts them, and
 * waits for the app's background work.
 */
object TestHost {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * One network object, so onLost reports the same network that onAvailable did.
     */
    private val network = ShadowNetwork.newInstance(1)

    /** The phone joins the camera's access point: its DHCP gateway is the camera. */
    fun joinCameraWifi() {
        val ip = System.getProperty("jlcam.camera.ip")!!.split(".").map { it.toInt() }
        setWifi(ip[0] or (ip[1] shl 8) or (ip[2] shl 16) or (ip[3] shl 24), SupplicantState.COMPLETED, true)
    }

    /** The phone leaves Wi-Fi. */
    fun leaveWifi() = setWifi(0, SupplicantState.DISCONNECTED, available = false)

    private fun setWifi(gateway: Int, state: SupplicantState, available: Boolean) {
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setDhcpInfo(DhcpInfo().also { it.gateway = gateway })
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSupplicantState(state) })
        // Copied first so a callback that registers or unregisters while it is being told does not
        // disturb the loop.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList().forEach {
            if (available) it.onAvailable(network) else it.onLost(network)
        }
    }

    /** Runs the main looper and waits (real time, for the app's network threads) until [done]. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Wall-clock deadline: the app's network threads run in real time, not on the looper's
        // clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of the app's clock pass on the main looper. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the app from its launcher: the splash, and after 2 s the activity it opens. */
    fun launch(): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(StartUpActivity::class.java).setup()
        idleFor(2000)
        check(splash.get().isFinishing) { "the splash did not finish" }
        return follow(splash.get(), MainActivity::class.java)
    }

    /** Starts the activity that [from] asked Android to start, checking it is a [type]. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        // Taking the intent removes it from the shadow's queue, so each started activity is
        // followed only once.
        val intent: Intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no activity started" }
        check(intent.component?.className == type.name) { "started ${intent.component}, not $type" }
        return Robolectric.buildActivity(type, intent).setup()
    }
}
