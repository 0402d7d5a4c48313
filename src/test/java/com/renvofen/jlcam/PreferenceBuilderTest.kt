/*
 * Tests PreferenceBuilder against the three inputs it is built from: the menu JSON, the
 * current-values text and the dictionary JSON. The first test fetches all three from FakeCamera's
 * Setup URL and checks each entry's class, key, title and summary in menu order, then the fields
 * each subclass carries. The second test builds from inline JSON to check what the builder does
 * when the menu has no "Top hint", has a "Number" prefix, or names a dictionary index that is not
 * there.
 */
package com.renvofen.jlcam

import com.renvofen.jlcam.ui.camera.settings.preferences.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.camera.FakeCamera
import java.net.URL

/** PreferenceBuilder turns the camera's menu, current values and dictionary into the settings list. */
@RunWith(RobolectricTestRunner::class)
class PreferenceBuilderTest {

    /**
     * One camera per test instance, so each test starts from its own server.
     */
    private val camera = FakeCamera()

    /**
     * Runs after each test, including the second one, which never starts the camera.
     */
    @After
    fun stopCamera() = camera.stop()

    /**
     * Wraps the values in PreferenceCurrentValues and the dictionary in PreferenceTranslate, so
     * each test passes only raw text.
     */
    private fun build(menu: String, values: String, dic: String) =
        PreferenceBuilder(menu, PreferenceCurrentValues(values), PreferenceTranslate(dic)).build()

    @Test
    fun buildsEachTypeFromTheMenuTheCameraServes() {
        camera.start()
        // Each call is a blocking GET of /Setup with the given query, and it returns the body as
        // text.
        val get = { q: String -> URL("http://${camera.host}/Setup?$q").readText() }
        // The fetched texts are passed in the same order as build's parameters: menu, current
        // values, dictionary.
        val list = build(get("GetMenuJson"), get("GetAllSettingsList"), get("GetDicJson"))
        // Thirteen entries in menu order; the last one, the version, is a plain Preference.
        assertEquals(listOf(ListPreference::class, ListPreference::class, SwitchPreference::class, SwitchPreference::class,
            EditValuePreference::class, EditValuePreference::class, PeriodPreference::class, TimeLapsePreference::class,
            WifiPreference::class, ScreenPreference::class, FormatPreference::class, ResetPreference::class,
            Preference::class), list.map { it::class })
        assertEquals(listOf("VideoResolution", "PhotoResolution", "AudioRecording", "BeepSound", "PasswordProtectionMode",
            "SerialNoEn", "TargetRecordingTime", "TimeLapseMode", "nocmd_wifi_settings", "nocmd_time_and_date", "Format",
            "Reset", "StringVersion"), list.map { it.key })
        // Switches and action entries show an empty summary, so a switch's state has to be read
        // from isChecked instead.
        assertEquals(listOf("Video resolution=1080P", "Photo resolution=8M", "Audio recording=", "Beep sound=",
            "Password protection=Off", "Serial number=Off", "Target recording time=Off", "Time lapse=Off",
            "Wi-fi settings=", "Time and date=", "Format=", "Reset=", "Version=FAKECAM V1.0.0"),
            list.map { "${it.title}=${it.summary}" })

        // subList(2, 4) takes indices 2 and 3, which are the two switches.
        val (audio, beep) = list.subList(2, 4).map { it as SwitchPreference }
        assertEquals(listOf(true, false, "Off", "On"), listOf(audio.isChecked, beep.isChecked, audio.offText, audio.onText))
        val serial = list[5] as EditValuePreference
        // toggle is false here, which agrees with the "Off" summary checked above.
        assertEquals(listOf(false, "CAM1", "Enter a 4-character serial number"), listOf(serial.toggle, serial.value, serial.hint))
        val period = list[6] as PeriodPreference
        assertEquals(listOf("Start time", "08:00", "Stop time", "18:00"),
            listOf(period.timeStartTitle, period.timeStart, period.timeStopTitle, period.timeStop))
        val lapse = list[7] as TimeLapsePreference
        assertEquals(listOf("Normal", "Time lapse", "Off", "00:30", "00:05", "59:59", "00:03", "10:00"), listOf(lapse.normalTitle,
            lapse.tlTitle, lapse.offTitle, lapse.time, lapse.normalMin, lapse.normalMax, lapse.tlMin, lapse.tlMax))
        val wifi = list[8] as WifiPreference
        assertEquals(listOf("FakeCam_0001", "12345678", 4, 16, 8, 16, -1), listOf(wifi.ssid, wifi.password,
            wifi.ssidMinLength, wifi.ssidMaxLength, wifi.passMinLength, wifi.passMaxLength, wifi.fixedStart))
        // The screen's first child (setting the clock) is left out: the app syncs the clock itself.
        assertEquals(listOf("DateFormat=YY/MM/DD", "TimeFormat=24 hours"),
            (list[9] as ScreenPreference).preferences.map { "${it.key}=${it.summary}" })
        val format = list[10] as FormatPreference
        assertEquals(listOf("All files on the card will be deleted.", "All files on the card will be deleted."),
            listOf(format.msg, format.processingText))
        assertEquals("Restore the factory settings?", (list[11] as ResetPreference).msg)
    }

    @Test
    fun hintsNumbersAndValuesTheMenuMayLeaveOut() {
        // Builds a menu node's caption together with its index into the dictionary's Dic array.
        val c = { caption: String, idx: Int -> "\"Caption\":\"$caption\",\"Caption Trans Idx\":$idx" }
        val menu = """{"Menu Description":{"Menu":[
            {${c("FORMAT", 0)},"get cmd":"Format","item":[{${c("YES", 1)},"Data description 1":{${c("FORMATTING", 2)}}}]},
            {${c("LOOP", 3)},"Number":"3.","get cmd":"EndlessCapture","item":[{${c("OFF", 4)}},{${c("ON", 5)}}]},
            {${c("MODE", 9)},"get cmd":"Mode","item":[{${c("A", 6)}},{${c("B", 7)}}]}]}}"""
        // Every entry has "x" under English and the word under English2, so the asserted titles
        // prove the builder reads English2. For example, index 3 gives "Loop" and not "x". Index 9
        // (MODE) is past the eight entries, which is the missing caption case.
        val dic = """{"Dic":[${listOf("Format", "Yes", "Formatting...", "Loop", "Off", "On", "Mode A", "Mode B")
            .joinToString { "{\"English\":\"x\",\"English2\":\"$it\"}" }}]}"""
        // Destructures the three built entries in menu order.
        val (format, loop, mode) = build(menu, """{"EndlessCapture":"0","Mode":"7"}""", dic)
        // Without a "Top hint" the confirmation has no message and the progress text is the first item's description.
        assertEquals(listOf("", "Formatting..."), (format as FormatPreference).let { listOf(it.msg, it.processingText) })
        // The menu's Number "3." is put before the translated caption with no space between them.
        assertEquals("3.Loop", loop.title)
        assertEquals(true, (loop as SwitchPreference).isChecked)
        // A caption the dictionary lacks keeps the camera's text; a value that names no item shows nothing.
        assertEquals(listOf("MODE", ""), listOf(mode.title, mode.summary))
    }
}
