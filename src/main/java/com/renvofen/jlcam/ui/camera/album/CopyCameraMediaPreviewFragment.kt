/*
 * Shows camera album items in a full-screen preview inside a caller's container and sends delete,
 * download and print actions to the activity's AlbumViewModel. start copies the list, start
 * position and page id into companion fields and pushes a new instance onto the back stack. The
 * instance's DataSourceDelegate, set at construction, reads those fields, so they outlive any one
 * instance and survive a recreation. Delete and download first mark the current AlbumItem as
 * selected, then ask the view model to act on page pid. While attached, the status bar is black;
 * onDetach restores the saved color.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem
import java.util.ArrayList

class CopyCameraMediaPreviewFragment : MediaPreviewFragment() {
    companion object {
        /**
         * Shared by start and every instance; stays null until start runs and is cleared when the
         * preview closes.
         */
        private var mediaList: MutableList<PreviewItem>? = null
        private var which = 0
        /**
         * Stays -1 until start gives a page id; passed to every delete and download request.
         */
        private var pid = -1

        /**
         * Used by onEmpty and the back arrow to pop the preview; onAttach replaces it with the
         * current parent manager.
         */
        private var previewFragmentManager: FragmentManager? = null

        fun start(
            fragmentManager: FragmentManager?,
            containerViewId: Int,
            list: List<PreviewItem>,
            position: Int,
            pageId: Int
        ) {
            // With a null manager nothing is stored or shown, and the previous list and position
            // stay.
            if (null != fragmentManager) {
                previewFragmentManager = fragmentManager
                // A fresh copy, so later changes to the caller's list don't reach the preview;
                // onDestroy drops this copy when the preview closes.
                mediaList = ArrayList()
                mediaList!!.addAll(list)
                which = position
                Companion.pid = pageId
                // Adding to the back stack lets popBackStack, or the system back key, return to
                // the screen underneath.
                fragmentManager.beginTransaction()
                    .addToBackStack("preview")
                    .replace(containerViewId, CopyCameraMediaPreviewFragment())
                    .commit()
            }
        }
    }

    /**
     * One instance for the whole activity, so the preview acts on the same album state as the
     * other screens using it. It needs an attached activity on first use.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(
            AlbumViewModel::class.java
        )
    }

    /**
     * Bridges the base preview to the companion data and to this fragment's actions.
     */
    private val dataSourceDelegate = object : DataSourceDelegate {

        override fun getCurrentIndex(): Int = which

        // After the preview closes the list is null and the preview sees an empty list.
        override fun getMediaList(): List<PreviewItem> = mediaList ?: emptyList()

        override fun deleteMedia(url: String, block: (Boolean) -> Unit) {
            delete(url, block)
        }

        override fun onEmpty() {
            // Called when the list runs out, for example after the last item is deleted, and
            // closes the preview.
            previewFragmentManager?.popBackStack()
        }

        override fun onPrint(path: String, fid: String) {
            // The non-cancelable dialog blocks the screen until the print result arrives. It is
            // dismissed at once when there is no fid.
            val progressDialog = ProgressDialog(context)
            progressDialog.setCancelable(false)
            progressDialog.show()
            if (fid.isNotEmpty()) {
                viewModel.imagePrint(fid) {
                    progressDialog.dismiss()
                    if (it.error.isNotEmpty()) {
                        Toast.makeText(requireContext(), it.error, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Registered during construction, so the base fragment has its data source before any
     * lifecycle callback.
     */
    init {
        setDataSourceDelegate(dataSourceDelegate)
    }

    internal fun delete(url: String, block: (Boolean) -> Unit) {
        val currentItem = getCurrentItem()
        // With no current item, nothing is marked and block is never called.
        if (currentItem == -1)
            return
        // Only an AlbumItem can carry select, so other PreviewItem types go to the view model
        // unmarked.
        mediaList?.getOrNull(currentItem)?.apply {
            (this as? AlbumItem)?.also { item ->
                item.select = true
            }
        }
        viewModel.onDeleteAction(pid,false, url, block)
    }

    private fun download() {
        val currentItem = getCurrentItem()
        if (currentItem == -1)
            return
        mediaList?.getOrNull(currentItem)?.apply {
            (this as? AlbumItem)?.also { item ->
                item.select = true
            }
        }

        viewModel.onDownloadAction(pid)
    }

    override fun onMenuCreate(menu: Menu) {
        super.onMenuCreate(menu)
        // Shows download and hides share, since this preview acts on camera files.
        menu.findItem(R.id.menu_download)?.setVisible(true)
        menu.findItem(R.id.menu_share)?.setVisible(false)

        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            previewFragmentManager?.popBackStack()
        }

    }

    override fun onMenuItemClick(itemId: Int) {
        super.onMenuItemClick(itemId)
        if (itemId == R.id.menu_download) {
            download()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change keeps the list for the recreated instance. A real close drops it.
        if (!requireActivity().isChangingConfigurations) mediaList = null
    }

    private var lastStatusBarColor: Int = 0
    /**
     * Saves the status bar color before turning it black so onDetach can put it back, and takes
     * the fragment manager of the activity it joins, which is a new one after a recreation.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        previewFragmentManager = parentFragmentManager
        (context as? Activity)?.window?.let { window ->
            lastStatusBarColor = window.statusBarColor
            window.statusBarColor = Color.BLACK
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.window?.let { window ->
            window.statusBarColor = lastStatusBarColor
        }
    }
}
