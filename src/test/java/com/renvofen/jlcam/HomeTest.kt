/*
 * Covers the launcher and home screen under Robolectric: the splash handing over to MainActivity,
 * BaseAppManager closing tracked activities, the pager and bottom navigation staying in step, the
 * Wi-Fi icon, and the connect button. TestHost joins or leaves the camera Wi-Fi, launches screens
 * and polls conditions. Each test starts the FakeCamera it needs, and the camera is stopped after
 * every test. The connect tests check the requests FakeCamera logged, and WifiHelper is checked
 * directly against the shadow WifiManager.
 */
package com.renvofen.jlcam

import android.app.Activity
import android.app.ProgressDialog
import android.net.DhcpInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.WifiHelper
import com.renvofen.jlcam.ui.BaseAppManager
import com.renvofen.jlcam.ui.StartUpActivity
import com.renvofen.jlcam.ui.StartUpActivity_c
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import com.renvofen.jlcam.ui.home.ConnectionFragment
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.SettingsFragment
import com.renvofen.jlcam.ui.widget.SelectDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import stubs.camera.FakeCamera

/** Start, home pages, the camera Wi-Fi icon and connecting to the camera from the launcher. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Each test gets a new FakeCamera. stopCamera calls stop() after every test, including tests
     * that never started it.
     */
    private val camera = FakeCamera()

    @After
    fun stopCamera() = camera.stop()

    /** The camera answers and the phone is on its Wi-Fi; returns the home screen once the icon shows it. */
    private fun onCameraWifi(): MainActivity {
        camera.start()
        TestHost.joinCameraWifi()
        val main = TestHost.launch().get()
        TestHost.joinCameraWifi() // Android reports the current network to a new callback; Robolectric does not
        TestHost.waitFor("the Wi-Fi icon selected") { main.wifiIcon.isSelected }
        return main
    }

    private val Activity.wifiIcon: View get() = requireViewById(R.id.iv_wifi_state)

    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    private fun waitForPreview(main: Activity) = TestHost.waitFor("CameraPreviewActivity started") {
        // This only peeks, so the started intent stays queued for later peeks. With no started
        // activity or no component, the safe calls give null and the wait keeps polling.
        shadowOf(main).peekNextStartedActivity()?.component?.className == CameraPreviewActivity::class.java.name
    }

    /** [want] appear in [log] in this order, other requests between them. */
    private fun assertInOrder(log: List<String>, vararg want: String) {
        val rest = log.iterator()
        // One iterator is shared by all wanted entries, and each any() consumes the log up to and
        // including its match. For a log [A, X, B], the wants A then B pass, but B then A fail,
        // because A was already consumed.
        want.forEach { w -> assertTrue("$w in order in $log", rest.asSequence().any { it == w }) }
    }

    @Test
    fun splashOpensHome() {
        val main = TestHost.launch().get()
        assertFalse(main.isFinishing)
        assertSame(TestHost.app, AppContext.get())
        val splash = Robolectric.buildActivity(StartUpActivity_c::class.java).setup()
        // After 2000 ms of simulated time the splash must already be finishing.
        TestHost.idleFor(2000)
        assertTrue(splash.get().isFinishing)
        TestHost.follow(splash.get(), MainActivity::class.java)
    }

    /** BaseAppManager.finishActivity finishes every tracked activity of the class, though finish drops each from its list. */
    @Test
    fun finishActivityFinishesEveryOneOfTheClass() {
        val splashes = List(2) { Robolectric.buildActivity(StartUpActivity::class.java).setup().get() }
        BaseAppManager.finishActivity(StartUpActivity::class.java)
        assertTrue(splashes.all { it.isFinishing })
    }

    @Test
    fun pagesSwitchAndStayWhileItemsCheckable() {
        val main = TestHost.launch().get()
        val pager = main.requireViewById<ViewPager>(R.id.homeViewPagerView)
        val nav = main.requireViewById<BottomNavigationView>(R.id.homeNavigationView)
        val pages = main.supportFragmentManager.fragments
        // The fragment manager holds the three pages in pager order: connection, photos, settings.
        assertEquals(listOf(ConnectionFragment::class, PhotosFragment::class, SettingsFragment::class), pages.map { it::class })
        // Choosing a nav item moves the pager, and settings is page 2.
        nav.selectedItemId = R.id.menu_home_settings
        assertEquals(2, pager.currentItem)
        assertEquals("1.0.5.20210805", main.requireViewById<TextView>(R.id.versionView).text.toString())
        // In the other direction, moving the pager to page 1 selects the photos item.
        pager.currentItem = 1
        assertEquals(R.id.menu_home_photos, nav.selectedItemId)
        main.click(R.id.selectActionButton) // the album's selection mode
        // While the album is in selection mode, choosing connection must leave the pager on page
        // 1.
        nav.selectedItemId = R.id.menu_home_connection
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun wifiIconFollowsNetworkAndCamera() {
        val main = onCameraWifi()
        TestHost.leaveWifi()
        TestHost.waitFor("the icon cleared on losing the network") { !main.wifiIcon.isSelected }
        TestHost.joinCameraWifi()
        TestHost.waitFor("the icon selected again") { main.wifiIcon.isSelected }
        camera.stop()
        // Rejoining the Wi-Fi while the camera is stopped must leave the icon cleared, so the icon
        // needs the camera to answer and not only the network.
        TestHost.joinCameraWifi()
        TestHost.waitFor("the icon cleared while the camera does not answer") { !main.wifiIcon.isSelected }
    }

    @Test
    fun connectOpensPreview() {
        val main = onCameraWifi()
        // WifiCamera keeps the dictionary for the process's life: forget it, as on the app's first connect.
        WifiCamera::class.java.getDeclaredField("cacheDicJson").apply { isAccessible = true }.set(null, "")
        // Only requests made after this index are checked, so those sent while waiting for the
        // icon are ignored.
        val before = camera.requests.size
        main.click(R.id.connectButton)
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)
        waitForPreview(main)
        // With the cached dictionary emptied, GetDicJson must be fetched again, between entering
        // Setup mode and switching to VideoCapture.
        assertInOrder(camera.requests.drop(before), "SetMode?Setup", "Setup?GetDicJson", "SetMode?VideoCapture", "Setup?GetMenuJson")
        // The progress dialog is dismissed by the time the preview starts.
        assertFalse(progress.isShowing)
    }

    @Test
    fun connectFailsWhenCameraDoesNotAnswer() {
        val main = onCameraWifi()
        // The phone is still on the camera Wi-Fi but the camera is down. Connecting must then show
        // the failure toast, clear the icon and start no activity.
        camera.stop()
        main.click(R.id.connectButton)
        val failed = main.getString(R.string.connect_failed)
        TestHost.waitFor("the connect failed toast") { ShadowToast.getTextOfLatestToast() == failed }
        assertFalse(main.wifiIcon.isSelected)
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    fun offCameraWifiConnectsAfterWifiSettings() {
        // The camera answers, but the phone has not joined its network, so connecting offers the
        // Wi-Fi selection dialog.
        camera.start()
        val main = TestHost.launch().get()
        main.click(R.id.connectButton)
        // Idling lets the dialog fragment attach before it is looked up. single() fails if none or
        // several are shown.
        TestHost.idleFor(100)
        val select = main.supportFragmentManager.fragments.filterIsInstance<SelectDialog>().single()
        select.requireDialog().requireViewById<View>(R.id.bt_connect_wifi).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(4321, settings.requestCode)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.action)
        TestHost.joinCameraWifi()
        // A cancelled result from Wi-Fi settings still leads to a connect. The phone has joined
        // the camera Wi-Fi meanwhile, so the preview starts.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        waitForPreview(main)
    }

    /** The Wi-Fi settings return (4321) asks without the link check: the gateway counts before the link completes. */
    @Test
    fun wifiHelperGatewayText() {
        val wifi = shadowOf(TestHost.app.getSystemService(WifiManager::class.java))
        val helper = WifiHelper(TestHost.app)
        // Before any DHCP info is set, the result is the empty string.
        assertEquals("", helper.getWifiAddress(false))
        // The gateway int is read low byte first: 10 | 1 shl 8 | 2 shl 16 | 200 shl 24 is shown as
        // 10.1.2.200.
        wifi.setDhcpInfo(DhcpInfo().also { it.gateway = 10 or (1 shl 8) or (2 shl 16) or (200 shl 24) })
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSupplicantState(SupplicantState.ASSOCIATING) })
        // While the link is only associating, the checked call (true) still returns empty, but the
        // unchecked call (false) already gives the gateway.
        assertEquals("", helper.getWifiAddress(true))
        assertEquals("10.1.2.200", helper.getWifiAddress(false))
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSupplicantState(SupplicantState.COMPLETED) })
        // Once the supplicant state is COMPLETED, the checked call returns the gateway as well.
        assertEquals("10.1.2.200", helper.getWifiAddress(true))
    }
}
