package com.renvofen.jlcam.camera.download

import androidx.collection.ArrayMap
import com.renvofen.jlcam.camera.AlbumItem
import java.io.File
import java.util.concurrent.Executors

/**
 * Description: 执行文件下载，封装下载线程
 */
class FileDownload(private val event: Event) {
    data class Task(
        val url: String,
        val save: File,
        val item: AlbumItem
    )

    interface Event {
        fun onAllTaskComplete(success: ArrayList<Task>, fail: ArrayList<Task>)
        fun onTaskProgress(url: String, progress: Float, taskIndex: Int, taskCount: Int)
        fun onTaskComplete(url: String, save: File)
    }

    private var taskCount = 0   // 总任务数
    private var taskIndex = 0   // 当前执行任务
    /**
     * Completions still to come from replaced batches; they come before any of the current batch's,
     * as the single thread runs the requests in submission order.
     */
    private var staleCount = 0
    private val _event = object: FileDownloadRequest.Event{
        override fun onDownloadProgress(url: String, progress: Float, readSize: Long, size: Long) {
            event.onTaskProgress(url, progress, taskIndex, taskCount)
        }

        override fun onDownloadComplete(url: String, save: File, error: Exception?) {
            // A completion from a replaced batch is dropped, even for a url the current batch has.
            if (staleCount > 0) {
                staleCount -= 1
                return
            }
            taskCount -= 1
            taskIndex += 1
            val task = requestMap.remove(url)
            event.onTaskComplete(url, save)
            if (task != null){
                if (error == null){
                    task.task.item.filePath = save.absolutePath
                    task.task.item.downloaded = true
                    successTaskList.add(task.task)
                }else{
                    failTaskList.add(task.task)
                }
                // Fires once the last queued request reports; taskCount was set from the batch's
                // urls and counts down here.
                if (taskCount <= 0){
                    event.onAllTaskComplete(successTaskList, failTaskList)
                }
            }
        }

    }
    /**
     * Single thread: tasks download one after another in submission order.
     */
    private val threadPoolLazy = lazy(LazyThreadSafetyMode.NONE) { Executors.newSingleThreadExecutor() }
    private val threadPool by threadPoolLazy

    private val requestMap = ArrayMap<String, FileDownloadRequest>()

    private val successTaskList = ArrayList<Task>()
    private val failTaskList = ArrayList<Task>()

    private fun addTask(task: Task){
        val request = FileDownloadRequest(task, _event)
        // Keyed by url; a batch queues each url once.
        requestMap[task.url] = request
        threadPool.submit(request)
    }

    fun addTask(task: List<Task>){
        // Starting a batch discards the previous batch's results and flags its pending requests to
        // stop; those still post completion later, and are counted to be dropped.
        successTaskList.clear()
        failTaskList.clear()
        cancel()
        staleCount += taskCount
        requestMap.clear()
        taskIndex = 0
        task.distinctBy { it.url }.forEach {
            addTask(it)
        }
        taskCount = requestMap.size
    }

    fun cancelCurrent(){

    }

    fun release(){
        // With no request ever added the executor is left alone, since shutting it down would
        // first create it.
        if (!threadPoolLazy.isInitialized()) return
        cancel()
        threadPool.shutdownNow()
    }

    /**
     * Only sets the flag; a running request stops at its next read and a queued one stops before
     * connecting.
     */
    fun cancel(){
        requestMap.values.forEach {
            it.cancel = true
        }

    }

    private fun checkAndCreateParentDir(path: String): File{
        val fs = File(path)
        if (!fs.exists())
        {
            val fd = fs.parentFile!!
            if (!fd.exists())
            {
                fd.mkdirs()
            }
        }
        return fs
    }
}
