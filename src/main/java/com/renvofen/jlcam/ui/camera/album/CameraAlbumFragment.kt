/*
 * Shows one camera media type, photo or video, as a paged list, and shares an activity-scoped
 * AlbumViewModel with sibling album pages. Select-all and selection-mode commands arrive through
 * the view model's action event, while download and delete run only when the action's pageId
 * matches this page's. The first load starts when the view model reports its album data source
 * ready, and each later page is requested by the adapter's load-more callback. Tapping an item
 * scans its file, then opens a preview screen, a download prompt or the player.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.ProgressDialog
import android.os.Bundle
import android.util.TypedValue
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.SpaceLineItemDecoration
import com.renvofen.jlcam.ui.ViewPagerFragment
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.Action
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel.DownloadEvent
import com.renvofen.jlcam.ui.home.album.MediaStorage
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import unnamed.MLog

class CameraAlbumFragment : ViewPagerFragment() {
    companion object {
        private const val EX_ID = "id"

        /**
         * The id is stored under EX_ID and read back into pageId in onActivityCreated, so pageId
         * stays at the photo default until then.
         */
        fun new(id: Int): CameraAlbumFragment {
            val fragment = CameraAlbumFragment()
            val args = bundleOf(EX_ID to id)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Looked up through requireView on every access, so these work only while the view exists.
     */
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private val loadingView get() = requireView().findViewById<View>(R.id.loadingView)

    /**
     * Zero-based index of the next page to request, advanced only when a page comes back
     * non-empty.
     */
    private var loadPage = 0

    private var pageId = CameraApi.MEDIA_TYPE_PHOTO

    private val loadingDialog: ProgressDialog by lazy(LazyThreadSafetyMode.NONE) {
        ProgressDialog(requireContext()).apply {
            setCancelable(false)
        }
    }

    /**
     * Scoped to the activity so every album page observes the same instance and its events.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    private val adapter: CameraAlbumAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Every tapped item is scanned first. Any item that is not a preview video opens the
        // preview screen with a copy of the current list and its position; a preview video asks to
        // download when not yet downloaded and plays otherwise.
        CameraAlbumAdapter(viewModel.itemClickEvent) {
            MediaStorage.scan(arrayOf(it.filePath))
            if (!it.isPreviewVideo()) {
                CopyCameraMediaPreviewFragment.start(
                    fragmentManager,
                    R.id.fragmentHostView,
                    adapter.data.toMutableList(),
                    it.itemPosition,
                    pageId
                )
            } else if (!it.downloaded) {
                showImagePreviewDialog(it)
            } else {
                AviPlayerActivity.open(requireContext(), it.filePath)
            }
        }
    }

    private fun showImagePreviewDialog(file: AlbumItem) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.do_you_need_sty_phone_album)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                file.select = true
                // The item is marked selected, then passed alone as a one-item list.
                viewModel.download(arrayListOf(file))
            }
            .show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.let {
            pageId = it.getInt(EX_ID)
        }
    }

    override fun layout() = R.layout.frg_camera_album

    private fun onDelete(
        showConfirmDialog: Boolean,
        url: String,
        block: ((Boolean) -> Unit)? = null
    ) {
        // A non-empty url adds that item to the selection, so a single-item delete follows the
        // same path; an empty url deletes only what is already selected.
        if (url.isNotEmpty()) adapter.updateSelectItem(url)
        val files = adapter.getSelectItems()
        // With nothing selected it returns without any dialog, and block is never invoked.
        if (files.isEmpty()) return
        if (!showConfirmDialog) {
            loadingDialog.show()
            // Both branches show the non-cancelable progress dialog, then on completion hide it,
            // drop the selected items from the adapter and report true to block.
            viewModel.delete(files) {
                loadingDialog.cancel()
                adapter.removeSelectItem()
                block?.invoke(true)
            }
        } else {
            AlertDialog.Builder(requireContext())
                .setMessage(requireContext().run {
                    val size = files.size
                    // With three files the plural message receives "3"; a single file gets the
                    // singular text.
                    if (size > 1) getString(R.string.delete_files_tips, size.toString())
                    else getString(R.string.delete_file_tips)
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    loadingDialog.show()
                    viewModel.delete(files) {
                        loadingDialog.cancel()
                        adapter.removeSelectItem()
                        block?.invoke(true)
                    }
                }
                .show()
        }
    }

    override fun onViewInit() {
        super.onViewInit()
        // 2 dp converted to pixels, for example 6 px at a density of 3.0.
        recyclerView.addItemDecoration(
            SpaceLineItemDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2f,
                    requireContext().resources.displayMetrics
                ).toInt()
            )
        )

        // Download and Delete are matched against pageId because every page receives the same
        // shared event.
        viewModel.actionEvent.observe(this, Observer {
            when (it) {
                is Action.SelectAll -> adapter.selectAll(it.select)
                is Action.SelectView -> adapter.setSelectView(it.open)
                is Action.Download -> if (it.pageId == pageId) viewModel.download(adapter.getSelectItems())
                is Action.Delete -> if (it.pageId == pageId) onDelete(
                    it.showConfirmDialog,
                    it.url,
                    it.block
                )
            }
        })

        viewModel.downloadEvent.observe(this, Observer {
            when (it) {
                is DownloadEvent.Complete -> adapter.updateDownloadState()
                else -> {}
            }
        })

        // The ready value is ignored; each emission loads the page at the current loadPage.
        viewModel.albumDataSourceReady.observe(this, Observer { ready ->
            loadPageData()
        })

        viewModel.initAlbumDataSource()
        /* 监听加载更多 */
        adapter.setLoadMoreEvent {
            MLog.d("加载更多：${loadPage}")
            loadPageData()
        }
    }

    private fun onMediaFilesLoad(result: List<AlbumItem>) {
        loadData(result)

        // For example, if pages 0 and 1 return items and page 2 returns none, loadPage stays at 2
        // and loading more ends.
        if (result.isEmpty()) {
            adapter.loadEnd()
        } else loadPage++
    }

    /**
     * Gallery pages are keyed by pageId, a media type: the video page asks the view model for
     * videos, any other page for photos. loadPage is the zero-based page index passed along.
     */
    private fun loadPageData() {
        viewModel.getMediaFiles(pageId == CameraApi.MEDIA_TYPE_VIDEO, loadPage) { result ->
            onMediaFilesLoad(result)
        }
    }

    private fun loadData(data: List<AlbumItem>) {
        // The adapter is attached only once the first data arrives, so the list has no adapter
        // before that.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
        }

        adapter.submitList(data)
        loadingView.isVisible = false
    }
}
