/*
 * Turns a click on a settings row into the interaction its menu.uiType calls for, whether a choice
 * list, a confirm dialog, an instant toggle or a sub dialog. It reports the chosen command/value
 * pairs to the callback as one Property array, and nothing is kept between clicks.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.ui.camera.settings.sub.SetValueDialog
import com.renvofen.jlcam.ui.camera.settings.sub.SubMenuDialog
import com.renvofen.jlcam.ui.camera.settings.sub.TargetTimeDialog

class MenuSettingDelegate(
    private val context: Context,
    private val callback: MenuSettingDelegateCallback
) {

    /**
     * Unknown uiType values match no branch, so the click does nothing.
     */
    fun menuClick(menu: Menu) {
        when (menu.uiType) {
            // The checked row starts at currentPositionInt, and picking a row sends its index for
            // menu.cmd; for example, tapping the third item sends "2", then closes the dialog.
            T_LIST -> {
                AlertDialog.Builder(context)
                    .setTitle(menu.name)
                    .setSingleChoiceItems(
                        menu.item.map {
                            it.name
                        }.toTypedArray(),
                        menu.currentPositionInt
                    ) { dialog, which ->
                        callback.onMenuSettingDelegateCallback(
                            menu,
                            arrayOf(Property(menu.cmd,which.toString()))
                        )
                        dialog.dismiss()
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
            }

            // OK sends "0" for menu.cmd, while cancel sends nothing.
            T_BUTTON -> {
                AlertDialog.Builder(context)
                    .setTitle("${menu.name}?")
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        callback.onMenuSettingDelegateCallback(
                            menu,
                            arrayOf(Property(menu.cmd,"0"))
                        )
                    }.show()
            }

            // Toggles with no dialog: a current "0" sends "1", and any other value sends "0".
            T_SWITCH -> { //切开关
                val value = if (menu.currentPosition == "0") "1" else "0"
                callback.onMenuSettingDelegateCallback(menu, arrayOf(Property(menu.cmd,value)))
            }

            // Done sends two pairs in one call: the on/off state for menu.cmd and the dialog's
            // value for menu.subCmd.
            T_SWITCH_SUB -> {
                SetValueDialog(context, menu).setDoneButtonClickEvent { _, setting ->
                    val value = if(setting.on) "0" else "1"
                    callback.onMenuSettingDelegateCallback(
                        menu,
                        arrayOf(Property(menu.cmd,value), Property(menu.subCmd,setting.value))
                    )
                }.show()
            }

            // No done handler is set here, so this delegate's callback is never called for this
            // type.
            T_INDEPENDENT -> { TargetTimeDialog(context, menu).show() }

            // Both sub menu types use SubMenuDialog and differ only in its third argument; each
            // pair the dialog returns becomes one Property.
            T_SUB_MENU -> {
                SubMenuDialog(context, menu,true).setDoneButtonClickEvent { _, list ->
                    callback.onMenuSettingDelegateCallback(
                        menu,
                        list.map { Property(it.first,it.second) }.toTypedArray()
                    )
                }.show()
            }
            T_SUB_MENU_ITEM -> {
                SubMenuDialog(context, menu,false).setDoneButtonClickEvent { _, list ->
                    callback.onMenuSettingDelegateCallback(
                        menu,
                        list.map {  Property(it.first,it.second) }.toTypedArray()
                    )
                }.show()
            }
        }
    }
    data class Property(val cmd:String,val id:String)
    interface MenuSettingDelegateCallback {
        fun onMenuSettingDelegateCallback(menu: Menu, property: Array<Property>)
    }
}
