package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.camera.settings.MenuUIType

/**
 * UI types of the older settings menu, as MenuBuilder stores them in Menu.uiType (see
 * MenuTypeConverter): sub menu is the time-lapse menu (select plus time), sub menu item the date
 * and time group.
 */
const val T_LIST = MenuUIType.List
const val T_BUTTON = MenuUIType.Dialog
const val T_SWITCH = MenuUIType.Switch
const val T_SWITCH_SUB = MenuUIType.Switch_SetValue
const val T_INDEPENDENT = MenuUIType.TargetTime
const val T_SUB_MENU = MenuUIType.TimeLapse
const val T_SUB_MENU_ITEM = MenuUIType.DateTimeSetGroup

/**
 * Row of the older settings menu; its children switchView, currentValueView and listIconView come
 * from the layout it is used in, and setType shows the ones a menu type needs.
 */
class MenuItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs)

/**
 * Every widget is hidden first so a recycled row never keeps another type's controls, and each
 * branch then shows only what its type needs; an unmatched type shows none.
 */
fun MenuItemView.setType(type: Int, menu: Menu) {
    findViewById<Switch>(R.id.switchView).visibility = View.GONE
    findViewById<TextView>(R.id.currentValueView).visibility = View.GONE
    findViewById<ImageView>(R.id.listIconView).visibility = View.GONE
    when (type) {
        T_SWITCH -> findViewById<Switch>(R.id.switchView).visibility = View.VISIBLE
        // 开关打开时显示开关, 否则显示summary
        T_SWITCH_SUB -> {
            // Switch only when currentPositionInt is exactly 1; the value view is its inverse, so
            // exactly one of the two is visible.
            findViewById<Switch>(R.id.switchView).visibility = if (menu.currentPositionInt == 1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.currentValueView).visibility = if (findViewById<Switch>(R.id.switchView).visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
            findViewById<TextView>(R.id.currentValueView).text = menu.summary
        }

        T_INDEPENDENT -> findViewById<Switch>(R.id.switchView).visibility = View.VISIBLE
        // Text takes the same branch as T_SUB_MENU: value text shown, no switch or list icon.
        MenuUIType.Text, T_SUB_MENU -> findViewById<TextView>(R.id.currentValueView).apply {
            visibility = View.VISIBLE
        }
        //子menu是个列表的
        T_LIST -> {
            findViewById<TextView>(R.id.currentValueView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.listIconView).visibility = View.VISIBLE
        }
    }

}
