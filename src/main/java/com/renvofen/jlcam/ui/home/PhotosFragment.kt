/*
 * Shows local media as a two-tab pager (images, then videos) with a selection-mode toolbar, and
 * passes user actions to an AlbumViewModel. The view model is scoped to the activity, so any
 * fragment of that activity that asks for it gets the same instance. onViewInit sets up the
 * adapter, tabs, menu and buttons, and an observer reacts to Check and UpdatePrintButton events
 * from the view model. Printing first requires isCameraAP, then opens a JPEG picker, and
 * onActivityResult passes the chosen Uri to viewModel.print behind a blocking progress dialog.
 */
package com.renvofen.jlcam.ui.home

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.media.MediaType
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.AlbumFragment
import com.renvofen.jlcam.ui.home.album.AlbumViewModel
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.ui.widget.XViewPager
import kotlin.LazyThreadSafetyMode

/**
 * Each of these getters calls findViewById on every access and caches nothing, so each
 * requireView().x below is a fresh lookup.
 */
private val View.viewPagerView get() = findViewById<XViewPager>(R.id.viewPagerView)
private val View.tabLayoutView get() = findViewById<TabLayout>(R.id.tabLayoutView)
private val View.printActionButton get() = findViewById<View>(R.id.printActionButton)
private val View.selectActionButton get() = findViewById<View>(R.id.selectActionButton)
private val View.toolbar get() = findViewById<Toolbar>(R.id.toolbar)

class PhotosFragment : BaseFragment() {

    // NONE skips locking, so the first access must not race across threads.
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(requireActivity()).get(AlbumViewModel::class.java)
    }

    // Set only when the hosting context implements the interface; every use is null-safe, so a
    // host without it simply gets no callbacks.
    private var albumEventDelegate: AlbumEventDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AlbumEventDelegate) {
            albumEventDelegate = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so the fragment keeps no reference to an activity it has left.
        albumEventDelegate = null
    }

    override fun onViewInit() {
        super.onViewInit()
        // childFragmentManager makes the album pages nested fragments owned by this fragment.
        requireView().viewPagerView.adapter = ViewPagerAdapter(requireContext(), childFragmentManager)
        requireView().tabLayoutView.setupWithViewPager(requireView().viewPagerView)
        // This is only the starting state; page changes and UpdatePrintButton events change it
        // later.
        requireView().printActionButton.visibility = if (WifiCamera.featuresEnable.localImagePrint) View.VISIBLE else View.GONE

        requireView().toolbar.inflateMenu(R.menu.menu_local_album)

        // The navigation icon leaves selection mode.
        requireView().toolbar.setNavigationOnClickListener {
            viewModel.onCheckEvent(isCheck = false)
        }
        requireView().toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_share -> {
                    viewModel.onShareEvent()
                }
                R.id.menu_delete -> {
                    viewModel.onDeleteEvent()
                }
                R.id.menu_done_all -> {
                    // The select-all state lives on the menu item itself. The icon is swapped,
                    // then mutated before tinting so the tint does not spread to other users of
                    // the same drawable. onSelectAll gets no state, so both directions make the
                    // same call.
                    it.isChecked = !it.isChecked
                    it.setIcon(if (it.isChecked) R.drawable.ic_check_circle_black_24dp else R.drawable.ic_radio_button_unchecked_black)
                    DrawableCompat.setTint(it.icon.mutate(), Color.BLACK)
                    viewModel.onSelectAll()
                }
            }
            false
        }

        requireView().selectActionButton.setOnClickListener {
            // Resets select-all to unchecked before entering selection mode, so a previous
            // selection session's toggle does not carry over.
            requireView().toolbar.menu?.findItem(R.id.menu_done_all)?.apply {
                isChecked = false
                setIcon(R.drawable.ic_radio_button_unchecked_black)
            }
            viewModel.onCheckEvent(isCheck = true)
        }
        requireView().printActionButton.setOnClickListener { _ ->

            if (!WifiCamera.isCameraAP(requireContext())) {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                return@setOnClickListener;
            }

            val intent: Intent? =
                    Intent(Intent.ACTION_GET_CONTENT, null).apply {
                        type = "image/jpeg"
                    }
            // Request code 1 is never compared in onActivityResult, so any OK result with a data
            // Uri starts a print.
            startActivityForResult(intent, 1)
        }

        viewModel.addObserver(this, object : AlbumViewModel.ActionEvent {
            override fun onActionEvent(event: AlbumViewModel.Event) {
                if (event is AlbumViewModel.Event.Check) {
                    // Entering selection mode shows the toolbar, hides the tabs and locks swiping,
                    // so the user stays on one tab while selecting; leaving reverses all three.
                    checkView(event.isCheck)
                    albumEventDelegate?.onItemCheckableChange(event.isCheck)
                    requireView().viewPagerView.scrollEnable = !event.isCheck
                } else if (event is AlbumViewModel.Event.UpdatePrintButton) {
                    requireView().printActionButton.visibility = if (event.visible) View.VISIBLE else View.GONE
                }
            }
        })

        requireView().viewPagerView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // With localImagePrint off, page changes never show the button. Position 0 is the
                // image page by the adapter's types order.
                if (WifiCamera.featuresEnable.localImagePrint) {
                    requireView().printActionButton.visibility =
                            if (position == 0/*图片*/) View.VISIBLE else View.GONE
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && null != uri) onPrintClick(uri)
    }

    private fun onPrintClick(uri: Uri?) {
        if (!WifiCamera.isCameraAP(requireContext())) {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }

        if (uri == null) {
            Toast.makeText(requireContext(), R.string.opt_failed, Toast.LENGTH_LONG).show()
            return;
        }

        // Not cancelable, so the user waits for the print callback, which dismisses it before
        // anything else.
        val progressDialog = ProgressDialog(requireContext())
        progressDialog.setCancelable(false)
        progressDialog.show()

        viewModel.print(uri, requireContext()) { result ->
            progressDialog.dismiss()
            // Code 1 shows result.error, or the generic failure text when it is empty; code 2
            // shows the not-supported text. Any other code only closes the dialog.
            if (result.code == 1) {
                if (result.error.isEmpty()) {
                    Toast.makeText(requireContext(), R.string.opt_failed, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(requireContext(), result.error, Toast.LENGTH_LONG).show()
                }
            } else if (result.code == 2) {
                Toast.makeText(requireContext(), R.string.not_support_printing, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun checkView(isCheck: Boolean) {
        // The toolbar and tabs are never shown together: isCheck = true gives toolbar VISIBLE and
        // tabs GONE.
        requireView().toolbar.visibility = if (isCheck) View.VISIBLE else View.GONE
        requireView().tabLayoutView.visibility = if (isCheck) View.GONE else View.VISIBLE
    }

    override fun layout(): Int {
        return R.layout.frg_photos
    }

    // getCount uses titles.size while getItem indexes types, so the two arrays must keep the same
    // length.
    class ViewPagerAdapter(val context: Context, fm: androidx.fragment.app.FragmentManager)
        : FragmentPagerAdapter(fm) {

        private val titles = intArrayOf(R.string.title_album, R.string.camera_album_video)
        /**
         * Types line up with titles by index: images for the album tab, videos for the video tab.
         * getPageId returns 0 for an index outside them.
         */
        private val types = intArrayOf(MediaType.Image, MediaType.Video)

        fun getPageId(pos: Int): Int {
            return types.getOrElse(pos) { 0 }
        }

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
            // each page is built with its own media type.
            return AlbumFragment.new(types[position])
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return context.getString(titles[position])
        }
    }

    // Lets the hosting activity learn when selection mode turns on or off.
    interface AlbumEventDelegate {
        fun onItemCheckableChange(enable: Boolean)
    }
}
