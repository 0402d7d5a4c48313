package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import java.io.File
import java.io.RandomAccessFile

/**
 * Decodes the cover of an MJPEG AVI file (a path or file:// Uri ending in .avi): the JPEG of the
 * first video chunk ('00dc', '01dc'...) of the 'movi' list.
 */
class MjpegAviDecoder(private val pool: BitmapPool) : ResourceDecoder<Uri, Bitmap> {

    /**
     * Only local files are taken; other schemes such as content or http are left to other
     * decoders.
     */
    override fun handles(source: Uri, options: Options): Boolean {
        return (source.scheme == null || source.scheme == "file") &&
                source.path?.endsWith(".avi", ignoreCase = true) == true
    }

    override fun decode(source: Uri, width: Int, height: Int, options: Options): Resource<Bitmap>? {
        // The width and height asked for are not applied: the frame is decoded at full size. No
        // path, no video chunk or an undecodable JPEG gives null.
        val frame = readFirstFrame(File(source.path ?: return null)) ?: return null
        val bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.size) ?: return null
        return BitmapResource.obtain(bitmap, pool)
    }

    companion object {
        /**
         * The bytes of the first video chunk of the AVI's 'movi' list, or null when there is none.
         * Walks the RIFF chunks: each is a 4-byte id and a little-endian 4-byte size, padded to an
         * even length; a 'LIST' chunk starts with its 4-byte type.
         */
        internal fun readFirstFrame(file: File): ByteArray? {
            RandomAccessFile(file, "r").use { raf ->
                if (raf.length() < 12 || readId(raf) != "RIFF") return null
                raf.skipBytes(8) // RIFF size and "AVI "
                var inMovi = false
                while (raf.filePointer + 8 <= raf.length()) {
                    val id = readId(raf)
                    // Masked to unsigned, so bytes FF FF FF FF read as 4294967295, not -1.
                    val size = readIntLE(raf).toLong() and 0xFFFFFFFFL
                    // A LIST size counts its 4-byte type, so skipping the rest takes size - 4 plus
                    // a pad byte when size is odd: size 21 skips 18.
                    if (id == "LIST") {
                        val type = readId(raf)
                        // Other lists (hdrl, INFO) are skipped; a list inside movi (rec) is entered.
                        if (type == "movi") inMovi = true
                        else if (!inMovi) raf.seek(raf.filePointer + size - 4 + (size and 1))
                    } else if (inMovi && id.endsWith("dc") && size > 0) {
                        // A chunk claiming more bytes than the file has left gives null instead of
                        // a short read.
                        if (size > raf.length() - raf.filePointer) return null
                        val data = ByteArray(size.toInt())
                        raf.readFully(data)
                        return data
                    } else {
                        // Other chunks (idx1, JUNK, audio) are skipped with their pad byte: size 5
                        // skips 6.
                        raf.seek(raf.filePointer + size + (size and 1))
                    }
                }
            }
            return null
        }

        private fun readId(raf: RandomAccessFile): String {
            val id = ByteArray(4)
            raf.readFully(id)
            return String(id, Charsets.US_ASCII)
        }

        private fun readIntLE(raf: RandomAccessFile): Int {
            val b = ByteArray(4)
            raf.readFully(b)
            // Byte 0 is lowest: bytes 10 00 00 00 give 16.
            return (b[0].toInt() and 0xFF) or (b[1].toInt() and 0xFF shl 8) or
                    (b[2].toInt() and 0xFF shl 16) or (b[3].toInt() and 0xFF shl 24)
        }
    }
}
