/*
 * Backs a camera album screen by fetching media lists from the Wi-Fi camera on the coroutine
 * scope, marking which items already exist in local media storage, and publishing the results and
 * UI actions through LiveData. Selection mode is tracked by flags and a running count that item
 * clicks update, while download, delete, select-all and print requests become Action values for
 * the UI to act on. Downloads go through a lazily built FileDownload whose callbacks turn progress
 * into DownloadEvent values and pass saved paths to MediaStorage.scan. onCleared releases that
 * downloader.
 */
package com.renvofen.jlcam.ui.camera.album

import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.ImagePrint
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.coroutine.CoroutineScopeViewMode
import com.renvofen.jlcam.ui.home.album.MediaStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.MLog

class AlbumViewModel : CoroutineScopeViewMode() {

    /**
     * Each action carries the page it came from; SelectView and SelectAll use a pageId of -1.
     */
    sealed class Action(val pageId: Int) {
        class Download(pageId: Int) : Action(pageId)
        class Delete(
            pageId: Int,
            val showConfirmDialog: Boolean,
            val block: ((Boolean) -> Unit)? = null,
            val url: String = ""
        ) : Action(pageId)

        class SelectView(val open: Boolean) : Action(-1)
        data class SelectAll(val select: Boolean) : Action(-1)
    }

    /**
     * Toggled by onSelectAll and set back to false by onCloseSelectViewAction.
     */
    private var selectAll = false
    /**
     * Reset to 0 on a long click, then moved by one on each short click.
     */
    private var selectCount = 0

    var selectViewIsOpen = false
    /**
     * A value of -1 means no task is current, so the next progress callback emits a Download
     * event; it is reset when a batch starts and after each task completes.
     */
    var downloadIndex = -1

    private val fileDownload: FileDownload by lazy(LazyThreadSafetyMode.NONE) {
        FileDownload(object : FileDownload.Event {
            override fun onTaskProgress(
                url: String,
                progress: Float,
                taskIndex: Int,
                taskCount: Int
            ) {
                // Emits Download only when the task index changes. For example, progress for task
                // 0 twice and then for task 1 yields Download(0), Progress, Progress, Download(1),
                // Progress.
                if (downloadIndex != taskIndex) {
                    downloadEvent.value = DownloadEvent.Download(taskIndex, taskCount)
                    downloadIndex = taskIndex
                }

                downloadEvent.value = DownloadEvent.Progress(progress, taskIndex, taskCount)
            }

            override fun onTaskComplete(url: String, save: File) {
                downloadIndex = -1
            }

            override fun onAllTaskComplete(
                success: ArrayList<FileDownload.Task>,
                fail: ArrayList<FileDownload.Task>
            ) {
                // Only successful tasks are scanned, using the absolute paths of their saved
                // files.
                MediaStorage.scan(Array(success.size) { success[it].save.absolutePath })
                downloadEvent.value = DownloadEvent.Complete(success, fail)
            }
        })
    }

    val actionEvent = MutableLiveData<Action>()
    val selectViewOpenEvent = MutableLiveData<Boolean>()
    val selectCountEvent = MutableLiveData<Int>()
    val downloadEvent = MutableLiveData<DownloadEvent>()

    val itemClickEvent: AlbumItemView.ClickEvent<AlbumItem> =
        object : AlbumItemView.ClickEvent<AlbumItem> {
            override fun onClick(longClick: Boolean, item: AlbumItem?) {
                // A long click opens selection mode and restarts the count at 0; the clicked item
                // is not counted here.
                if (longClick) {
                    selectCount = 0
                    selectViewOpenEvent.value = true
                    selectViewIsOpen = true
                    actionEvent.value = Action.SelectView(true)
                }

                // The count follows item.select as it stands when the callback runs: true adds one
                // and false subtracts one.
                if (!longClick && item != null) {
                    if (item.select)
                        selectCount++
                    else
                        selectCount--
                    selectCountEvent.value = selectCount
                }

            }
        }

    var fileList = MutableLiveData<ResultX<List<AlbumItem>>>()

    private var first = true
    var albumDataSourceReady = MutableLiveData<Boolean>()

    /**
     * A single deleted item waits 500 ms before selection mode closes. The callback runs from
     * invokeOnCompletion, so it fires whether the coroutine finished, failed or was cancelled.
     */
    fun delete(items: List<AlbumItem>, callback: () -> Unit) {
        scope.launch {
            WifiCamera.deleteMedia(items)
            if (items.size == 1)
                delay(500)
            onCloseSelectViewAction()
        }.invokeOnCompletion {
            callback()
        }
    }

    fun downloadCancelCurrent() {
        fileDownload.cancel()
    }

    fun cancelDownload() {
        fileDownload.cancel()
    }

    /**
     * Selection mode closes before filtering, so it closes even when nothing is left to download.
     */
    fun download(items: List<AlbumItem>) {
        downloadIndex = -1
        onCloseSelectViewAction()
        val list = items.filter {
            !it.downloaded
        }
        // When every item is already downloaded, no Start event is sent and no task is queued.
        if (list.isEmpty()) return
        downloadEvent.value = DownloadEvent.Start
        // Each task pairs the remote fileUrl with a new media file named from the item, and keeps
        // the item itself.
        val tasks = list.map {
            FileDownload.Task(
                it.fileUrl,
                MediaStorage.createMediaFile(it.getFileName()),
                it
            )
        }
        fileDownload.addTask(tasks)
    }


    fun filterFileList(list: List<AlbumItem>, id: Int): List<AlbumItem> {
        return list.filter {
            it.type == id
        }
    }

    /**
     * The first flag makes the cache clearing and the ready signal happen once per ViewModel.
     * Glide requires clearMemory on the main thread and clearDiskCache on a background thread,
     * hence the IO switch.
     */
    private suspend fun clearImageCache() {
        if (first) {
            first = false
            GlideApp.get(AppContext.get()).clearMemory()
            withContext(Dispatchers.IO) {
                GlideApp.get(AppContext.get()).clearDiskCache()
            }
            albumDataSourceReady.value = true
        }
    }

    fun initAlbumDataSource() {
        scope.launch {
            clearImageCache()
        }
    }

    /**
     * Results are sorted newest first by modifiyTime, given thumbnail and download URLs built from
     * fid, and marked with local download state. On any failure or cancellation the block receives
     * an empty list instead.
     */
    fun getMediaFiles(
        videoType: Boolean,
        page: Int,
        block: (list: List<AlbumItem>) -> Unit
    ) {
        scope.launch {
            val list = WifiCamera.getMediaFiles(
                if (videoType) CameraApi.MEDIA_TYPE_VIDEO else CameraApi.MEDIA_TYPE_PHOTO, page
            )
            val data = withContext(Dispatchers.IO) {
                list.sortedByDescending {
                    it.modifiyTime
                }.onEach {
                    it.coverUrl  = CameraApi.getThumbUrl(it.fid)
                    it.fileUrl = CameraApi.getDownloadUrl(it.fid)
                    it.downloaded = MediaStorage.exists(it.getFileName())
                    if (it.downloaded)
                        it.filePath = MediaStorage.getMediaFile(it.getFileName())
                }
            }
            MLog.d("size:${data.size}")
            block(data)
        }.invokeOnCompletion {
            if (it != null) {
                block(emptyList<AlbumItem>())
            }
        }
    }


    fun requestFileList() {
        scope.launch {
            // If the list is null, the !! on the next line throws, and invokeOnCompletion then
            // reports Fail with that exception.
            val list = WifiCamera.getMediaList(300)
            MLog.d("============requestFileList:${list!!.size}")
            // An empty list is reported as Fail without a cause.
            if (list.isEmpty()){
                fileList.value = ResultX.Fail()
                return@launch
            }
            // Storage lookups run on IO; the same list instance is returned with its downloaded
            // and filePath fields updated in place.
            val items = withContext(Dispatchers.IO) {
                list.forEach {
                    it.downloaded = MediaStorage.exists(it.getFileName())
                    if (it.downloaded)
                        it.filePath = MediaStorage.getMediaFile(it.getFileName())
                }
                list
            }
            if (items != null)
                fileList.value = ResultX.Success(items)
            else fileList.value = ResultX.Fail()
        }.invokeOnCompletion {
            if (it != null) {
                fileList.value = ResultX.Fail(it)
            }
        }
    }

    fun onCloseSelectViewAction() {
        selectViewOpenEvent.value = false
        selectViewIsOpen = false
        selectAll = false
        actionEvent.value = Action.SelectView(false)
    }

    /**
     * Unlike onCloseSelectViewAction, this sets only the open flag and the action; selectAll and
     * selectViewOpenEvent are left as they are.
     */
    fun onCheckEvent(isCheck: Boolean) {
        selectViewIsOpen = isCheck
        actionEvent.value = Action.SelectView(isCheck)
    }

    fun onDownloadAction(pageId: Int) {
        actionEvent.value = Action.Download(pageId)
    }

    fun onDeleteAction(
        pageId: Int,
        showConfirmDialog: Boolean = true,
        block: ((Boolean) -> Unit)? = null
    ) {
        actionEvent.value = Action.Delete(pageId, showConfirmDialog, block)
    }

    /**
     * Because url has no default and follows a defaulted parameter, callers that want the default
     * confirm dialog must pass url by name.
     */
    fun onDeleteAction(
        pageId: Int,
        showConfirmDialog: Boolean = true,
        url: String,
        block: ((Boolean) -> Unit)? = null
    ) {
        actionEvent.value = Action.Delete(pageId, showConfirmDialog, block, url)
    }

    /**
     * The result is delivered one second after printing returns. If the coroutine fails or is
     * cancelled, the block receives ImagePrint.Result(1).
     */
    fun imagePrint(fid: String, block: (ImagePrint.Result) -> Unit) {
        scope.launch {
            val result = ImagePrint.print(fid)
            delay(1000)
            block(result)
        }.invokeOnCompletion {
            if (it != null) {
                block(ImagePrint.Result(1))
            }
        }
    }

    /**
     * After selection mode closes, the first call emits SelectAll(true) and the next emits
     * SelectAll(false).
     */
    fun onSelectAll() {
        selectAll = !selectAll
        actionEvent.value = Action.SelectAll(selectAll)
    }

    override fun onCleared() {
        super.onCleared()
        fileDownload.release()
    }

    /**
     * A batch produces Start, then for each task one Download followed by Progress updates, and
     * finally Complete with the successful and failed tasks.
     */
    sealed class DownloadEvent {
        object Start : DownloadEvent()
        class Download(val taskIndex: Int, val taskCount: Int) : DownloadEvent()
        data class Progress(
            val progress: Float,
            val taskIndex: Int,
            val taskCount: Int
        ) : DownloadEvent()

        data class Complete(
            val success: ArrayList<FileDownload.Task>,
            val fail: ArrayList<FileDownload.Task>
        ) : DownloadEvent()
    }
}
