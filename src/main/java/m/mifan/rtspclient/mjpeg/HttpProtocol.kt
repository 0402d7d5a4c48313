/*
 * Opens an HTTP connection to url with the given connect timeout and returns its response stream,
 * disconnecting and rethrowing if that fails.
 */
package m.mifan.rtspclient.mjpeg

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpProtocol {
    fun openInputStream(url: String, timeOut: Int): InputStream {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeOut
            return connection.inputStream
        } catch (e: java.lang.Exception) {
            connection?.disconnect()
            throw e
        }
    }
}
