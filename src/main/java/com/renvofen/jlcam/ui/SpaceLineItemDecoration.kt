package com.renvofen.jlcam.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts half of [space] (px) on every side of each item, so neighbouring items are [space] apart.
 */
class SpaceLineItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer division: space 9 gives 4 per side, so 8 between items. Items at the list edges
        // get half the space too.
        val half = space / 2
        outRect.set(half, half, half, half)
    }
}
