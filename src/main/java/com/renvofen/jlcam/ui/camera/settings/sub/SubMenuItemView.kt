/*
 * Draws one sub-menu row from an inflated item layout: a title, a summary that is hidden when
 * empty, and a radio button whose checked state and visibility the adapter sets from outside.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu

class SubMenuItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyleAttr
) {
    var data: Menu.MenuItem? = null
        set(value) {
            field = value
            // A null value is stored but leaves the previous texts on screen, since the views are
            // written only for a non-null item.
            value?.also {
                findViewById<TextView>(R.id.titleView).text = it.name
                findViewById<TextView>(R.id.summaryView).text = it.value
                findViewById<TextView>(R.id.summaryView).visibility =
                    if (it.value.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }

    init {
        // Attaching the inflated layout to this view lets the later findViewById lookups reach the
        // row's children.
        LayoutInflater.from(context).inflate(R.layout.item_sub_menu_item, this, true)
    }

    fun setClickEvent(event: OnClickListener) {
        // The listener goes on this row, wherever the view is attached.
        setOnClickListener(event)
    }

    fun setCheck(check: Boolean) {
        findViewById<RadioButton>(R.id.checkView).isChecked = check
    }

    fun setCheckViewVisible(visible: Boolean) {
        findViewById<RadioButton>(R.id.checkView).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
