// A stand-in for the Wi-Fi camera (a device), written for this app's tests and start command.
package stubs.camera

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Plays the camera on [host]: its HTTP server on port 80 (`SetMode?…`, `Setup?…`, `Storage?…`,
 * `Misc?…`, `upload.html`), the MJPEG stream on 8221 and the event socket on 8222. Its state is
 * plain properties that tests read and set; [start] makes its photos and videos in a temp folder.
 */
class FakeCamera(val host: String = System.getProperty("jlcam.camera.ip", "127.0.0.1")) {
    /** One file on the card; its file id is its [name], [time] is in seconds. */
    class Media(val name: String, val video: Boolean, val time: Long, val file: File, val thumb: ByteArray)

    private val gson = Gson()
    private val data = FakeCameraMenu()
    private val log = ArrayList<String>()
    private val printLog = ArrayList<String>()
    private val files = ArrayList<Media>()

    /** Every HTTP request in order, as path and decoded query without the leading slash, e.g. `Setup?AudioRecording=1`. */
    val requests: List<String> get() = synchronized(log) { log.toList() }
    /** Print jobs in order: `shutter`, `camera <fid>`, `upload <checksum> <w>x<h>`. */
    val prints: List<String> get() = synchronized(printLog) { printLog.toList() }
    /** The files on the card, newest first. */
    val media: List<Media> get() = synchronized(this) { sorted() }

    @Volatile var mode = "VideoCapture"
    /** Setting values by command, as `Setup?GetAllSettingsList` reports them and `Setup?key=value` sets them. */
    val settings: MutableMap<String, String> = ConcurrentHashMap(data.defaults)
    /** Caption -> English2 text; a caption's index is its "Caption Trans Idx". */
    val dictionary: Map<String, String> get() = data.dictionary
    /** `Setup?GetMenuJson` without "App Layout", which is added from the three flags below. */
    @Volatile var menuJson: String = data.menuJson
    @Volatile var localPrint = true
    @Volatile var remotePrint = true
    @Volatile var nightVision = true
    /** Battery level 0..3. */
    @Volatile var battery = 3
    @Volatile var sdTotal = 32L shl 30
    /** Used card bytes; files taken and deleted add and subtract their sizes. */
    @Volatile var sdUsed = 5L shl 29
    @Volatile var recording = false
    @Volatile var nightMode = false
        private set
    @Volatile var poweredOff = false
    /** While true, commands whose request contains [refuseMatch] (all when empty) answer Result 1 with [refuseCaption]. Reads and uploads are never refused. */
    @Volatile var refuse = false
    @Volatile var refuseMatch = ""
    @Volatile var refuseCaption = "CAMERA BUSY"
    /** When above 0, `{"AVIRecodingLength":N}` is pushed as recording starts. */
    @Volatile var recordingLimit = 0
    /** Bytes of the last file uploaded to `upload.html` (-1 before any). */
    @Volatile var uploadedBytes = -1
    @Volatile var pageSize = 20
    /** Lists `GetFilePage` pages oldest first, as a camera may: the app must sort them itself. */
    @Volatile var oldestFirst = false
    /** How long Format and Reset keep the camera busy. */
    @Volatile var busyMs = 500L
    /** The clock set by `Setup?TimeDateYYMMDDhhmm=…` (null until set). */
    val clock: String? get() = settings["TimeDateYYMMDDhhmm"]
    val streamClients: Int get() = streams.size
    val eventClients: Int get() = events.size
    val framesSent = AtomicInteger()

    private var upload: ByteArray? = null
    private var recordStart = 0L
    private var photoNo = 0
    private var videoNo = 0
    private var dir: File? = null
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var pusher: ExecutorService? = null
    private val listeners = ArrayList<ServerSocket>()
    private val streams: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val events: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    @Volatile private var running = false

    @Synchronized
    fun start() {
        if (running) return
        running = true
        try {
            dir = Files.createTempDirectory("fakecamera").toFile()
            files.clear()
            photoNo = 0
            videoNo = 0
            repeat(4) { addPhoto(System.currentTimeMillis() / 1000 - 3600L * (4 - it)) }
            repeat(2) { addVideo(12, System.currentTimeMillis() / 1000 - 1800L * (2 - it)) }
            pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "fakecamera-http").apply { isDaemon = true } }
            pusher = Executors.newSingleThreadExecutor { r -> Thread(r, "fakecamera-events").apply { isDaemon = true } }
            http = HttpServer.create(InetSocketAddress(host, 80), 16).apply {
                createContext("/") { handle(it) }
                executor = pool
                start()
            }
            listen(8221, streams) { stream(it) }
            listen(8222, events) { while (it.getInputStream().read() >= 0) Unit }
        } catch (e: Exception) {
            stop()
            throw e
        }
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        http?.stop(0)
        http = null
        (listeners + streams + events).forEach { runCatching { it.close() } }
        listeners.clear()
        pool?.shutdownNow()
        pusher?.shutdownNow()
        dir?.deleteRecursively()
    }

    /** Sends [json] as one message to every connected event client. */
    fun pushEvent(json: String) {
        runCatching {
            pusher?.execute {
                events.forEach { s -> runCatching { s.getOutputStream().apply { write(json.toByteArray()); flush() } } }
                Thread.sleep(200) // the app reads one message per read, so messages go out apart
            }
        }
    }

    /** Night mode changed on the camera: pushes `{"Change":1|0}`. */
    fun setNightMode(on: Boolean) {
        nightMode = on
        pushEvent("{\"Change\":${if (on) 1 else 0}}")
    }

    /** The camera stops recording by itself: the video is stored and `{"Event":1}` pushed. */
    fun stopRecordingFromCamera() {
        synchronized(this) { stopRecording() }
        pushEvent("{\"Event\":1}")
    }

    private fun listen(port: Int, clients: MutableSet<Socket>, serve: (Socket) -> Unit) {
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
        listeners.add(server)
        thread(isDaemon = true, name = "fakecamera-$port") {
            while (running) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients.add(s)
                thread(isDaemon = true) {
                    runCatching { serve(s) }
                    clients.remove(s)
                    runCatching { s.close() }
                }
            }
        }
    }

    /** HTTP answer, then one part per frame: `--frame`, `Content-Type`, `Content-length: N`, blank line, JPEG. */
    private fun stream(s: Socket) {
        val input = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        while (!input.readLine().isNullOrEmpty()) Unit
        val out = s.getOutputStream()
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n" +
            "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
        var n = 0
        while (running) {
            val jpeg = FakeCameraData.jpeg(320, 240, "LIVE ${++n}", n / 10)
            out.write("--frame\r\nContent-Type: image/jpeg\r\nContent-length: ${jpeg.size}\r\n\r\n".toByteArray())
            out.write(jpeg)
            out.write("\r\n".toByteArray())
            out.flush()
            framesSent.incrementAndGet()
            Thread.sleep(200)
        }
    }

    private class Reply(val type: String, val bytes: ByteArray?, val delay: Long = 0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trimStart('/')
            val query = ex.requestURI.rawQuery ?: ""
            val line = if (query.isEmpty()) path else "$path?${URLDecoder.decode(query, "UTF-8")}"
            synchronized(log) { log.add(line) }
            val params = LinkedHashMap<String, String>()
            query.split('&').filter { it.isNotEmpty() }.forEach {
                params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] =
                    URLDecoder.decode(it.substringAfter('=', ""), "UTF-8").removePrefix("$")
            }
            val body = ex.requestBody.readBytes()
            val reply = synchronized(this) { answer(path, line, params, body, ex.requestHeaders.getFirst("Content-Type") ?: "") }
            Thread.sleep(reply.delay)
            ex.responseHeaders.add("Content-Type", reply.type)
            val bytes = reply.bytes ?: "Not Found".toByteArray()
            ex.sendResponseHeaders(if (reply.bytes == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun json(o: Any) = Reply("application/json", gson.toJson(o).toByteArray())
    private fun ok() = json(mapOf("Result" to 0))
    private fun fail(caption: String) =
        json(mapOf("Result" to 1, "Caption" to caption, "Caption Trans Idx" to data.dictionary.keys.indexOf(caption)))
    private fun find(fid: String?) = files.firstOrNull { it.name == fid }
    private fun sorted() = files.sortedWith(compareByDescending<Media> { it.time }.thenByDescending { it.name })
    private fun item(m: Media) = mapOf("n" to m.name, "fid" to m.name, "dt" to m.time, "s" to m.file.length(), "t" to if (m.video) 2 else 1)

    private fun answer(path: String, line: String, p: Map<String, String>, body: ByteArray, type: String): Reply {
        val key = p.keys.firstOrNull() ?: ""
        val read = key.startsWith("Get") || key == "Download" || path == "upload.html"
        if (refuse && !read && line.contains(refuseMatch)) return fail(refuseCaption)
        return when (path) {
            "SetMode" -> ok().also { mode = key }
            "Camera" -> ok()
            "Setup" -> setup(key, p)
            "Storage" -> storage(key, p)
            "Misc" -> when (key) {
                "GetSD_Info" -> json(mapOf("Result" to 0, "TotalSize" to sdTotal / 512, "FreeSize" to (sdTotal - sdUsed) / 512))
                "PowerOff" -> ok().also { poweredOff = true }
                else -> Reply("text/plain", null)
            }
            "upload.html" -> {
                upload = filePart(body, type.substringAfter("boundary=", "").trim('"'))
                uploadedBytes = upload!!.size
                Reply("text/html", "OK".toByteArray())
            }
            else -> Reply("text/plain", null)
        }
    }

    private fun setup(key: String, p: Map<String, String>): Reply = when (key) {
        "GetMenuJson" -> Reply("application/json", JsonParser.parseString(menuJson).asJsonObject.apply {
            val on = { b: Boolean -> mapOf("Enabled" to if (b) 1 else 0) }
            add("App Layout", gson.toJsonTree(mapOf("Night Vision Button on Preview Mode" to on(nightVision),
                "Camera Photo Print Output Button" to on(remotePrint), "Local Photo Print Output Button" to on(localPrint))))
        }.toString().toByteArray())
        "GetDicJson" -> json(mapOf("Dic" to data.dictionary.map { (k, v) -> mapOf("English" to k, "English2" to v) }))
        "GetAllSettingsList" -> json(settings)
        "GetBatteryStatus" -> json(mapOf("Result" to 0, "Level" to battery))
        "GetNightModeFlag" -> json(mapOf("Result" to 0, "Flag" to if (nightMode) 1 else 0))
        "GetPreviewFrame" -> Reply("image/jpeg", FakeCameraData.jpeg(320, 240, "PREVIEW", 0))
        "Shutter" -> shutter(p.getValue(key))
        else -> {
            p.forEach { (k, v) ->
                when (k) {
                    "NightMode" -> setNightMode(v == "1")
                    "Format" -> { files.forEach { it.file.delete() }; files.clear(); sdUsed = 0 }
                    "Reset" -> settings.putAll(data.defaults)
                    "TimeLapseHHMMSS" -> settings[k] = v.takeLast(4) // the app sends "00"+MMSS and reads MMSS back
                    else -> settings[k] = v
                }
            }
            ok().let { Reply(it.type, it.bytes, if ("Format" in p || "Reset" in p) busyMs else 0) }
        }
    }

    /** Shutter=1 takes a photo (photo mode) or starts recording (video mode), 0 stops it, 2 takes a photo and prints it. */
    private fun shutter(v: String): Reply {
        if (mode != "PhotoCapture" && mode != "VideoCapture") return fail("NOT IN CAPTURE MODE")
        when {
            v == "2" -> if (!remotePrint) return fail("PRINT NOT SUPPORTED") else {
                addPhoto(); synchronized(printLog) { printLog.add("shutter") }
            }
            mode == "PhotoCapture" -> if (v == "1") addPhoto()
            v == "1" -> if (!recording) {
                recording = true
                recordStart = System.currentTimeMillis()
                if (recordingLimit > 0) pushEvent("{\"AVIRecodingLength\":$recordingLimit}")
            }
            else -> stopRecording()
        }
        return ok()
    }

    private fun storage(key: String, p: Map<String, String>): Reply {
        val fid = p[key]
        return when (key) {
            "GetFilePage" -> {
                val page = fid?.toIntOrNull() ?: 0
                val list = sorted().let { if (oldestFirst) it.reversed() else it }
                    .filter { p["type"] == null || it.video == (p["type"] == "Video") }
                json(mapOf("page" to page, "number_of_files" to list.size,
                    "fs" to list.drop(page * pageSize).take(pageSize).map { item(it) }))
            }
            "GetFileList" -> json(mapOf("media" to listOf(false, true).map { v ->
                mapOf("fs" to sorted().filter { it.video == v }.map { item(it) }) }))
            "GetDirFileInfo" -> json(mapOf("Result" to 0, "NumberOfFiles" to files.size,
                "NumberOfJPG" to files.count { !it.video }, "NumberOfAVIS" to files.count { it.video }))
            "GetFileThumb" -> Reply("image/jpeg", find(fid)?.thumb)
            "Download" -> Reply(if (find(fid)?.video == true) "video/avi" else "image/jpeg", find(fid)?.file?.readBytes())
            "Delete" -> find(fid)?.let { sdUsed -= it.file.length(); it.file.delete(); files.remove(it); ok() } ?: fail("FILE NOT FOUND")
            "PrintCameraImage" -> if (find(fid) == null) fail("FILE NOT FOUND") else
                ok().also { synchronized(printLog) { printLog.add("camera $fid") } }
            "PrintUploadImage" -> {
                val w = p["Width"]?.toIntOrNull() ?: 0
                val h = p["Height"]?.toIntOrNull() ?: 0
                val sum = upload?.fold(0) { a, b -> a xor (b.toInt() and 0xFF) }
                if (sum == null || sum.toString() != fid || upload!!.size != w * h * 3 / 2) fail("PRINT DATA ERROR")
                else ok().also { synchronized(printLog) { printLog.add("upload $fid ${w}x$h") } }
            }
            else -> Reply("text/plain", null)
        }
    }

    /** The bytes of the multipart part that carries a file name, or the whole body when there is none. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val name = text.indexOf("filename=")
        if (boundary.isEmpty() || name < 0) return body
        val start = text.indexOf("\r\n\r\n", name) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        return body.copyOfRange(start, if (end < 0) body.size else end)
    }

    private fun store(name: String, video: Boolean, time: Long, bytes: ByteArray, thumb: ByteArray) {
        val f = File(dir, name).apply { writeBytes(bytes) }
        files.add(Media(name, video, maxOf(time, (files.maxOfOrNull { it.time } ?: 0) + 1), f, thumb))
        sdUsed += bytes.size
    }

    private fun addPhoto(time: Long = System.currentTimeMillis() / 1000) {
        val label = "PHOTO %04d".format(++photoNo)
        store("IMG_%04d.JPG".format(photoNo), false, time, FakeCameraData.jpeg(640, 480, label, photoNo),
            FakeCameraData.jpeg(160, 120, label, photoNo))
    }

    private fun addVideo(frames: Int, time: Long = System.currentTimeMillis() / 1000) {
        val label = "VIDEO %04d".format(++videoNo)
        val jpegs = List(frames) { FakeCameraData.jpeg(320, 240, "$label #${it + 1}", videoNo + 3) }
        store("VID_%04d.AVI".format(videoNo), true, time, FakeCameraData.avi(320, 240, jpegs, 250_000),
            FakeCameraData.jpeg(160, 120, label, videoNo + 3))
    }

    /** Stores the recorded video: 4 frames a second of recording, 4 to 40 frames. */
    private fun stopRecording() {
        if (!recording) return
        recording = false
        addVideo(((System.currentTimeMillis() - recordStart) / 250).toInt().coerceIn(4, 40))
    }
}
