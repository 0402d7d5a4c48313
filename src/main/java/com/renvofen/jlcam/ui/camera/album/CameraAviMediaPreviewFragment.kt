/*
 * Shows one AVI recording full screen and lets the user delete it. start() builds the fragment,
 * sets the item and page id directly on the instance, and replaces the container, pushing a back
 * stack entry named preview. onAttach switches the activity to sensor rotation, immersive system
 * UI flags and a black status bar, and onDetach puts back the saved flags and colour and forces
 * portrait. onViewInit wires the toolbar and gives the file path to the player, and onDestroyView
 * releases the player.
 */
package com.renvofen.jlcam.ui.camera.album

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.player.AVIPlayerView
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import kotlin.LazyThreadSafetyMode

class CameraAviMediaPreviewFragment : BaseFragment() {
    override fun layout(): Int {
        return R.layout.frg_camera_avi_media_preview
    }

    /**
     * Scoped to the activity, so the same AlbumViewModel instance is shared with any other
     * fragment in that activity; NONE skips locking, so the first access must not race between
     * threads.
     */
    private val viewModel: AlbumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    /**
     * Set only by start(), never stored in arguments; start() retains the instance, so a rotation
     * (which onAttach allows) keeps them. An instance the framework recreates after the process
     * died has null here and -1 in pid, so nothing plays and onDelete does nothing.
     */
    private var albumItem: AlbumItem? = null
    /**
     * Passed unchanged as the first argument of viewModel.onDeleteAction.
     */
    private var pid: Int = -1

    override fun onViewInit() {
        super.onViewInit()

        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_album_delete)
        // The back arrow pops the entry start() pushed, which removes this fragment and brings
        // back the one it replaced.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            // Deletion happens only after the user confirms with OK; Cancel has a null listener
            // and just dismisses the dialog.
            if (it.itemId == R.id.menu_delete) {
                AlertDialog.Builder(requireContext())
                    .setMessage(requireContext().getString(R.string.delete_file_tips))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        onDelete()
                    }
                    .show()
            }
            // Returning false reports the menu click as not consumed.
            false
        }

        // Skipped when there is no item or its path is null, which leaves the player with no
        // source.
        albumItem?.filePath?.let {
            requireView().findViewById<AVIPlayerView>(R.id.playerView).setDataSource(it)
        }
    }

    fun onDelete() {
        // With no item nothing happens, not even the pop.
        albumItem?.let { item ->
            item.select = true

            // The item is flagged as selected just before this call because the call gets no item
            // reference, only pid and false.
            viewModel.onDeleteAction(pid, false)

            // The file is removed only after the view model has been told, and then the screen
            // closes.
            MediaStorage.deleteMediaFile(requireContext(), arrayOf(item.filePath))

            activity?.supportFragmentManager?.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the player each time the view is torn down, including on rotation, when the
        // retained fragment gets a new view.
        requireView().findViewById<AVIPlayerView>(R.id.playerView).release()
    }

    private var lastsystemUiVisibility: Int = 0
    private var lastStatusBarColor: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? Activity)?.apply {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            // The flags are saved on each attach so onDetach can restore them; the orientation is
            // not saved.
            lastsystemUiVisibility = window.decorView.systemUiVisibility
            // Hides the status and navigation bars. IMMERSIVE_STICKY lets a swipe show them
            // briefly, and the LAYOUT flags let the player draw underneath them.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

            window?.apply {
                lastStatusBarColor = statusBarColor
                statusBarColor = Color.BLACK
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        (context as? Activity)?.apply {
            // The activity always returns to portrait here, whatever its orientation was before
            // onAttach.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            window.decorView.systemUiVisibility = lastsystemUiVisibility
            window?.apply {
                statusBarColor = lastStatusBarColor
            }
        }
    }


    companion object {

        fun start(fragmentManager: FragmentManager?, containerViewId: Int, item: AlbumItem, pageId: Int) {
            // A null manager makes start() do nothing.
            fragmentManager?.apply {
                beginTransaction()
                    .addToBackStack("preview")
                    .replace(containerViewId,
                        CameraAviMediaPreviewFragment().apply {
                            this.albumItem = item
                            this.pid = pageId
                            // Keeps this instance through activity recreation, and with it the
                            // item and pid, which exist only in these fields.
                            retainInstance = true
                        })
                    .commit()
            }
        }
    }

}
