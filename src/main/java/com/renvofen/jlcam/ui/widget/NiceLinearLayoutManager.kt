/*
 * A linear layout manager whose only change is the default layout params it gives to child views.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NiceLinearLayoutManager @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayoutManager(
    context, attrs, defStyleAttr, defStyleRes
) {
    /**
     * Width always fills the parent and height wraps the content, whatever the orientation; for a
     * vertical list, each row spans the list's full width.
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }
}
