/*
 * Runs a batch of FileDownload tasks behind a progress dialog and reports start and completion
 * through downloadEvent. addTask posts Start, hands the tasks over, resets the counters and shows
 * the dialog. FileDownload's callbacks then update the bar and the "index/count" text, and on
 * completion post Complete with the success and fail lists and dismiss the dialog. Every
 * dismissal, whether from the cancel button or from completion, goes through onDismiss and cancels
 * the download. downloadEvent is set with value, so LiveData requires these calls on the main
 * thread.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.download.FileDownload
import java.io.File

class Downloader(private val context: Context) : DialogInterface.OnDismissListener {
    private var rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_downloader, null)

    internal lateinit var progressBar: ProgressBar
    private lateinit var progressTextView: TextView
    internal lateinit var countTextView: TextView

    val downloadEvent = MutableLiveData<AlbumViewModel.DownloadEvent>()

    init {
        progressBar = rootView.findViewById(R.id.progressBar)
        progressTextView = rootView.findViewById(cn.rxt.jlcam.fk.R.id.positionTextView)
        countTextView = rootView.findViewById(R.id.countTextView)
    }

    /**
     * The negative button has no listener of its own, so pressing cancel just dismisses the dialog
     * and lands here.
     */
    override fun onDismiss(dialogInterface: DialogInterface?) {
        fileDownload.cancel()
    }

    /**
     * Created once and shown for each batch, since rootView can sit in only one dialog.
     */
    private val dialog: AlertDialog by lazy(LazyThreadSafetyMode.NONE) {
        AlertDialog.Builder(context).setView(rootView)
            .setTitle(R.string.downloading)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(this)
            .create()
    }

    private val fileDownload by lazy(LazyThreadSafetyMode.NONE) {
        FileDownload(object : FileDownload.Event {
            override fun onTaskProgress(
                url: String,
                progress: Float,
                taskIndex: Int,
                taskCount: Int
            ) {
                // Redraws the count only when the task changes, not on every progress tick. Task 2
                // of 5 shows "2/5".
                if (currentIndex != taskIndex) {
                    countTextView.text = String.format("%s/%s", taskIndex, taskCount)
                    currentIndex = taskIndex
                }
                // Rounds the float progress to the bar's int, so 42.6 becomes 43.
                progressBar.progress = Math.round(progress)
            }

            override fun onAllTaskComplete(
                success: ArrayList<FileDownload.Task>,
                fail: ArrayList<FileDownload.Task>
            ) {
                downloadEvent.value = AlbumViewModel.DownloadEvent.Complete(success, fail)
                dialog.dismiss()
            }

            override fun onTaskComplete(url: String, save: File) {

            }
        })
    }
    /**
     * -1 matches no task index, so the first progress callback of a batch always writes the count.
     */
    internal var currentIndex = -1

    fun addTask(task: MutableList<FileDownload.Task>) {
        downloadEvent.value = AlbumViewModel.DownloadEvent.Start
        fileDownload.addTask(task)
        // Reset after each batch is added, so the new batch redraws its count even if its first
        // index matches the last one shown.
        currentIndex = -1
        progressBar.progress = 0
        progressTextView.text = "-"
        countTextView.text = "-"
        dialog.show()
    }

    fun release() {
        fileDownload.release()
    }
}
