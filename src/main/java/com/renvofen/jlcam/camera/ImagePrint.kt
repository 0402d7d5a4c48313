/*
 * Sends an image to the camera over its Wi-Fi link as a print job. Each path first turns the
 * picture into a YUV file in the cache: formatSize decodes it, scaleBitmap makes it landscape at
 * height 384, and getYUVByBitmap with rgb2YCbCr420 converts the pixels and reports the final size.
 * print(Uri) copies picked content into a cache JPEG and hands its path to print(String), which
 * switches the camera to STORAGE mode, uploads the file and requests printing with a checksum and
 * the size. The cache file names are fixed, so concurrent calls write the same files.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

object ImagePrint {

    /**
     * Upper bound on the pixel width sent to the camera; scaleBitmap crops anything wider.
     */
    const val MAX_WIDTH = 688
    /**
     * Outcome passed to callers: code 0 means success, the default 1 means failure, and
     * print(String) uses 2 when local image printing is disabled; error holds a translated message
     * or stays empty.
     */
    data class Result(
        val code: Int = 1,
        val error: String = ""
    ) {
        /**
         * Computed once at construction, so only code 0 counts as success.
         */
        val success: Boolean = code == 0
    }

    /**
     * Copies the content behind the Uri into a cache JPEG with a 1 KB buffer on the IO dispatcher,
     * then prints it through print(String); any exception while copying yields an empty path, and
     * the callback gets Result() with code 1.
     */
    suspend fun print(file: Uri, context: Context, block: (Result) -> Unit) {
        val path = withContext(Dispatchers.IO) {
            var input: InputStream? = null
            var output: OutputStream? = null

            val cache = File(context.cacheDir, "print_img_pick.jpg")

            try {
                input = context.contentResolver.openInputStream(file)

                output = FileOutputStream(cache)
                val buffer = ByteArray(1024)
                // read returns -1 at end of stream; a null stream is treated the same way, so
                // nothing is copied.
                var count = input?.run { read(buffer) } ?: -1
                while (count >= 0) {
                    output.write(buffer, 0, count)
                    count = input?.run { read(buffer) } ?: -1
                }

                cache.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            } finally {
                // Each close has its own try, so a failure closing the output still lets the input
                // be closed.
                try {
                    output?.close()
                } catch (e: Exception) {}

                try {
                    input?.close()
                } catch (e: Exception) {}
            }
        }

        if (path.isEmpty()) {
            block(Result()) // 失败了
        } else {
            print(path, context, block)
        }
    }

    /**
     * Upload-only variant: converts the image like print(String) but skips the feature check, mode
     * switch and checksum. It sends the YUV file plus a fixed kk field through upload2 and reports
     * 0 when nothing threw, or 1 when conversion or upload fails.
     */
    suspend fun print2(file: String, context: Context, block: (Int) -> Unit) {
        val cache = File(context.cacheDir, "print_img_cache.yuv")
        try {
            val imgSize = intArrayOf(0, 0)

            val formatted = withContext(Dispatchers.IO) {
                formatSize(file, cache, imgSize)
            }
            if (!formatted) {
                block(1)
                return
            }

            val body = RequestBody.create(
                MediaType.parse("image/yuv"),
                cache
            )

            val multipartBody = MultipartBody.Builder()
                .addFormDataPart("file", cache.name, body)
                .addFormDataPart("kk", "gg")
                .build()

            WifiCamera.upload2(multipartBody)

            block(0) // 成功了

        } catch (e: Exception) {
            e.printStackTrace()
            block(1)
        }

    }

    /**
     * If setMode fails, the upload and print request are skipped and the result is code 1 with an
     * empty error. A translated message is attached when the reply has a translation id other than
     * -1 and a non-empty message, falling back to the raw message when there is no translator. Any
     * exception gives Result() with code 1.
     */
    suspend fun print(file: String, context: Context, block: (Result) -> Unit) {
        val cache =
            File(context.cacheDir, "print_img_cache.yuv")
        try {
            if (!WifiCamera.featuresEnable.localImagePrint) {
                // 本地不能用
                delay(1000)
                // Code 2 tells the caller local printing is not enabled, after a one-second pause.
                block(Result(2))
                return
            }

            val imgSize = intArrayOf(0, 0)

            // 调整完成
            val formatted = withContext(Dispatchers.IO) {
                // Fills imgSize with the final width and height, which the print request sends
                // later.
                formatSize(file, cache, imgSize)
            }

            if (!formatted) {
                delay(1000)
                block(Result(1))
                return
            }

            val body = RequestBody.create(
                MediaType.parse("image/yuv"),
                cache
            )

            val multipartBody = MultipartBody.Part.createFormData("file", cache.name, body)

            val checkSum = withContext(Dispatchers.IO) {
                // The checksum covers the exact YUV bytes being uploaded, so it must run after
                // formatSize has written the cache file.
                getCheckSum(cache)
            }

            var r = WifiCamera.setMode(CameraMode.STORAGE)
            var error = ""
            var code = 1
            if (r.success) {
                // Fixed pauses of 300 ms and 500 ms separate the mode switch, the upload and the
                // print request.
                delay(300)
                WifiCamera.upload(multipartBody)
                delay(500)
                r = WifiCamera.imagePrint(checkSum, imgSize[0], imgSize[1])

                if (r.errorMsgTrnId != -1) {
                    if (r.errorMsg.isNotEmpty()) {
                        error = WifiCamera.translate?.getTranslateById(
                            r.errorMsgTrnId,
                            r.errorMsg
                        ) ?: r.errorMsg
                    }
                }
                code = if (r.success) 0 else 1
            }
            block(Result(
                code, error
            ))

        } catch (e:Exception) {
            block(Result())
        }

    }

    /**
     * Prints a file the camera already holds by id; unlike print(String), a missing translator
     * leaves error empty instead of using the raw message.
     */
    suspend fun print(fid: String): Result {
        val r = WifiCamera.imagePrint(fid)

        return if (r.success) {
            Result(0)
        } else {
            var error = ""
            if (r.errorMsgTrnId != -1) {
                if (r.errorMsg.isNotEmpty()) {
                    error = WifiCamera.translate?.getTranslateById(r.errorMsgTrnId, r.errorMsg) ?: ""
                }
            }
            Result(1, error)
        }
    }

    /**
     * XORs every byte, so the result lies in 0..255 and an empty file gives 0; bytes 0x12 and 0x34
     * give 0x26. A read error also returns 0, while a failure opening the file propagates to the
     * caller.
     */
    internal fun getCheckSum(file: File): Int {
        val stream = FileInputStream(file)
        var sum = 0

        try {
            var b = stream.read()
            while (b >= 0) {
                sum = sum xor b
                b = stream.read()
            }
            return sum
        } catch (e: Exception) {

        } finally {
            try {
                stream.close()
            } catch (e: Exception) {

            }
        }

        return 0
    }

    /**
     * Returns true only if YUV bytes were written. An undecodable file becomes null through
     * scaleBitmap and getYUVByBitmap, so false is returned; out-of-memory errors are caught too,
     * and the final bitmap is recycled in finally.
     */
    fun formatSize(
        file: String,
        out: File,
        outSize: IntArray
    ): Boolean {
        var bm: Bitmap? = null
        var result = false

        try {
            // 这里就不要改了
            bm = BitmapFactory.decodeFile(file)
                .run {
                    scaleBitmap(this, 512, 384)
                }

            val yuv = getYUVByBitmap(bm, outSize)
            if (yuv != null) {
                out.writeBytes(yuv)
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } finally {
            bm?.recycle()
        }

        return result
    }

    /**
     * Rotates portrait bitmaps by -90 degrees, scales to newHeight, then crops to at most
     * MAX_WIDTH and an even width. Both scale factors reduce to newHeight / height. Examples:
     * 2000x1000 scales to 768x384 and is cropped to 688x384; 1026x768 becomes 513x384 and is
     * cropped to 512x384. The passed bitmap is recycled once replaced, so callers must not reuse
     * it.
     */
    fun scaleBitmap(origin: Bitmap?, newWidth: Int, newHeight: Int): Bitmap? {
        if (origin == null) {
            return null
        }
        var bitmap: Bitmap = origin

        var height = bitmap.height
        var width = bitmap.width

        var matrix = Matrix()
        if (height > width) {
            matrix.postRotate(-90f)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
            if (!origin.isRecycled) {
                origin.recycle()
            }
            height = bitmap.height
            width = bitmap.width
        }
        // scale by height only, keeping the aspect ratio
        matrix = Matrix()
        matrix.postScale(
            (1.0f * newHeight.toFloat() / height.toFloat()
                    * width.toFloat()) / width.toFloat(),
            newHeight.toFloat() / height.toFloat()
        )
        val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
        // createBitmap may return the source itself when no scaling is needed
        if (newBitmap !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }

        // crop to MAX_WIDTH, or to an even width
        val destW = if (newBitmap.width > MAX_WIDTH)
            MAX_WIDTH else
            if (newBitmap.width % 2 != 0)
                // -1 means no crop; an even width lets each pair of columns share one chroma pair
                // in rgb2YCbCr420.
                newBitmap.width - 1 else -1

        if (destW != -1) {
            // The crop starts at x = 0, so the right side of wide images is dropped.
            val wModuleBitmap = Bitmap.createBitmap(newBitmap, 0, 0, destW, newBitmap.height)
            if (!newBitmap.isRecycled) {
                newBitmap.recycle()
            }
            return wModuleBitmap
        }

        return newBitmap
    }

    /**
     * 通过Bitmap获取YUV数据
     */
    private fun getYUVByBitmap(
        bitmap: Bitmap?,
        outSize: IntArray
    ): ByteArray? {
        // A null bitmap returns null so formatSize reports failure; otherwise the size is recorded
        // only when outSize has exactly two slots, and pixels are read row by row with stride
        // equal to width.
        if (bitmap == null) {
            return null
        }
        val width = bitmap.width
        val height = bitmap.height
        val size = width * height

        if (outSize.size == 2) {
            outSize[0] = width
            outSize[1] = height
        }

        val pixels = IntArray(size)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return rgb2YCbCr420(pixels, width, height)
    }

    /**
     * Builds a 4:2:0 semi-planar buffer: a full Y plane, then one interleaved U,V pair per 2x2
     * block, U first (NV12 ordering), using BT.601 limited-range integer formulas. White
     * (255,255,255) gives Y 235, U 128, V 128; black gives Y 16, U 128, V 128. All pixels of a
     * block write the same chroma slot, so the bottom-right pixel's U and V remain.
     */
    private fun rgb2YCbCr420(pixels: IntArray, width: Int, height: Int): ByteArray {
        var outYUV: ByteArray
        val len = width * height
        //yuv格式数组大小，y亮度占len长度，u,v各占len/4长度。
        outYUV = ByteArray(len * 3 / 2)
        var y: Int
        var u: Int
        var v: Int
        var rgb: Int
        var uIndex: Int
        var k:Int
        var m:Int
        for (j in 0 until height) {
            m = width * j
            for (i in 0 until width) {
                k = m + i
                rgb = pixels[k]

                // Android's pixels are ARGB: red in bits 16-23, blue in the low byte.
                val R = rgb and 0x00FF0000 shr 16
                // Infix calls bind left to right, so the mask applies before the shift.
                val G = rgb and 0x0000FF00 shr 8
                val B = rgb and 0x000000FF
                //计算YUV
                y = ((66 * R + 129 * G + 25 * B + 128) shr 8) + 16
                u = ((-38 * R - 74 * G + 112 * B + 128) shr 8) + 128
                v = ((112 * R - 94 * G - 18 * B + 128) shr 8) + 128

                //修正
                y = if (y < 16) 16 else if (y > 255) 255 else y
                u = if (u < 0) 0 else if (u > 255) 255 else u
                v = if (v < 0) 0 else if (v > 255) 255 else v

                //赋值YUV数据
                outYUV[k] = y.toByte()
                // Halving the row and rounding the column down to even picks the block's slot;
                // with width 512, column 3 of row 5 maps to len + 2*512 + 2.
                uIndex = len + (j shr 1) * width +
                        (i and 1.inv())
                outYUV[uIndex] = u.toByte()
                outYUV[uIndex + 1] = v.toByte()
            }
        }
        return outYUV
    }

}
