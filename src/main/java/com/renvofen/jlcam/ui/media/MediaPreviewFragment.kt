/*
 * Shows a swipeable pager of preview items supplied by a DataSourceDelegate, with the toolbar
 * title showing "position/total" and menu actions for delete, share and print. The delegate must
 * be set before onViewInit, which copies its media list into this fragment's list. That same list
 * object is handed to the pager adapter, so removals made through the adapter change what the
 * fragment reads afterwards. Subclasses can add menu setup through onMenuCreate and react to any
 * clicked item through onMenuItemClick.
 */
package com.renvofen.jlcam.ui.media

import android.view.Menu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.viewpager.widget.ViewPager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage

open class MediaPreviewFragment : BaseFragment() {

    /**
     * The adapter holds this same mutable list, so after adapter.removeAt the size and indices
     * seen here match the pager.
     */
    private var list = mutableListOf<PreviewItem>()
    private lateinit var adapter: MediaPreviewPagerAdapter
    /**
     * lateinit, so onViewInit throws if setDataSourceDelegate was not called first.
     */
    private lateinit var dataSourceDelegate: DataSourceDelegate
    /**
     * Only read in onViewInit, so hideMenu must be called before the view is initialised to have
     * any effect.
     */
    private var hideMenu = false
    fun setDataSourceDelegate(delegate: DataSourceDelegate) {
        dataSourceDelegate = delegate
    }

    override fun onViewInit() {
        super.onViewInit()
        // Clearing first keeps items from being duplicated if the view is initialised again.
        list.clear()
        list.addAll(dataSourceDelegate.getMediaList())
        adapter = MediaPreviewPagerAdapter(list) {

        }
        requireView().findViewById<ViewPager>(R.id.viewPagerView).adapter = adapter

        requireView().findViewById<ViewPager>(R.id.viewPagerView)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int, positionOffset: Float, positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    updatePageTitle(position)
                }

            })
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_album)
        if (hideMenu) {
            // Hides the menu items with group id 0, which includes every item declared outside an
            // explicit group.
            requireView().findViewById<Toolbar>(R.id.toolbar).menu.setGroupVisible(0, false)
        }
        onMenuCreate(requireView().findViewById<Toolbar>(R.id.toolbar).menu)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_delete -> {
                    AlertDialog.Builder(requireContext())
                        .setMessage(requireContext().getString(R.string.delete_file_tips))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            onDelete()
                        }
                        .show()
                }
                R.id.menu_share -> onMediaShare()
                R.id.menu_print -> print()
                else -> {
                }
            }
            // Runs after the built-in handling for every item, and returning false reports the
            // click as not consumed.
            onMenuItemClick(it.itemId)
            return@setOnMenuItemClickListener false
        }
        // ViewPager clamps an out-of-range index, so with 3 items a start index of 5 lands on page
        // 2; the title then reads the clamped value.
        requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem =
            dataSourceDelegate.getCurrentIndex()
        updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
    }

    protected open fun onMenuCreate(menu: Menu) {

    }

    protected open fun onMenuItemClick(itemId: Int) {

    }

    protected fun getCurrentItem(): Int {
        // Returns -1 when the layout has no pager with this id; requireView still throws if the
        // view does not exist.
        return requireView().findViewById<ViewPager>(R.id.viewPagerView)?.currentItem ?: -1
    }

    override fun layout() = R.layout.frg_media_preview

    fun hideMenu() {
        hideMenu = true
    }

    internal fun onMediaShare() {
        if (list.isEmpty()) return

        // Sharing needs internet access, which the camera's access point does not provide
        if (WifiCamera.isCameraAP(requireContext())) {
            Toast.makeText(requireContext(), R.string.network_unavailable, Toast.LENGTH_LONG).show()
            return
        }

        // The pager index and list index match because the adapter pages the same list.
        val item =
            list.get(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
        val url = item.getPreviewUrl()
        val uri = MediaStorage.getUri(requireContext(), url)
        // The MIME type follows the item kind, and MediaStorage supplies the Uri passed as the
        // shared stream.
        ShareCompat.IntentBuilder.from(requireActivity()).setType(
            if (item.isPreviewVideo()) {
                "video/*"
            } else {
                "image/*"
            }
        ).setStream(uri).intent.let {
            startActivity(it)
        }
    }

    internal fun onDelete() {
        if (list.isNotEmpty()) {
            val position = requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem
            val url = list.get(position).getPreviewUrl()
            dataSourceDelegate.deleteMedia(url) {
                // Removes the page the delete was asked for, and only when the delegate reports
                // that it was deleted.
                if (!it) return@deleteMedia
                adapter.removeAt(position)
                if (list.isEmpty()) {
                    dataSourceDelegate.onEmpty()
                } else {
                    // Reads the pager's current item after removal instead of reusing position,
                    // because the pager may have moved to a neighbouring page.
                    updatePageTitle(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem)
                }
            }
        }
    }

    private fun updatePageTitle(position: Int) {
        if (list.isEmpty()) {
            requireView().findViewById<Toolbar>(R.id.toolbar).title = ""
            return
        }
        // Negative positions show as the first page.
        val current = if (position < 0) 0 else position
        // Positions are zero-based, so position 2 of 5 items shows "3/5".
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "${(current + 1)}/${list.size}"
    }

    private fun print() {
        if (list.isEmpty()) return
        list.get(requireView().findViewById<ViewPager>(R.id.viewPagerView).currentItem).getPreviewUrl().let { url: String ->
            if (url.startsWith("http", true)) {
                // The fid is everything after the download URL prefix.
                val fid: String = url.substring(CameraApi.DOWNLOAD.length)
                dataSourceDelegate.onPrint("",fid)
            } else {
                dataSourceDelegate.onPrint(url,"")
            }
        }

    }
}
