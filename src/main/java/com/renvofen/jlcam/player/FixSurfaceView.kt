package com.renvofen.jlcam.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

/**
 * A SurfaceView kept at 16:9, sized from its width unless that height would exceed the screen.
 */
class FixSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): SurfaceView(context, attrs,defStyleAttr){

    /**
     * Width over height.
     */
    private val ration=16f/9f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows the width at 16:9, so a width of 1920 gives 1080.
        val calculatedHeight = (widthSize.toFloat() / ration).toInt()
        // When the 16:9 height is taller than the screen, the parent's height is used instead, and
        // the width is computed from it at 16:9.
        if (calculatedHeight > resources.displayMetrics.heightPixels) {
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            // The width comes only from the height here, e.g. a height of 1080 gives 1920; the
            // width spec is not consulted.
            val calculatedWidth = (heightSize * ration).toInt()
            setMeasuredDimension(calculatedWidth, heightSize)
        } else {
            setMeasuredDimension(widthSize, calculatedHeight)
        }
    }

}
