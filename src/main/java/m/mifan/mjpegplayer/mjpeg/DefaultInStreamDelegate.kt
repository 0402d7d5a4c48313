/*
 * The default stream source: it opens the URL through HttpProtocol's openInputStream, passing 5000
 * along with it.
 */
package m.mifan.mjpegplayer.mjpeg

import java.io.InputStream
import m.mifan.rtspclient.mjpeg.HttpProtocol

class DefaultInStreamDelegate : InStreamDelegate {
    override fun getStream(url: String): InputStream? {
        return HttpProtocol().openInputStream(url, 5000)
    }
}
