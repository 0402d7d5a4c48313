/*
 * Listens to the camera's event stream over TCP and passes each decoded event to the EventMessage
 * listener on the main thread. connectTo launches connect on an IO scope, which opens port 8222 on
 * CameraApi.IP and reads chunks of up to 500 bytes. Each chunk goes to process, which turns its
 * JSON into an event code and optional data. The loop ends at end of stream, on an exception, or
 * when onRelease clears working; every exit runs clean, which drops the listener, so nothing is
 * delivered after that.
 */
package com.renvofen.jlcam.camera

import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.MLog

class CameraEventMessage(owner: LifecycleOwner, private var eventMessage: EventMessage?) :
    LiveCoroutineScope(owner) {

    interface EventMessage {
        fun onEventMessage(evnt: Int, data: Any?)
    }

    /**
     * A new scope object is built on every access, but each one shares the inherited job and
     * errorHandler, so launched coroutines are children of one Job.
     */
    override val scope: CoroutineScope
        get() = CoroutineScope(Dispatchers.IO + job + errorHandler)

    private var socket: Socket? = null
    private var inStream: InputStream? = null

    /**
     * Volatile so that a write from another thread is seen by the read loop running on the IO
     * dispatcher.
     */
    @Volatile
    private var working = true
    override fun onRelease() {
        super.onRelease()
        // The flag is checked between reads; closing the stream ends a blocking read.
        working = false
        clean()
    }

    private suspend fun connect() {
        MLog.d("CameraEventMessage:connect")
        try {
            // the socket field is only set once the read loop has finished
            socket = Socket().apply {
                // Waits at most 5000 ms to connect; a timeout throws into the catch below.
                connect(InetSocketAddress(CameraApi.IP, 8222), 5000)
                val stream = getInputStream()
                inStream = stream
                val buffer = ByteArray(500)
                MLog.d("CameraEventMessage:rev...")
                while (working) {
                    // Each read is handled as one whole message, so a chunk that is not a complete
                    // JSON object makes JSONObject throw, and EVENT_NONE is still sent.
                    val rcv = stream.read(buffer)
                    if (rcv == -1) {
                        working = false
                        MLog.d("CameraEventMessage:break")
                        break
                    }
                    process(buffer, rcv)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MLog.d("CameraEventMessage:Exception")
        } finally {
            MLog.d("CameraEventMessage:clean")
            clean()
        }
    }

    private suspend  fun process(bs:ByteArray,size: Int){
        // non-empty payloads that are not a JSON object are ignored
        if (!(bs.isNotEmpty() && bs[0] != '{'.code.toByte())){
            val msg= String(bs, 0, size)
            MLog.d("CameraEventMessage:$msg")
            var evnt:Int  = EVENT_NONE
            var data:Any? = null
            try {
                val json = JSONObject(msg)
                if (json.has("AVIRecodingLength")) {
                    evnt = EVENT_RECODING_LENGTH
                    data = json.optInt("AVIRecodingLength")
                } else if (json.has("Change")) {
                    evnt =
                       if (1 == json.optInt("Change")) EVENT_NIGHTMODE_OPEN else EVENT_NIGHTMODE_CLOSE
                } else {
                    // optInt returns 0 when "Event" is absent, so 0 is sent; other values such as
                    // EVENT_REC_STOP pass through unchanged.
                    evnt = json.optInt("Event")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MLog.d("CameraEventMessage:process:$evnt")
            // The loop suspends here until the listener returns on the main thread, and only then
            // reads again.
            withContext(Dispatchers.Main){
                MLog.d("CameraEventMessage:withContext:$eventMessage")
                eventMessage?.onEventMessage(evnt,data)
            }
        }
    }

    /**
     * Runs from both onRelease and connect's finally block, and the null-safe calls make a second
     * run harmless; if a close throws, the remaining steps are skipped.
     */
    private fun clean() {
        try {
            eventMessage = null
            inStream?.close()
            socket?.shutdownInput()
            socket?.close()
            inStream = null
            socket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun connectTo(){
        scope.launch {
            connect()
        }
    }

    companion object {
        const val EVENT_NIGHTMODE_OPEN =  2
        const val EVENT_NIGHTMODE_CLOSE = 3
        const val EVENT_RECODING_LENGTH = 4
        const val EVENT_REC_STOP = 1
        const val EVENT_NONE = -1

    }
}
