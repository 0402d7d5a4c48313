// A stand-in for the Wi-Fi camera (a device), written for this app's tests and start command: the pictures, MJPEG AVI videos, menu and dictionary it serves.
package stubs.camera

import com.google.gson.Gson
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

/**
 * Draws the camera's JPEGs and packs MJPEG AVI files (RIFF 'AVI ': hdrl with avih and one strl,
 * movi of '00dc' JPEG chunks, idx1).
 */
internal object FakeCameraData {
    init {
        System.setProperty("java.awt.headless", "true")
    }

    /** A [w]x[h] JPEG: a colour from [seed], [label] and the current time written on it. */
    fun jpeg(w: Int, h: Int, label: String, seed: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color.getHSBColor(seed * 0.17f % 1f, 0.6f, 0.95f), w.toFloat(), h.toFloat(), Color.DARK_GRAY)
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, h / 8)
        g.drawString(label, w / 16, h / 2)
        g.font = Font(Font.MONOSPACED, Font.PLAIN, h / 12)
        g.drawString(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date()), w / 16, h * 3 / 4)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /** Little-endian RIFF writer. */
    private class Riff : ByteArrayOutputStream() {
        fun i(vararg v: Int) = apply { v.forEach { x -> for (k in 0..3) write(x ushr (8 * k)) } }
        fun s(t: String) = apply { write(t.toByteArray(Charsets.US_ASCII)) }
        fun chunk(id: String, d: ByteArray) = s(id).i(d.size).apply { write(d); if (d.size % 2 == 1) write(0) }
        fun list(type: String, d: ByteArray) = s("LIST").i(d.size + 4).s(type).apply { write(d) }
    }

    /** An MJPEG AVI of [frames] (JPEGs of [w]x[h]), one every [usPerFrame] microseconds. */
    fun avi(w: Int, h: Int, frames: List<ByteArray>, usPerFrame: Int): ByteArray {
        val n = frames.size
        val max = frames.maxOf { it.size }
        val movi = Riff()
        val idx = Riff()
        frames.forEach {
            idx.s("00dc").i(0x10, movi.size() + 4, it.size) // offsets count from the 'movi' fourcc
            movi.chunk("00dc", it)
        }
        val avih = Riff().i(usPerFrame, (max * 1_000_000L / usPerFrame).toInt(), 0, 0x10, n, 0, 1, max, w, h, 0, 0, 0, 0)
        val strh = Riff().s("vids").s("MJPG").i(0, 0, 0, usPerFrame, 1_000_000, 0, n, max, -1, 0, 0, w or (h shl 16))
        val strf = Riff().i(40, w, h, 1 or (24 shl 16)).s("MJPG").i(w * h * 3, 0, 0, 0, 0)
        val strl = Riff().chunk("strh", strh.toByteArray()).chunk("strf", strf.toByteArray())
        val hdrl = Riff().chunk("avih", avih.toByteArray()).list("strl", strl.toByteArray())
        val body = Riff().s("AVI ").list("hdrl", hdrl.toByteArray()).list("movi", movi.toByteArray())
            .chunk("idx1", idx.toByteArray())
        return Riff().chunk("RIFF", body.toByteArray()).toByteArray()
    }
}

/**
 * The camera's menu ("Menu Description"), with one entry for each preference type the app builds,
 * its dictionary (caption -> English2 text; the index is the "Caption Trans Idx") and the default
 * setting values. Switch-like entries list [off, on]; the value "0" means on, as the app reads it.
 */
internal class FakeCameraMenu {
    val dictionary = LinkedHashMap<String, String>()

    /** A caption with its dictionary index; the English2 text defaults to the caption in sentence case. */
    fun c(caption: String, english: String = caption.lowercase().replaceFirstChar { it.uppercase() }): Map<String, Any> {
        dictionary.getOrPut(caption) { english }
        return linkedMapOf("Caption" to caption, "Caption Trans Idx" to dictionary.keys.indexOf(caption))
    }

    private fun v(caption: String) = mapOf("Caption" to caption, "Caption Trans Idx" to -1)
    private fun m(caption: String, cmd: String, vararg items: Map<String, Any>) =
        c(caption) + ("get cmd" to cmd) + (if (items.isEmpty()) emptyMap() else mapOf("item" to items.toList()))
    private fun hint(caption: String, english: String) = mapOf("Top hint" to c(caption, english))
    private fun cmd(caption: String, cmd: String, vararg extra: Pair<String, Any>) = c(caption) + ("get cmd" to cmd) + extra

    val defaults = linkedMapOf(
        "VideoResolution" to "0", "PhotoResolution" to "1", "AudioRecording" to "0", "BeepSound" to "1",
        "PasswordProtectionMode" to "1", "Password" to "1234", "SerialNoEn" to "1", "SerialNoSet" to "CAM1",
        "TargetRecordingTime" to "1", "TargetRecordingTimeStartHHMM" to "0800", "TargetRecordingTimeStopHHMM" to "1800",
        "TimeLapseMode" to "2", "TimeLapseHHMMSS" to "0030", "ESSID" to "FakeCam_0001", "WifiKey" to "12345678",
        "DateFormat" to "0", "TimeFormat" to "0", "StringVersion" to "FAKECAM V1.0.0"
    )

    val menuJson: String = Gson().toJson(mapOf("Menu Description" to mapOf("Menu" to listOf(
        m("VIDEO RESOLUTION", "VideoResolution", v("1080P"), v("720P"), v("WVGA")),
        m("PHOTO RESOLUTION", "PhotoResolution", v("12M"), v("8M"), v("5M")),
        m("AUDIO RECORDING", "AudioRecording", c("OFF"), c("ON")),
        m("BEEP SOUND", "BeepSound", c("OFF"), c("ON")),
        m("PASSWORD PROTECTION", "PasswordProtectionMode", c("OFF") + hint("ENTER PASSWORD", "Enter a 4-character password"), c("ON")),
        m("SERIAL NUMBER", "SerialNoEn", c("OFF") + hint("ENTER SERIAL NUMBER", "Enter a 4-character serial number"), c("ON")),
        m("TARGET RECORDING TIME", "TargetRecordingTime", c("OFF") + mapOf(
            "data description 2" to cmd("START TIME", "TargetRecordingTimeStartHHMM"),
            "data description 3" to cmd("STOP TIME", "TargetRecordingTimeStopHHMM")), c("ON")),
        m("TIME LAPSE", "TimeLapseMode", c("NORMAL") + mapOf("minMMSS" to "0005", "maxMMSS" to "5959"),
            c("TIME LAPSE") + mapOf("minMMSS" to "0003", "maxMMSS" to "1000"), c("OFF")),
        m("WI-FI SETTINGS", "nocmd_wifi_settings",
            cmd("WI-FI NAME", "ESSID", "min length" to 4, "max length" to 16),
            cmd("WI-FI PASSWORD", "WifiKey", "min length" to 8, "max length" to 16)),
        m("TIME AND DATE", "nocmd_time_and_date", cmd("SET TIME AND DATE", "TimeDateYYMMDDhhmm"),
            m("DATE FORMAT", "DateFormat", v("YY/MM/DD"), v("MM/DD/YY"), v("DD/MM/YY")),
            m("TIME FORMAT", "TimeFormat", c("24 HOURS"), c("12 HOURS"))),
        m("FORMAT", "Format") + hint("FORMAT:ALL FILES WILL BE DELETED", "Format:All files on the card will be deleted."),
        m("RESET", "Reset") + hint("RESET:RESTORE FACTORY SETTINGS", "Reset:Restore the factory settings?"),
        m("VERSION", "StringVersion")
    ))))

    init {
        listOf("CAMERA BUSY", "NOT IN CAPTURE MODE", "FILE NOT FOUND", "PRINT DATA ERROR", "PRINT NOT SUPPORTED", "SD CARD FULL")
            .forEach { c(it) }
    }
}
