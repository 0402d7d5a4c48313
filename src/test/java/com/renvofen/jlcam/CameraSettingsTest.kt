/*
 * Tests CameraSettingsActivity under Robolectric against FakeCamera's settings menu. openSettings
 * starts the camera, walks launcher, Connect and the preview's settings button, and waits until 13
 * preference rows are laid out. change taps a row, runs a dialog action, waits until the row's
 * preference stops reporting setting, and returns the camera requests sent since, minus the Get
 * queries, so tests compare exact command lists. Helpers read rows as "title:summary" with hidden
 * text as empty, and fill list, edit, time and Wi-Fi dialogs by clicking their views. The h1600dp
 * qualifier gives a screen tall enough for every row to be laid out.
 */
package com.renvofen.jlcam

import android.app.Dialog
import android.app.ProgressDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import com.renvofen.jlcam.ui.camera.settings.BottomListDialog
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsActivity
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceView
import com.renvofen.jlcam.ui.camera.settings.sub.TYPE_HOUR_MIN_SEC
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.camera.FakeCamera
import java.text.SimpleDateFormat
import kotlin.math.abs

/** The camera settings screen, opened from the preview, on the camera stand-in's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class CameraSettingsTest {

    /**
     * Not started here: openSettings starts it, so tests can edit settings and menuJson first.
     */
    private val camera = FakeCamera()
    private lateinit var screen: CameraSettingsActivity

    @After
    fun stopCamera() = camera.stop()

    /** Launcher -> Connect -> the preview's settings button; returns once the rows are listed. */
    private fun openSettings() {
        camera.start()
        TestHost.joinCameraWifi()
        val main = TestHost.launch().get()
        TestHost.joinCameraWifi()
        until("the Wi-Fi icon") { main.findViewById<View>(R.id.iv_wifi_state)!!.isSelected }
        main.findViewById<View>(R.id.connectButton)!!.performClick()
        until("the preview") { shadowOf(main).peekNextStartedActivity() != null }
        val preview = TestHost.follow(main, CameraPreviewActivity::class.java)
        preview.get().findViewById<View>(R.id.previewSettingsButton)!!.performClick()
        // The preview is paused before following into settings, as when leaving it for another
        // activity.
        preview.pause()
        screen = TestHost.follow(preview.get(), CameraSettingsActivity::class.java).get()
        // 13 is the number of entries listed in the first test.
        until("the rows") { rows().size == 13 }
    }

    /** Waits (30 s at most: the host may be busy) letting the app's clock run, so rows are laid out. */
    private fun until(what: String, done: () -> Boolean) = TestHost.waitFor(what, 30_000) { TestHost.idleFor(20); done() }
    private val list get() = screen.findViewById<RecyclerView>(R.id.settingsRecyclerView)!!
    /**
     * Only children laid out by the RecyclerView are read, not the adapter; a child that is not a
     * PreferenceView makes the cast throw.
     */
    private fun rows(l: RecyclerView = list) = (0 until l.childCount).map { l.getChildAt(it) as PreferenceView }
    /**
     * single throws if no row, or more than one, has that title.
     */
    private fun row(title: String, l: RecyclerView = list) = rows(l).single { it.text(R.id.titleView) == title }
    /**
     * A hidden view yields "", so "Audio recording:" shows the row has no visible summary.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.let { if (it.isShown) it.text.toString() else "" }
    private fun View.line() = text(R.id.titleView) + ":" + text(R.id.summaryView)
    private fun View.checked() = findViewById<CompoundButton>(R.id.switchView)!!.isChecked
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun Dialog.click(vararg ids: Int) = ids.forEach { findViewById<View>(it)!!.performClick() }
    /**
     * Collects every EditText under the view, depth-first, in child order.
     */
    private fun View.edits(): List<EditText> = if (this is EditText) listOf(this) else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).edits() } } ?: emptyList()

    /**
     * Drops the first `from` requests and every query containing "?Get", leaving only the commands
     * that change something.
     */
    private fun sentSince(from: Int) = camera.requests.drop(from).filterNot { "?Get" in it }
    /** Taps [row], runs [action] on the dialog it opens and waits until the change is done; returns the commands sent. */
    private fun change(row: PreferenceView, action: () -> Unit = {}): List<String> {
        val from = camera.requests.size
        row.performClick()
        action()
        // setting is true while the change is in flight; waiting until it is false covers both
        // success and refusal.
        until("the change done") { !row.preference!!.setting }
        return sentSince(from)
    }

    private fun pick(index: Int) = (dialog() as AlertDialog).listView.performItemClick(null, index, 0)
    /**
     * Taps item [on] in the list dialog, which opens the text field, then types [text]; the assert
     * fails if the positive button stays disabled for that text.
     */
    private fun editValue(on: Int, text: String) = (dialog() as AlertDialog).run {
        listView.performItemClick(null, on, 0)
        window!!.decorView.edits().single().setText(text)
        assertTrue(getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
    /** Taps [row] in the dialog, then [keys] and done in the time dialog it opens, then done. */
    private fun time(row: Int, vararg keys: Int) = dialog().run {
        click(row)
        dialog().click(*keys, R.id.doneButton)
        click(R.id.doneButton)
    }
    private fun wifi(name: String?, password: String?) = dialog().run {
        name?.let { findViewById<EditText>(R.id.wifiNameValueView)!!.setText(it) }
        password?.let { findViewById<EditText>(R.id.passwordValueView)!!.setText(it) }
        click(R.id.okButton)
    }

    @Test
    fun settingsScreenShowsAndChangesEveryEntry() {
        openSettings()
        assertEquals("Setup", camera.mode)
        assertEquals(listOf("Video resolution:1080P", "Photo resolution:8M", "Audio recording:", "Beep sound:",
            "Password protection:Off", "Serial number:Off", "Target recording time:Off", "Time lapse:Off",
            "Wi-fi settings:", "Time and date:", "Format:", "Reset:", "Version:FAKECAM V1.0.0"),
            rows().map { it.line() })
        assertEquals(true to false, row("Audio recording").checked() to row("Beep sound").checked())
        until("the clock synced") { camera.clock != null }
        // The clock uses yyMMddkkmm (kk is the 1-24 hour) and must lie within 2 minutes of the
        // host's time.
        val clock = SimpleDateFormat("yyMMddkkmm").parse(camera.clock!!)!!.time
        assertTrue(camera.clock, abs(clock - System.currentTimeMillis()) < 120_000)

        // List index 1 sends VideoResolution=1, shown as "720P".
        assertEquals(listOf("Setup?VideoResolution=1"), change(row("Video resolution")) { pick(1) })
        assertEquals("720P", row("Video resolution").text(R.id.summaryView))
        assertEquals(listOf("Setup?AudioRecording=1"), change(row("Audio recording")))
        assertFalse(row("Audio recording").checked())
        assertEquals(listOf("Setup?PasswordProtectionMode=0", "Setup?Password=4321"),
            change(row("Password protection")) { editValue(1, "4321") })
        assertEquals("4321", row("Password protection").text(R.id.summaryView))
        // Commands come in order: start 0930, stop 1800 (left unchanged), then the mode.
        assertEquals(listOf("Setup?TargetRecordingTimeStartHHMM=0930", "Setup?TargetRecordingTimeStopHHMM=1800",
            "Setup?TargetRecordingTime=0"), change(row("Target recording time")) {
            dialog().click(R.id.switchView) // on; minutes, then hours
            time(R.id.timeStartItemView, R.id.number3View, R.id.number0View, R.id.number0View, R.id.number9View)
        })
        assertEquals("09:30 - 18:00", row("Target recording time").text(R.id.summaryView))
        // The minute field with keys 0 and 5 gives 05 minutes, sent as TimeLapseHHMMSS=000530,
        // followed by the mode command.
        assertEquals(listOf("Setup?TimeLapseHHMMSS=000530", "Setup?TimeLapseMode=1"),
            change(row("Time lapse")) { time(R.id.tlItemView, R.id.minuteTextView, R.id.number0View, R.id.number5View) })
        assertEquals("Time lapse", row("Time lapse").text(R.id.summaryView))
        assertEquals(listOf("Setup?ESSID=MyCam1", "Setup?WifiKey=abcdefgh"),
            change(row("Wi-fi settings")) { wifi("MyCam1", "abcdefgh") })

        row("Time and date").performClick()
        // The sub-menu is a dialog with its own RecyclerView, which rows(sub) and row(..., sub)
        // read.
        val subMenu = dialog()
        val sub = subMenu.findViewById<RecyclerView>(R.id.recyclerView)!!
        until("the sub-menu") { rows(sub).size == 2 }
        assertEquals(listOf("Date format:YY/MM/DD", "Time format:24 hours"),
            rows(sub).map { it.line() })
        // Index 2 sends DateFormat=2, shown as "DD/MM/YY".
        assertEquals(listOf("Setup?DateFormat=2"), change(row("Date format", sub)) { pick(2) })
        assertEquals("DD/MM/YY", row("Date format", sub).text(R.id.summaryView))
        subMenu.dismiss()

        for (cmd in listOf("Format", "Reset")) {
            val from = camera.requests.size
            row(cmd).performClick()
            (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idling lets the ProgressDialog appear before it is fetched as the latest dialog.
            TestHost.idleFor(10)
            val progress = dialog() as ProgressDialog
            assertTrue(progress.isShowing)
            until("$cmd done") { !progress.isShowing }
            // Each of Format and Reset sends exactly one command, Setup?X=0, after the
            // confirmation.
            assertEquals(listOf("Setup?$cmd=0"), sentSince(from))
        }
        // Format has emptied the media list, and Reset has put VideoResolution back to "0" after
        // it was set to 1 above.
        assertEquals(0 to "0", camera.media.size to camera.settings["VideoResolution"])
    }

    @Test
    fun wifiNameOrPasswordOutsideTheMenuLimitsShowsTheTipAndSendsNothing() {
        camera.settings["ESSID"] = "N".repeat(17) // the menu allows 4..16
        camera.settings["WifiKey"] = "P".repeat(17) // and 8..16
        openSettings()
        val from = camera.requests.size
        // Each case gives a name and a password (null leaves the field as loaded) and the expected
        // tip with its limit: the loaded 17-character name breaks max 16, "abc" is under 4, then
        // the loaded 17-character password breaks max 16, and "1234567" is under 8.
        for ((name, password, tip) in listOf(Triple(null, null, R.string.preference_wifi_ssid_max_length_tip to 16),
            Triple("abc", null, R.string.preference_wifi_ssid_min_length_tip to 4),
            Triple("abcd", null, R.string.preference_wifi_password_max_length_tip to 16),
            Triple("abcd", "1234567", R.string.preference_wifi_password_min_length_tip to 8))) {
            row("Wi-fi settings").performClick()
            wifi(name, password)
            assertEquals(screen.getString(tip.first, tip.second), ShadowToast.getTextOfLatestToast())
            // The dialog is closed even though the input was rejected.
            assertFalse(dialog().isShowing)
        }
        // 500 ms of app time gives any stray command the chance to be sent before asserting none
        // was.
        TestHost.idleFor(500)
        assertEquals(emptyList<String>(), sentSince(from))
    }

    @Test
    fun refusedChangeReturnsTheRowToItsOldValue() {
        openSettings()
        // Every change request is refused from here on.
        camera.refuse = true
        change(row("Video resolution")) { pick(2) }
        change(row("Audio recording"))
        change(row("Serial number")) { editValue(1, "AB12") }
        change(row("Target recording time")) { dialog().click(R.id.switchView); time(R.id.timeStartItemView, R.id.number1View) }
        change(row("Time lapse")) { time(R.id.tlItemView, R.id.minuteTextView, R.id.number2View) }
        TestHost.idleFor(100)
        // The refusals leave the setting-failed toast as the latest one.
        assertEquals(screen.getString(R.string.camera_setting_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1080P", "Off", "Off", "Off"), listOf("Video resolution", "Serial number",
            "Target recording time", "Time lapse").map { row(it).text(R.id.summaryView) })
        assertTrue(row("Audio recording").checked())
        row("Serial number").performClick()
        // The edit dialog reopens with the old serial "CAM1", not the refused "AB12".
        assertEquals("CAM1", dialog().window!!.decorView.edits().single().text.toString())
        dialog().dismiss()
        row("Time and date").performClick() // a sub-menu entry returns too
        val sub = dialog().findViewById<RecyclerView>(R.id.recyclerView)!!
        until("the sub-menu") { rows(sub).size == 2 }
        change(row("Date format", sub)) { pick(1) }
        TestHost.idleFor(100)
        // The refused pick(1) leaves the sub-menu row at its old "YY/MM/DD".
        assertEquals("YY/MM/DD", row("Date format", sub).text(R.id.summaryView))
    }

    @Test
    fun wifiSettingsWithoutALengthCapSaveLongNames() {
        camera.menuJson = camera.menuJson.replace("\"max length\":16", "\"max length\":-1") // -1: no cap
        openSettings()
        // With no cap both 20-character values are sent whole.
        assertEquals(listOf("Setup?ESSID=${"N".repeat(20)}", "Setup?WifiKey=${"P".repeat(20)}"),
            change(row("Wi-fi settings")) { wifi("N".repeat(20), "P".repeat(20)) })
    }

    @Test
    fun wifiNameWithAFixedTailKeepsHeadAndTailWithinTheMaximum() {
        // "FakeCam_0001": the head "FakeCam_" is edited, the tail "0001" stays
        camera.menuJson = camera.menuJson.replace("\"get cmd\":\"ESSID\"", "\"get cmd\":\"ESSID\",\"fixed start\":8")
        openSettings()
        // With a 4-character tail and a maximum of 16, the typed 16 characters are cut to a
        // 12-character head, "ABCDEFGHIJKL" + "0001"; the unchanged password is sent as well.
        assertEquals(listOf("Setup?ESSID=ABCDEFGHIJKL0001", "Setup?WifiKey=12345678"),
            change(row("Wi-fi settings")) { wifi("ABCDEFGHIJKLMNOP", null) })
    }

    /** The settings dialogs that no screen opens: the single-choice sheet and the second time dialog. */
    @Test
    fun listAndTimeDialogsKeepOneChoiceAndTheCallersValues() {
        // UITestActivity only hosts the dialogs, so they can be built and shown directly.
        val ui = Robolectric.buildActivity(UITestActivity::class.java).setup().get()
        fun Dialog.items() = findViewById<RecyclerView>(R.id.recyclerView)!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        val sheet = BottomListDialog(ui).setItems(listOf("A", "B", "C"), 0).apply { show() }
        TestHost.idleFor(10)
        sheet.items()[1].findViewById<View>(R.id.itemView)!!.performClick()
        // Starting from choice 0, tapping item 1 leaves B as the only checked radio.
        assertEquals(listOf(false, true, false), sheet.items().map { it.findViewById<RadioButton>(R.id.checkboxView)!!.isChecked })

        // Each setter takes value, minimum and maximum: hour 1 (0..23), minute 2 (0..59), second
        // 30 (10..45).
        val time = TimePreferencesDialog2(ui, TYPE_HOUR_MIN_SEC).setHour(1, 0, 23).setMinute(2, 0, 59).setSec(30, 10, 45)
        time.show()
        time.click(R.id.number5View, R.id.number9View) // seconds: 59 is past the caller's 45
        assertEquals("01:02:45", time.getResult())
        // Backspace on the hour field clears it to 00, leaving the others.
        time.click(R.id.hourTextView, R.id.backspaceView)
        assertEquals("00:02:45", time.getResult())
        time.click(R.id.minuteTextView, R.id.backspaceView, R.id.secTextView, R.id.backspaceView)
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) // raises 00:00:00 to the minimum
        assertEquals("00:00:10", time.getResult())
    }
}
