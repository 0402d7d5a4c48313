/*
 * Runs the Bluetooth wake-up flow from MainActivity's Connection page against Robolectric's
 * Bluetooth, location and GATT shadows, while FakeCamera serves the Wi-Fi side. Each test starts
 * off the camera's Wi-Fi with two scan results queued. chooseBluetooth opens the device list,
 * listed lets its scan run, and pick taps the first row and returns the sending dialog and the
 * GATT link. The test then adds the fff0 service and reports the connection. Success leads to the
 * Wi-Fi settings prompt and, once on the camera's Wi-Fi, to the camera preview. A failure must
 * close the dialog, show a toast and leave no link.
 */
package com.renvofen.jlcam

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleScanState
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import com.renvofen.jlcam.ui.home.ConnectionFragment
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import com.renvofen.jlcam.ui.widget.SelectDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.camera.FakeCamera
import java.util.UUID

/**
 * Connect -> "Bluetooth" wakes the camera's Wi-Fi over BLE. Robolectric's Bluetooth shadows
 * play the camera's BLE side: it advertises as `trail_cam` beside a `headphones` device, and its
 * GATT server has service fff0 with the writable characteristic fff2.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothWakeUpTest {

    private val camera = FakeCamera()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * Created on first use with a fixed address; the name trail_cam is the only one the list is
     * expected to show.
     */
    private val device by lazy { adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("trail_cam") } }
    /**
     * One instance shared by every service() call, so the test can read the value the app wrote to
     * it.
     */
    private val fff2 = BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
    private lateinit var home: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        camera.start()
        TestHost.leaveWifi()
        val other = adapter.getRemoteDevice("66:55:44:33:22:11").also { shadowOf(it).setName("headphones") }
        // Both devices are queued as scan results, RSSI -50 and timestamp 0, before the app is
        // launched.
        listOf(device, other).forEach { shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(it, null, -50, 0)) }
        home = TestHost.launch()
        main = home.get()
    }

    @After
    fun tearDown() = camera.stop()

    @Test
    fun wakesTheCameraWifiAndConnects() {
        // With Bluetooth and location both off, the app must first ask to enable Bluetooth, with
        // request code 1234.
        shadowOf(adapter).setEnabled(false)
        setLocation(false)
        chooseBluetooth()
        val enable = shadowOf(main).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 1234, enable.intent.action to enable.requestCode)
        shadowOf(adapter).setEnabled(true)
        // Answering the enable request with RESULT_OK while location is still off makes the app
        // open the location settings.
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null)
        TestHost.idleFor(10)
        assertTrue(Settings.ACTION_LOCATION_SOURCE_SETTINGS in started())

        setLocation(true)
        chooseBluetooth()
        // Of the two scanned devices, only trail_cam is listed; headphones is left out.
        assertEquals(listOf("trail_cam"), listed())
        val (sending, gatt) = pick()
        // The service is added before the connection is reported, so discovery after connecting
        // finds fff2.
        shadowOf(gatt).addDiscoverableService(service())
        shadowOf(gatt).notifyConnection(device.address)
        TestHost.idleFor(10)
        // The app wrote the single byte 0x0A to fff2.
        assertArrayEquals(byteArrayOf(0x0A), fff2.value)
        assertFalse(sending.isShowing)
        assertEquals(main.getString(R.string.to_connect_wifi), ShadowToast.getTextOfLatestToast())
        // About a second after the toast, the Wi-Fi settings open with request code 4343.
        TestHost.idleFor(1000)
        val wifi = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_SETTINGS to 4343, wifi.intent.action to wifi.requestCode)

        // The camera's Wi-Fi is joined before the settings result comes back, so the app can go on
        // to the camera preview.
        TestHost.joinCameraWifi()
        shadowOf(main).receiveResult(wifi.intent, Activity.RESULT_OK, null)
        TestHost.waitFor("the camera preview") { CameraPreviewActivity::class.java.name in started() }
    }

    @Test
    fun failedConnectOrWriteClosesTheDialogAndDropsTheLink() {
        shadowOf(adapter).setEnabled(false)
        chooseBluetooth()
        shadowOf(adapter).setEnabled(true)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        listed()
        // Cancel on the list dialog must stop the scan both in BleManager and in the shadow
        // scanner.
        listDialog().dialog!!.requireViewById<View>(R.id.bt_cancel).performClick()
        TestHost.idleFor(10)
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().scanSate)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())

        // The camera refuses the link (GATT error 133).
        chooseBluetooth()
        listed()
        val (sending, refused) = pick()
        // The failure is reported on the device itself, with status 133 and STATE_DISCONNECTED,
        // after the link has started.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        TestHost.idleFor(10)
        assertDropped(sending, refused, R.string.connect_bluetooth_failed)

        // The camera links but refuses the write.
        chooseBluetooth()
        listed()
        val (sending2, linked) = pick()
        shadowOf(linked).addDiscoverableService(service())
        // Linking and discovery succeed, but writing fff2 returns GATT_WRITE_NOT_PERMITTED.
        shadowOf(linked).setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
        shadowOf(linked).notifyConnection(device.address)
        TestHost.idleFor(1000)
        assertDropped(sending2, linked, R.string.send_failed)
    }

    /** Leaving the home screen during the scan stops it, during the Wi-Fi prompt's second cancels the prompt. */
    @Test
    fun leavingTheScreenStopsTheScanAndThePrompt() {
        shadowOf(adapter).setEnabled(true)
        chooseBluetooth()
        assertEquals(listOf("trail_cam"), listed())
        // Destroying the home screen while the list is scanning must end the scan.
        home.pause().stop().destroy()
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().scanSate)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())

        home = TestHost.launch()
        main = home.get()
        chooseBluetooth()
        listed()
        val (_, gatt) = pick()
        shadowOf(gatt).addDiscoverableService(service())
        shadowOf(gatt).notifyConnection(device.address)
        TestHost.idleFor(10)
        assertEquals(main.getString(R.string.to_connect_wifi), ShadowToast.getTextOfLatestToast())
        // The screen is destroyed after the Wi-Fi toast; a second of clock then passes, and the
        // process must not have been killed.
        home.pause().stop().destroy()
        TestHost.idleFor(1000)
        assertFalse("the app crashed", ShadowProcess.wasKilled(Process.myPid()))
    }

    /** The same list dialog shown again scans again. */
    @Test
    fun listDialogShownAgainScansAgain() {
        shadowOf(adapter).setEnabled(true)
        chooseBluetooth()
        listed()
        val list = listDialog()
        list.dialog!!.requireViewById<View>(R.id.bt_cancel).performClick()
        TestHost.idleFor(10)
        list.showDialog(main.supportFragmentManager)
        TestHost.idleFor(1500)
        // BleManager reports scanning again after 1.5 s of clock on the re-shown dialog.
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().scanSate)
    }

    private fun assertDropped(sending: ProgressDialog, gatt: BluetoothGatt, toast: Int) {
        assertFalse(sending.isShowing)
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast())
        assertTrue(BleManager.getInstance().allConnectedDevice.isEmpty())
        // BleManager holds no connected device, and the link is both closed and disconnected.
        assertTrue(shadowOf(gatt).isClosed && !shadowOf(gatt).isConnected)
    }

    /**
     * Builds the 128-bit form of a 16-bit Bluetooth UUID on the standard base UUID, e.g. fff2 ->
     * 0000fff2-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    private fun service() = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .also { it.addCharacteristic(fff2) }

    /**
     * Switches the GPS and network providers together.
     */
    private fun setLocation(on: Boolean) = shadowOf(main.getSystemService(LocationManager::class.java)).run {
        setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    /** Actions or classes of what the app asked Android to start since the last call. */
    private fun started() = generateSequence { shadowOf(main).nextStartedActivity }
        .map { it.action ?: it.component?.className }.toList()

    /** Connect on the Connection page, then "Bluetooth" in the SelectDialog it shows. */
    private fun chooseBluetooth() {
        // single() fails the test if the Connection page is missing or present twice.
        main.supportFragmentManager.fragments.filterIsInstance<ConnectionFragment>().single()
            .requireView().requireViewById<View>(R.id.connectButton).performClick()
        TestHost.idleFor(10)
        main.supportFragmentManager.fragments.filterIsInstance<SelectDialog>().single()
            .dialog!!.requireViewById<View>(R.id.bt_bluetooth_open).performClick()
        TestHost.idleFor(10)
    }

    private fun listDialog() = main.supportFragmentManager.fragments.filterIsInstance<BluetoothListDialog>().single()

    private fun recycler() = listDialog().dialog!!.requireViewById<RecyclerView>(R.id.recycler_bluetooth)

    /** Lets the list's scan start and returns the names it shows. */
    private fun listed(): List<String> {
        // 1.5 s of clock lets the scan start and the found devices reach the list.
        TestHost.idleFor(1500)
        val list = recycler()
        // Reads only rows that are laid out, in order, so the idling above must have run a layout
        // pass.
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.tv_name).text.toString() }
    }

    /** Picks the camera: the scan stops, "sending" shows; returns it and the link started 3 s later. */
    private fun pick(): Pair<ProgressDialog, BluetoothGatt> {
        // Row 0 is trail_cam, the only row listed.
        recycler().getChildAt(0).performClick()
        TestHost.idleFor(10)
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().scanSate)
        val sending = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(main.getString(R.string.send_bluetooth_instruction), shadowOf(sending).message)
        assertTrue(sending.isShowing)
        TestHost.idleFor(3000)
        // last() takes the newest link, since a test may pick the same device more than once.
        return sending to shadowOf(device).bluetoothGatts.last()
    }
}
