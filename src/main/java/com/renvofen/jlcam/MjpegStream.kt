package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream

/**
 * MJPEG stream of the camera's live preview, read frame by frame through [MjpegFrameParser]. The
 * stream must support mark/reset (callers pass a BufferedInputStream).
 */
class MjpegStream(inStream: InputStream) {

    private val parser = MjpegFrameParser(inStream)

    /**
     * Reads the next frame; null when its bytes are not a decodable image. Throws when the stream
     * fails or ends.
     */
    @Throws(IOException::class)
    fun readMjpegFrame(): Bitmap? {
        val data = parser.readFrame()
        // BitmapFactory returns null rather than throwing when the bytes do not decode, so a bad
        // frame does not end reading.
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    fun close() {
        parser.release()
    }
}
