/*
 * Feeds a ViewPager with two album pages, photos then videos, by using the position to index the
 * parallel titles and types arrays.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraApi

class AlbumViewPagerAdapter(val context: Context, fm:FragmentManager): FragmentPagerAdapter(fm) {
    private val titles  = intArrayOf(R.string.camera_album_photo, R.string.camera_album_video)
    private val types  = intArrayOf(CameraApi.MEDIA_TYPE_PHOTO, CameraApi.MEDIA_TYPE_VIDEO)

    fun getPageId(position:Int):Int{
        // A position outside the two pages yields 0 instead of throwing.
        return types.getOrNull(position) ?: 0
    }
    override fun getItem(position: Int): Fragment {
        // Indexing directly throws for an invalid position, while the pager only asks for
        // positions below getCount.
        return CameraAlbumFragment.new(types[position])
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.getString(titles[position])
    }
}
