/*
 * A pluggable way to open a stream for a URL; implementations may return null or throw
 * IOException.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.IOException
import java.io.InputStream

interface InStreamDelegate {
    @Throws(IOException::class)
    fun getStream(url: String): InputStream?
}
