/*
 * A square grid cell for the camera album that shows a cover image through Glide, a size label, a
 * downloaded marker and an optional selection checkbox. Assigning data rebinds all these views,
 * and selectView shows or hides the checkbox while syncing it from the data's isChecked flag. Taps
 * and long presses are forwarded to clickEventListener with a flag telling them apart, along with
 * the current data.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R
import unnamed.MLog

class AlbumItemView : FrameLayout {
    private val checkboxView get() = findViewById<CheckBox>(R.id.checkboxView)
    private val sizeView get() = findViewById<TextView>(R.id.sizeView)
    private val downloadDoneView get() = findViewById<View>(R.id.downloadDoneView)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_albumitem, this, true)
        //设置点击事件
        setOnClickListener {
            // The checkbox toggles only in selection mode, when it is visible; the toggle changes
            // the view alone and never writes back to the read-only isChecked of the data.
            checkboxView.apply {
                if (visibility == View.VISIBLE) {
                    checkboxView.isChecked = !checkboxView.isChecked
                }
            }
            // The listener is lateinit, so this check avoids an exception when no listener has
            // been assigned.
            if (::clickEventListener.isInitialized) {
                clickEventListener.onClick(false, data)
            }
        }
        setOnLongClickListener {
            if (::clickEventListener.isInitialized) {
                clickEventListener.onClick(true, data)
            }
            // Returning true consumes the long press, so the plain click listener does not fire as
            // well.
            return@setOnLongClickListener true
        }
    }

    private var _data: ItemData? = null
    var data: ItemData?
        get() = _data
        set(value) {
            _data = value
            // Assigning null stores null but skips rebinding, so the views keep whatever they
            // showed before.
            value?.apply {
                MLog.d("img:$image")
                var coverView = findViewById<ImageView>(R.id.coverView)
                image?.apply {
                    GlideApp.with(coverView.context)
                            .load(this)
                            .centerCrop()
                            .dontAnimate()
                            .into(coverView)
                } ?: kotlin.run {
                    // A null image clears any pending Glide load so that a reused cell does not
                    // keep its previous cover.
                    GlideApp.with(coverView.context)
                            .clear(coverView)
                }
                checkboxView.setChecked(isChecked)
                sizeView.setText(getSizeText(context))
                downloadDoneView.setVisibility(if(isDownload) View.VISIBLE else View.GONE)
            }
        }
    private var _selectView: Boolean = false
    var selectView: Boolean
        get() = _selectView
        set(value) {
            _selectView = value
            checkboxView.setVisibility(if (value) View.VISIBLE else View.GONE)
            if (value) {
                // Entering selection mode resets the checkbox from the data, discarding any
                // toggles made only on the view.
                checkboxView.isChecked = data?.isChecked ?: false
            }
        }

    interface ClickEvent<in T : ItemData> {
        fun onClick(longClick: Boolean, item: T?)
    }

    lateinit var clickEventListener: ClickEvent<ItemData>

    interface ItemData {
        val image: String?
        val path: String?
        val isDownload: Boolean
        fun getSizeText(context: Context): String
        val isChecked: Boolean
    }

    public fun updateDownloadState(){
        // Null data counts as not downloaded and hides the marker.
        downloadDoneView.setVisibility(if(data?.isDownload ?: false) View.VISIBLE else View.GONE)
    }

    // Keeps the item square, sized by the available width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        // The width spec is also passed as the height spec, so the children are measured inside a
        // width-by-width square.
        measureChildren(widthMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(width, width)
    }
}
