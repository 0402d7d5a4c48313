package com.renvofen.jlcam

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Reads MJPEG parts, where each part has a text header with a Content-length line, followed by a
 * JPEG. The header is scanned to find the size, and then the image body is read.
 */
class MjpegFrameParser(inStream: InputStream) {

    private val stream: DataInputStream = DataInputStream(inStream)

    private val MAX_SIZE = 100

    private val CONTENT = "Content-length:"

    private val JPG_SMARK = byteArrayOf(0xFF.toByte(), 0xD8.toByte())

    private val JPG_EMARK = byteArrayOf(0xFF.toByte(), 0xD9.toByte())

    fun release() {
        try {
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Scans ahead at most MAX_SIZE bytes for the 0xFF 0xD8 start marker, then rewinds so that only
     * the header before it is read. Without the marker in those bytes (a longer header, or stray
     * bytes before a part), the scan starts again one byte later until the marker comes in reach;
     * the header read is then the MAX_SIZE - 2 bytes before it.
     */
    private tailrec fun getFrameSize(): Int {
        var num = 0
        var count = 0
        stream.mark(MAX_SIZE) //标记一下，下面预读数据
        for (i in 0 until MAX_SIZE) {
            val current = stream.readByte()  //获取当前byte
            // After a mismatch, the count returns to 0 without checking the current byte against
            // the first marker byte.
            if (current == JPG_SMARK[count]) { //预查下一 byte是否符合规则
                if (++count == 2) {
                    // If the marker is at positions 40 and 41, i is 41 here. After the decrement,
                    // 40 header bytes are read.
                    num = i //num 记录 JPEG 起始标记第二个字节的位置
                    break
                }
            } else {
                count = 0  //不符合规则，计数清零
            }
        }
        // The reset needs the mark set above. It works only while the scan stays within MAX_SIZE
        // bytes.
        stream.reset() //回到标记位置
        if (count < 2) {
            stream.skipBytes(1)
            return getFrameSize()
        }
        num -= 1
        val array = ByteArray(num)
        // The stream is left at the 0xFF of the start marker, so readFrame reads the JPEG from its
        // first byte.
        stream.readFully(array) //读出起始标记前的数据
        return parseFrameSize(array)
    }

    /**
     * 获取完整帧数据
     */
    @Throws(IOException::class)
    fun readFrame(): ByteArray {
        val size = getFrameSize() //获取帧 大小
        val data = readBytes(size)
        println("size:$size , data:$size")
        return data
    }

    private fun readBytes(size: Int): ByteArray {
        if (size < 0) {
            throw IOException("Invalid frame size: $size")
        }
        // Reads in chunks of at most 8192 bytes, because read may return fewer bytes than
        // requested.
        val chunk = minOf(size, 8192)
        val out = ByteArrayOutputStream(chunk)
        val buffer = ByteArray(chunk)
        var remaining = size
        while (remaining > 0) {
            val n = stream.read(buffer, 0, minOf(buffer.size, remaining))
            if (n < 0) {
                throw EOFException()
            }
            out.write(buffer, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /**
     * 解析帧大小规则
     */
    private fun parseFrameSize(data: ByteArray): Int {
        // Header lines are split on newline only. trim removes any carriage return left on the
        // value.
        for (str in String(data).split("\n")) {
            if (str.startsWith(CONTENT)) {
                // If the value is missing or not numeric, the result is 0, so readBytes returns an
                // empty array.
                return str.substringAfterLast(":").trim().toIntOrNull() ?: 0
            }
        }
        return 0
    }
}
