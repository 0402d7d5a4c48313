package com.renvofen.jlcam.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 录制状态指示点，可见时闪烁
 */
class RecStatusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var cx = 0f
    private var display = false
    private val paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }
    private val DURATION = 800L
    /**
     * Reschedules itself every 800 ms, toggling the dot on and off until stop removes it.
     */
    private val workTask = object : Runnable {
        override fun run() {
            display = !display
            invalidate()
            postDelayed(this, DURATION)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The radius is half the width, and the same value is used for both centre coordinates, so
        // a taller view draws the dot at the top.
        cx = (right - left) / 2f
    }

    private fun drawPoint(canvas: Canvas) {
        if (display) {
            canvas.drawCircle(cx, cx, cx, paint)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            drawPoint(canvas)
        }
    }

    private fun start() {
        // A task already posted is replaced, so the dot never toggles twice per period.
        removeCallbacks(workTask)
        postDelayed(workTask, 0)
    }

    private fun stop() {
        // Resetting display leaves the dot hidden when the view is shown again.
        display = false
        removeCallbacks(workTask)
    }

    /**
     * Blinking follows whether the view is shown (its own and its ancestors' visibility), so the
     * posted task does not keep running while the view is hidden.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isShown) {
            start()
        } else {
            stop()
        }
    }

}
