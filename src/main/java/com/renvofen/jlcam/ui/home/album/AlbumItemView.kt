/*
 * Draws one square album cell: a cover thumbnail loaded with Glide and a CheckBox for selection.
 * Assigning data binds an AlbumItem to the views, and checkView shows or hides the CheckBox.
 * Clicks are reported through clickEventListener, with a flag that marks long presses. A plain
 * click toggles the CheckBox only while checkView has made it visible, so the owner sets data and
 * checkView before any clicks arrive.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.media.PreviewItem

class AlbumItemView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Implements PreviewItem so the same objects can go to the preview screens. itemPosition and
     * select are declared in the class body, so equals, hashCode, copy and toString leave them
     * out.
     */
    data class AlbumItem(val coverUrl: String, val isVideo: Boolean,
                         val filePath: String,
                         val timestamp: Long): PreviewItem {
        override fun isPreviewVideo() = isVideo
        override fun getPreviewCoverUrl() = filePath
        override fun getPreviewUrl() = filePath

        var itemPosition: Int = 0
        var select = false
    }

    var data: AlbumItem? = null
        set(value) {
            field = value
            // Assigning null leaves the previous image and checkbox state in place until a
            // non-null item is set.
            if (value != null) {
                if (value.isVideo) {
                    findViewById<ImageView>(R.id.coverView).apply {
                        val coverUrl = value.coverUrl
                        if (coverUrl == null) {
                            GlideApp.with(context).clear(this)
                        } else {
                            // Video covers are parsed into a Uri before loading, while image
                            // covers below go to Glide as a plain string. Both are center-cropped
                            // into coverView.
                            GlideApp.with(context)
                                .load((Uri.parse(coverUrl)))
                                .centerCrop()
                                .into(this)
                        }
                    }
                } else {
                    findViewById<ImageView>(R.id.coverView).apply {
                        val coverUrl = value.coverUrl
                        if (coverUrl == null) {
                            GlideApp.with(context).clear(this)
                        } else {
                            GlideApp.with(context)
                                .load(coverUrl)
                                .centerCrop()
                                .into(this)
                        }
                    }
                }
                // Resets the CheckBox from the item's select flag on every bind.
                findViewById<CheckBox>(R.id.checkboxView).isChecked = value.select
            }
        }

    var clickEventListener: ((Boolean, AlbumItem) -> Unit)? = null

    /**
     * True shows the CheckBox and false hides it with GONE. The click handler reads this
     * visibility to decide whether to toggle.
     */
    var checkView = false
        set(value) {
            field = value
            findViewById<CheckBox>(R.id.checkboxView).visibility = if (value) View.VISIBLE
                else GONE
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_local_albumitem, this, true)
        // In check mode a click flips the CheckBox before the listener fires with false. data must
        // be set by then, because data!! throws on null.
        setOnClickListener {
            if (findViewById<CheckBox>(R.id.checkboxView).visibility == View.VISIBLE) {
                findViewById<CheckBox>(R.id.checkboxView).isChecked = !findViewById<CheckBox>(R.id.checkboxView).isChecked
            }
            clickEventListener?.invoke(false, data!!)
        }
        setOnLongClickListener {
            // Returning true consumes the long press, so no plain click follows it.
            clickEventListener?.invoke(true, data!!)
            true
        }
    }


    /**
     * Measures the children with the width spec on both axes and reports width by width, so every
     * cell is square: a cell 360 px wide is also 360 px tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        measureChildren(widthMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(width,width)
    }
}
