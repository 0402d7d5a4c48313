/*
 * Shows one camera album photo in a zoomable view and lets the user delete it. start() stores the
 * item, page id and save flag in companion fields before committing a replace transaction. Each
 * new instance reads the item from there in onViewInit. Glide loads the file into the PhotoView
 * with disk caching turned off. onAttach turns the status bar black and onDetach restores the
 * colour saved at attach. onDestroy drops the shared item unless the activity is only being
 * recreated.
 */
package com.renvofen.jlcam.ui.camera.album

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlin.LazyThreadSafetyMode
import uk.co.senab.photoview.PhotoView

class CameraMediaPreviewFragment : BaseFragment() {
    override fun layout(): Int {
        return R.layout.frg_camera_media_preview
    }

    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    @SuppressLint("CheckResult")
    private fun load(view: ImageView, url: String?) {

        // With disk caching off, every load decodes the image from its source instead of from a
        // cached copy.
        GlideApp.with(requireContext())
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(requireView().findViewById<PhotoView>(R.id.photoView))

    }

    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_album_delete)

        albumItem?.let {
            // Items not yet downloaded show no image; only downloaded ones pass their file path to
            // Glide.
            if (it.downloaded) {
                load(requireView().findViewById<PhotoView>(R.id.photoView), it.filePath)
            }
        }


        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            // Same confirm-then-delete flow: OK calls onDelete, and Cancel only dismisses the
            // dialog.
            if (it.itemId == R.id.menu_delete) {
                AlertDialog.Builder(requireContext())
                    .setMessage(requireContext().getString(R.string.delete_file_tips))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        onDelete()
                    }
                    .show()
            }
            // Returning false leaves the menu click unconsumed.
            false
        }
    }

    fun onDelete() {
        albumItem?.let { item ->
            item.select = true

            // pid is read from the companion, so it holds whatever value the latest start()
            // stored.
            viewModel.onDeleteAction(pid, false)

            // Removes the file after the view model call, and then the pop closes the preview.
            MediaStorage.deleteMediaFile(requireContext(), arrayOf(item.filePath))

            activity?.supportFragmentManager?.popBackStack()
        }
    }

    private var lastStatusBarColor: Int = 0

    override fun onDestroy() {
        super.onDestroy()
        // isChangingConfigurations is true during rotation, so the recreated fragment can still
        // read the shared item. pid and saveToAlbum are not reset here.
        if (!requireActivity().isChangingConfigurations) albumItem = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.apply {
            window?.apply {
                // Saved on each attach so onDetach can put the previous colour back.
                lastStatusBarColor = statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.apply {
            window?.apply {
                statusBarColor = lastStatusBarColor
            }
        }
    }


    companion object {
        /**
         * These are shared by every instance, not held per fragment. start() overwrites them, and
         * any instance's onDestroy clears albumItem unless the activity is being recreated, so the
         * item lives only from start() until the preview closes.
         */
        private var albumItem: AlbumItem? = null
        private var saveToAlbum: Boolean = false
        private var pid: Int = -1

        fun start(fragmentManager: FragmentManager?, containerViewId: Int, item: AlbumItem, pageId: Int, save: Boolean) {
            fragmentManager?.apply {
                // These are written before the transaction because the new fragment gets no
                // arguments and reads the item when its view is built. A null manager leaves the
                // earlier values in place.
                this@Companion.albumItem = item
                this@Companion.pid = pageId
                this@Companion.saveToAlbum = save
                beginTransaction()
                    .addToBackStack("preview")
                    .replace(containerViewId, CameraMediaPreviewFragment())
                    .commit()
            }
        }
    }

}
