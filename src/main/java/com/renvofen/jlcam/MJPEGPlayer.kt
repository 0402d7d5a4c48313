package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.Paint
import android.view.Surface
import android.view.SurfaceHolder

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/***
 * 用于MJPEG流的播放，在线程池中异步执行播放
 */
class MJPEGPlayer {
    var surface: Surface? = null
    /**
     * A single thread means at most one display loop runs at a time. A new submit waits until the
     * previous loop exits.
     */
    private val threadPool: ExecutorService = Executors.newFixedThreadPool(1)
    var source: String? = null // 视频网络地址
    @Volatile
    private var readyPlay = false // 是否准备播放
    private var displayFuture: Future<*>? = null

    private val callback = object : SurfaceHolder.Callback {
        override fun surfaceDestroyed(holder: SurfaceHolder?) {
            // Stops the loop, then releases the surface under the lock the loop draws under, so
            // never while the loop holds its canvas.
            this@MJPEGPlayer.stop()
            synchronized(this@MJPEGPlayer) {
                surface?.release()
                surface = null
            }
        }

        override fun surfaceCreated(holder: SurfaceHolder?) {
            surface = holder?.surface
            // play() may come before the surface exists. In that case drawing starts here once it
            // is created.
            if (readyPlay) {
                workDisplayThread()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        }
    }


    private fun workDisplayThread() {
        this@MJPEGPlayer.displayFuture = this@MJPEGPlayer.threadPool.submit(Runnable {
            this@MJPEGPlayer.display()
        })
    }

    /***
     * 释放
     */
    fun release() {
        // After shutdownNow this player cannot submit again, so play() after release() fails.
        stop()
        threadPool.shutdownNow()
    }

    /***
     * 设置播放
     */
    fun setDisplay(surfaceHolder: SurfaceHolder) {
        surfaceHolder.addCallback(callback)
    }

    /***
     * 播放
     */
    fun play() {
        // 启动线程
        readyPlay = true
        if (this.surface != null) {
            this.workDisplayThread()
        }
    }

    /***
     * 停止
     */
    fun stop() {
        readyPlay = false
        displayFuture?.cancel(true)
    }

    /***
     * 显示
     */
    private fun display() {
        // 获取Mjpeg视频流
        if (source.isNullOrEmpty()) {
            return
        }

        val mjpegStream: MjpegStream
        try {
            val url = URL(source)
            mjpegStream = MjpegStream(BufferedInputStream((url.openConnection() as HttpURLConnection).inputStream))
        } catch (e: Exception) {
            println("播放失败：$e")
            return
        }

        // The loop runs until stop() clears readyPlay or the surface goes away, and then closes the
        // stream. Each pass reads one frame, then locks the canvas and posts it, even when no frame
        // was decoded.
        try {
            while (this.readyPlay) {
                val bitmap: Bitmap? = mjpegStream.readMjpegFrame()
                synchronized(this) {
                    val surface = this.surface ?: return
                    val canvas = surface.lockCanvas(null)
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, 0.0f, 0.0f, Paint())
                    }
                    surface.unlockCanvasAndPost(canvas)
                }
            }
        } finally {
            mjpegStream.close()
        }
    }
}
