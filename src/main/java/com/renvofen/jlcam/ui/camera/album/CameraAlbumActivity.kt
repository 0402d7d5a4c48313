/*
 * Hosts the camera album screen and turns the shared view model's events into toolbar and dialog
 * state. Toolbar menu clicks call the view model with the id of the current tab. The view model
 * answers through actionEvent, which switches the select menu items. downloadEvent drives one
 * reusable progress dialog through Start, Download, Progress and Complete, and back presses are
 * routed so the select view can close before the activity does.
 */
package com.renvofen.jlcam.ui.camera.album

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.Action
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.DownloadEvent
import kotlin.math.roundToInt

/**
 * The camera's photos and videos in two tabs. The previews open in fragmentHostView over the tabs,
 * on the back stack of this activity's fragment manager.
 */
class CameraAlbumActivity : BaseAppCompatActivity() {

    /**
     * Shared with the album pages and the preview, which look it up on this activity.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(this).get(AlbumViewModel::class.java)
    }

    private val pagerAdapter: AlbumViewPagerAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // getPageId turns a tab position into the page id that onDownloadAction and onDeleteAction
        // take.
        AlbumViewPagerAdapter(this, supportFragmentManager)
    }

    private val toolbar by lazy(LazyThreadSafetyMode.NONE) { findViewById<Toolbar>(R.id.albumToolbar) }
    private val viewPager by lazy(LazyThreadSafetyMode.NONE) { findViewById<ViewPager>(R.id.albumViewPager) }

    private val downloadView by lazy(LazyThreadSafetyMode.NONE) {
        // Inflated once with no parent, so each batch reuses the same views, and onDownloadEvent
        // can reach them before the dialog is first shown.
        LayoutInflater.from(this).inflate(R.layout.dialog_downloader, null)
    }

    /**
     * Cancel stops the downloads left; the view model still reports Complete for the batch.
     */
    private val downloadDialog: AlertDialog by lazy(LazyThreadSafetyMode.NONE) {
        // Back and outside taps don't close it, so only the cancel button or a Complete event
        // dismisses it.
        AlertDialog.Builder(this).setView(downloadView)
            .setTitle(R.string.downloading)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> viewModel.cancelDownload() }
            .create()
    }

    /**
     * Files in the running batch; the view model gives the count of files left.
     */
    private var downloadCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_album)

        viewPager.adapter = pagerAdapter
        // setupWithViewPager takes the tab titles from the adapter, so the adapter must be set
        // first.
        findViewById<TabLayout>(R.id.albumTabLayout).setupWithViewPager(viewPager)

        toolbar.inflateMenu(R.menu.menu_camera_album)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_camera_select -> viewModel.onCheckEvent(true)
                R.id.menu_camera_select_all -> viewModel.onSelectAll()
                R.id.menu_camera_download -> viewModel.onDownloadAction(currentPageId())
                R.id.menu_camera_delete -> viewModel.onDeleteAction(currentPageId())
            }
            // Every menu click counts as handled, including ids not matched above.
            true
        }
        // The toolbar starts with only the select item visible, before any actionEvent arrives.
        showSelectMenu(false)

        viewModel.actionEvent.observe(this, Observer {
            // Only SelectView actions matter to the toolbar; other actions are ignored here.
            if (it is Action.SelectView) showSelectMenu(it.open)
        })
        viewModel.downloadEvent.observe(this, Observer {
            onDownloadEvent(it)
        })
    }

    /**
     * A preview on the back stack closes first, then an open select view, then the screen.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0 && viewModel.selectViewIsOpen) {
            viewModel.onCloseSelectViewAction()
        } else {
            super.onBackPressed()
        }
    }

    private fun currentPageId() = pagerAdapter.getPageId(viewPager.currentItem)

    private fun showSelectMenu(open: Boolean) {
        toolbar.menu.findItem(R.id.menu_camera_select)?.isVisible = !open
        toolbar.menu.findItem(R.id.menu_camera_select_all)?.isVisible = open
        toolbar.menu.findItem(R.id.menu_camera_download)?.isVisible = open
        toolbar.menu.findItem(R.id.menu_camera_delete)?.isVisible = open
    }

    private fun onDownloadEvent(event: DownloadEvent) {
        val progressBar = downloadView.findViewById<ProgressBar>(R.id.progressBar)
        val positionTextView = downloadView.findViewById<TextView>(R.id.positionTextView)
        val countTextView = downloadView.findViewById<TextView>(R.id.countTextView)
        when (event) {
            is DownloadEvent.Start -> {
                // Reset so that the next Download event records the size of the new batch.
                downloadCount = 0
                progressBar.progress = 0
                positionTextView.text = "-"
                countTextView.text = "-"
                downloadDialog.show()
            }
            is DownloadEvent.Download -> {
                // taskCount is the number of files still left, so the first Download event of a
                // batch gives the total. Example: with 5 files the first event shows 5 - 5 + 1 =
                // 1/5, and the last, with taskCount 1, shows 5/5.
                if (downloadCount == 0) downloadCount = event.taskCount
                countTextView.text = String.format("%s/%s", downloadCount - event.taskCount + 1, downloadCount)
            }
            is DownloadEvent.Progress -> {
                // progress is a fractional percentage; 42.6 rounds to 43 for both the bar and the
                // text.
                progressBar.progress = event.progress.roundToInt()
                positionTextView.text = String.format("%d%%", event.progress.roundToInt())
            }
            is DownloadEvent.Complete -> {
                logD("CameraAlbumActivity download: ${event.success.size} saved, ${event.fail.size} failed")
                // isShowing guards against a Complete event that arrives when the dialog is not
                // showing.
                if (downloadDialog.isShowing) downloadDialog.dismiss()
            }
        }
    }
}
