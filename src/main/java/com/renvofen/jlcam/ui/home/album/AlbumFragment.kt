/*
 * Shows the album for one media type and handles selecting, sharing and deleting its items.
 * new(type) puts the type into the arguments bundle, and onViewInit reads it back to load that
 * type's media from AlbumViewModel into AlbumListAdapter. The view model is scoped to the
 * activity, so its check, share, delete and select-all events may reach several album pages at
 * once. For that reason each handler returns early unless its fragment is visible to the user.
 * Share and delete both read the adapter's selected items and then end check mode through the view
 * model, and deletions reported by MediaStorage are removed from the adapter by path.
 */
package com.renvofen.jlcam.ui.home.album

import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.media.MediaType
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.SpaceLineItemDecoration
import com.renvofen.jlcam.ui.ViewPagerFragment
import com.renvofen.jlcam.ui.camera.album.PreviewActivity

class AlbumFragment : ViewPagerFragment() {

    companion object {
        private const val EX_TYPE = "type"
        /**
         * Use this instead of the constructor, because the media type travels in the arguments
         * bundle. A fragment built without arguments makes onViewInit throw.
         */
        fun new(type: Int) = AlbumFragment().apply {
            arguments = bundleOf(EX_TYPE to type)
        }
    }

    private lateinit var adapter: AlbumListAdapter
    private lateinit var viewModel: AlbumViewModel
    /**
     * Stays MediaType.Image until onViewInit replaces it from the arguments. onShare uses it to
     * pick the MIME type.
     */
    private var type: Int = MediaType.Image

    override fun layout() = R.layout.frg_album

    override fun onViewInit() {
        super.onViewInit()
        // A long press asks the view model to enter check mode; a plain click opens a
        // video or image preview.
        adapter = AlbumListAdapter { longClick, item ->
            if (longClick) {
                viewModel.onCheckEvent(true)
            } else {
                if (item.isVideo) {//视频预览
                    AviPlayerActivity.open(requireContext(), item.filePath)
                } else {
                    // Images open with the adapter's full list, together with the tapped item's
                    // itemPosition.
                    PreviewActivity.start(requireContext(), adapter.data, item.itemPosition)
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).also {
            it.adapter = adapter
        }
        // Converts 5 dp to pixels for the spacing and truncates with toInt, so a display density
        // of 3.0 gives 15 px.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            SpaceLineItemDecoration(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5f, requireContext().resources.displayMetrics
                ).toInt()
            )
        )

        // Scoped to the activity rather than the fragment, so every page under that activity
        // shares one AlbumViewModel and one check mode.
        viewModel = ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
        // Bundle.getInt returns 0 when the key is absent, so only a missing bundle reaches the
        // throw, not a missing key.
        arguments?.also {
            type = it.getInt(EX_TYPE)
        } ?: throw IllegalArgumentException("缺少参数 ->> 媒体类型")

        // Observed with the fragment as lifecycle owner, and each new list is handed to
        // submitList.
        viewModel.getMedia(requireContext(), type)
            .observe(this, Observer { list ->
                adapter.submitList(list)
            })

        viewModel.addObserver(this, object : AlbumViewModel.ActionEvent {
            override fun onActionEvent(event: AlbumViewModel.Event) {
                // Pages that are not shown ignore events from the shared view model, so one share
                // or delete press acts only on the visible page's selection.
                if (!isVisibleToUser) return
                when (event) {
                    is AlbumViewModel.Event.Check -> {
                        adapter.setSelectView(event.isCheck)
                    }
                    is AlbumViewModel.Event.Share -> {
                        onShare()
                    }
                    is AlbumViewModel.Event.Delete -> {
                        onDelete()
                    }
                    is AlbumViewModel.Event.SelectAll -> {
                        adapter.selectAll(event.select)
                    }
                    else -> {}
                }
            }
        })

        MediaStorage.addObserver(this, object : MediaStorage.MediaDataChangeEvent {
            override fun onMediaFileDelete(paths: Array<String>) {
                adapter.removeItem(paths)
            }

            override fun onMediaFileAdd(path: String) {
                TODO("not implemented")
            }
        })
    }


    /**
     * Asks before deleting. An empty selection only shows a long toast. Otherwise the paths are
     * copied into an array first, and when more than one item is selected the dialog uses the
     * plural string with the count, so 3 items pass "3" to delete_files_tips. Pressing OK deletes
     * through MediaStorage and leaves check mode, while Cancel changes nothing.
     */
    private fun onDelete() {
        val selectItems = adapter.selectItems
        if (selectItems.isEmpty()) {
            Toast.makeText(requireContext(), "选中项目为空！", Toast.LENGTH_LONG).show()
            return
        }
        val paths = Array(selectItems.size) { selectItems[it].filePath }

        AlertDialog.Builder(requireContext())
            .setMessage(requireContext().run {
                if (selectItems.size > 1) {
                    getString(R.string.delete_files_tips, selectItems.size.toString())
                } else {
                    getString(R.string.delete_file_tips)
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                MediaStorage.deleteMediaFile(requireContext(), paths)
                viewModel.onCheckEvent(false)
            }.show()
    }

    private fun onShare() {
        val selectItems = adapter.selectItems
        if (selectItems.isEmpty()) {
            Toast.makeText(requireContext(), "选中项目为空！", Toast.LENGTH_LONG).show()
            return
        }

        val intentBuilder = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(
                if (type == MediaType.Video)
                    "video/*" else "image/*"
            )

        selectItems.forEach {
            intentBuilder.addStream(
                MediaStorage.getUri(
                    requireContext(), it.filePath
                )
            )
        }
        startActivity(intentBuilder.intent)
        viewModel.onCheckEvent(false)
    }

}
