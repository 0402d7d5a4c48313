/*
 * A ViewPager whose finger swiping can be turned off through scrollEnable.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class XViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(
        context, attrs
    ) {
    /**
     * 设置是否允许滚动
     */
    var scrollEnable = true

    /**
     * When swiping is off, returning false means touches are neither consumed nor used to drag
     * pages.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollEnable) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }

    /**
     * When swiping is off, no events are intercepted, so child pages still get their own clicks
     * and scrolls.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (scrollEnable) {
            super.onInterceptTouchEvent(ev)
        } else false
    }
}
