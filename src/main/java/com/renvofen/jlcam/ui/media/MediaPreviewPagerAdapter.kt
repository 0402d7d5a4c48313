/*
 * Pages a shared list of preview items, inflating one view per page and loading its image only
 * once that page becomes the primary item. instantiateItem builds the view, allows zoom only for
 * images, shows a play icon for videos and passes cover clicks to onClickEvent. setPrimaryItem
 * then calls lazyLoad once for each newly selected position, tracked in currentPosition. Because
 * getItemPosition returns POSITION_NONE, notifyDataSetChanged after removeAt rebuilds every page.
 */
package com.renvofen.jlcam.ui.media

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import uk.co.senab.photoview.PhotoView

class MediaPreviewPagerAdapter(val list: MutableList<PreviewItem>,private val onClickEvent: () -> Unit) :
    PagerAdapter() {


    override fun isViewFromObject(view: View, any: Any): Boolean {
        // The page object returned by instantiateItem is the inflated view itself.
        return view == any
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, itemObject: Any) {
        container.removeView(itemObject as View)
        println("======destroyItem")
        // Resetting the position makes the next setPrimaryItem call load again, even for the same
        // index.
        currentPosition = -1;
    }

    private var currentPosition = -1;
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        println("====setPrimaryItem:" + position + " , " + currentPosition)
        // setPrimaryItem runs repeatedly during layout and scrolling, so this guard loads each
        // selection only once.
        if (currentPosition != position) {
            lazyLoad(`object` as View, position);
            currentPosition = position
        }
    }

    private fun lazyLoad(container: View, position: Int) {
        val item = list[position]
        // Skips the disk cache, so each selection fetches the image again. A video shows its cover.
        GlideApp.with(container.context)
            .load(if (item.isPreviewVideo()) item.getPreviewCoverUrl() else item.getPreviewUrl())
            .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate()
            .into(container.findViewById<PhotoView>(R.id.coverView))
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        val view = View.inflate(container.context, R.layout.view_album_preview_item, null)
        val coverView = view.findViewById<PhotoView>(R.id.coverView);
        coverView.setZoomable(!item.isPreviewVideo())
        container.addView(view)
        //描述：初始化状态，当前预览的页面首先进行加载，所有ViewPager（左右也都两张）首先调用instantiateItem进行初始化 ，然后再调用setPrimaryItem
        //注意点：此时预加载的图片并不会加载，需要下一次滑动才会进行预加载。但是本次当前预览的图片是会被load的。

        view.findViewById<ImageView>(R.id.playIconView).visibility =
            if (item.isPreviewVideo()) View.VISIBLE else View.GONE
        view.isClickable = true;
        coverView.setOnClickListener(clickListener)
        return view
    }

    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            onClickEvent()
        }

    }

    override fun getItemPosition(`object`: Any): Int {
        // 防止删除数据后，数据集发生变化，但页面却没发生变化的错误情况
        return POSITION_NONE
    }

    fun removeAt(position: Int) {
        // Removes from the list shared with the fragment, then rebuilds the pages.
        list.removeAt(position)
        notifyDataSetChanged()
    }
}
