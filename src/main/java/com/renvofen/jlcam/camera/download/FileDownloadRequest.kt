/*
 * Downloads one task's url over HttpURLConnection on whatever thread runs it, writing into a
 * ".temp" sibling that is renamed to the save file only when its length checks out. Progress and
 * the result go through MainEvent, which posts them to the main looper, so Event callbacks run on
 * the main thread. Each path through download ends by posting one completion, including a cancel
 * seen before connecting.
 */
package com.renvofen.jlcam.camera.download

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.math.BigDecimal.ROUND_HALF_UP
import java.net.HttpURLConnection
import java.net.URL

/**
 * One instance is made per task, and the task's url and save file are fixed at construction in
 * mainEvent.
 */
class FileDownloadRequest(val task: FileDownload.Task, event: Event) : Runnable{
    interface Event{
        /**
         * 任务进度，范围0-100
         */
        fun onDownloadProgress(url: String, progress: Float, readSize: Long, size: Long)

        /**
         * 任务完成，返回文件的url、下载的文件、下载失败信息
         */
        fun onDownloadComplete(url: String, save: File, error: Exception?)
    }

    /**
     * Set from another thread while run reads it. It is checked before connecting, on each loop
     * pass and once after the loop.
     */
    @Volatile
    var cancel = false

    private val mainEvent = MainEvent(task.url, task.save, event)

    private val BUFFERSIZE = 1024 * 1024 * 3

    override fun run() {
        download()
    }

    private fun log(msg: String){
        Log.d(javaClass.simpleName, "============>>>$msg")
    }

    private fun download(){
        // A request cancelled while still queued never connects, but it still reports completion.
        if (cancel){
            mainEvent.postComplete(IllegalStateException("by cancel"))
            return
        }
        val conn: HttpURLConnection
        try
        {
            conn = (URL(task.url).openConnection() as HttpURLConnection)
            conn.addRequestProperty("Connection", "close")

            // Reading the response code connects, so an unreachable camera fails here.
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
            {
                log("文件下载失败：responseCode=${conn.responseCode}")
                mainEvent.postComplete(IllegalStateException("responseCode = ${conn.responseCode}"))
                return
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            log("文件下载失败：$e")
            mainEvent.postComplete(e)
            return
        }
        // 获取文件的长度
        val contentLength =  conn.contentLength.toLong().let {
            // The Int getter gives -1 when the length is unknown or too large for an Int, so the
            // header is parsed as a Long. A result of 0 marks the length as unknown for the later
            // checks.
            if (it == -1L) {
                conn.getHeaderField("Content-Length")?.toLongOrNull() ?: 0L
            } else {
                it
            }
        }
        log("文件长度：$contentLength")

        //创建一个文件
        val file = File(task.save.absolutePath+".temp")

        var inputStream: InputStream? = null
        var fos: BufferedOutputStream? = null
        var error: Exception? = null

        try {
            inputStream = conn.inputStream

            fos = BufferedOutputStream(FileOutputStream(file))


            var buffer = ByteArray(BUFFERSIZE)

            var len = inputStream.read(buffer)

            var upNumber = 0L

            // -1 differs from every computed percent, so the first chunk always posts progress.
            var progress = -1F

            // The loop stops at end of stream (-1), or when cancel is set between reads.
            while (len > 0 && !cancel)
            {
                upNumber += len
                // Percent to two decimals, e.g. 1.5 MB of 3 MB gives 50.0; 0 while the length is
                // unknown (0).
                val mProgress = if (contentLength <= 0) 0F else BigDecimal((upNumber *1.0f/ contentLength * 100.0f).toDouble()).setScale(2, ROUND_HALF_UP).toFloat()
                Log.d("123->", "progress=$mProgress   rSize=$upNumber  contentLength=$contentLength")
                // Progress is posted only when the rounded percent changes. With an unknown
                // length, only the first chunk posts, with 0.
                if (mProgress != progress){
                    progress = mProgress
                    mainEvent.postProgress(mProgress, upNumber, contentLength)
                }
                fos.write(buffer,0, len)
                len = inputStream.read(buffer)
            }
            // A cancel seen after the loop takes the error path, so with an unknown length the
            // partial file is deleted.
            if (cancel){
                throw IllegalStateException("by cancel")//抛出异常取消task
            }

        } catch (e: Exception) {
            e.printStackTrace()
            log("文件下载失败：$e")
            error = e
        }finally {
            // The output stream is closed first so its buffer is flushed before file.length() is
            // compared.
            fos?.let {
                saveClose(it)
            }
            inputStream?.let {
                saveClose(it)
            }
            // The temp file is kept only if its size equals the reported length, or, when the
            // length was unknown (0), if the download ended without error. A cancelled or failed
            // download that happens to match in size is still renamed.
            if (if (contentLength > 0) file.length() != contentLength else error != null){
                if (error == null) error = IllegalStateException("length ${file.length()} != $contentLength")
                file.delete()
                log("文件下载失败：长度不一致>>> 本地：" + file.length() + " , 远程：" + contentLength)
            }else{
                log("文件下载成功：" + task.url + " >>> " + task.save.absolutePath)
                file.renameTo(task.save)
            }
            // Reports the caught error, or the length check's when the file was deleted.
            mainEvent.postComplete(error)
        }

    }

    /**
     * Close failures are swallowed so that one failing stream does not skip the other close or the
     * completion post.
     */
    private fun saveClose(closeable: Closeable){
        try {
            closeable.close()
        }catch (e: Exception){

        }
    }

    class MainEvent(private val url: String, private val save: File, private val event: Event){
        @Volatile
        private var progress = 0f
        @Volatile
        private var readSize = 0L
        @Volatile
        private var size = 0L
        private val handler = Handler(Looper.getMainLooper())

        /**
         * One shared runnable reads the volatile fields when it runs, so several queued posts may
         * all report the latest values.
         */
        private val runnable = Runnable {
            event.onDownloadProgress(url, progress, readSize, size)
        }

        fun postProgress(progress: Float, readSize: Long, size: Long){
            this.progress = progress
            this.readSize = readSize
            this.size = size
            handler.post(runnable)
        }

        fun postComplete(error: Exception?){
            // Each completion posts its own lambda that captures error, so it is not overwritten
            // the way progress is.
            handler.post {
                event.onDownloadComplete(url, save, error)
            }
        }
    }

}
