package m.mifan.mjpegplayer.mjpeg

import com.renvofen.jlcam.MjpegFrameParser
import java.io.IOException
import java.io.InputStream

/**
 * JPEG frames of an MJPEG stream, read by [MjpegFrameParser]. The stream must support mark/reset
 * (MjpegPlayer passes a BufferedInputStream).
 */
class MjpegInputStream(inStream: InputStream) {

    /**
     * The parser owns the stream from here on; release goes through it.
     */
    private val parser = MjpegFrameParser(inStream)

    /**
     * The next frame's JPEG bytes; throws when the stream fails, ends or is released.
     */
    @Throws(IOException::class)
    fun getFrame(): ByteArray? {
        // Declared nullable, so callers must handle null as well as the exceptions.
        return parser.readFrame()
    }

    fun release() {
        parser.release()
    }
}
