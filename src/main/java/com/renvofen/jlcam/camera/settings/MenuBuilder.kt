/*
 * Fills parsed Menu objects in place with translated captions, current values and UI types.
 * getMenuList parses the translation and current-value JSON, runs menuWrapper over each menu, and
 * returns the same list it was given. menuWrapper sets the menu's fields from its cmd, then walks
 * its items to number them and remap their type codes. For date/time and time-lapse menus it also
 * loads item values, and it derives the menu's displayed value last.
 */
package com.renvofen.jlcam.camera.settings

import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceCurrentValues
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate

class MenuBuilder(
    private val translateJson: String,
    private val currentValueJson: String,
    private val menuList: List<Menu>
) {

    private val typeConverter = MenuTypeConverter()

    companion object{
        const val ID_ON = "0"
        const val ID_OFF = "1"
    }

    fun getMenuList(): List<Menu> {
        val translate = PreferenceTranslate(translateJson)
        val values = PreferenceCurrentValues(currentValueJson)

        menuList.forEach { m ->
            menuWrapper(m, translate, values)
        }

        return menuList
    }

    private fun hasSummary(m: Menu): Boolean {
        return m.item.size == 2 && m.item.first().subCmd.isNotEmpty()
    }

    private fun menuWrapper(m: Menu, translate: PreferenceTranslate, currentValue: PreferenceCurrentValues) {
        m.name = translate.getTranslateById(m.translateId, m.name)
        m.currentPosition = currentValue.getCurrentValue(m.cmd)
        // With exactly two items and a command on the first item, the summary comes from that
        // command; otherwise it repeats the menu's own value.
        m.summary = if(hasSummary(m)) currentValue.getCurrentValue(m.item.first().subCmd) else currentValue.getCurrentValue(m.cmd)
        m.uiType = typeConverter.convertByCmd(m.cmd)
        // Ids are list indexes as text, which the currentValue lookup below matches against
        // currentPosition.
        m.item.forEachIndexed { i, item ->
            item.id = i.toString()
            // None is left alone. Other raw codes are remapped, and unknown ones become None.
            if (item.uiType != MenuUIType.None) {
                item.uiType = typeConverter.convertByType(item.uiType)
            }

            when (m.uiType) {
                //Date & time
                MenuUIType.DateTimeSetGroup -> {
                    item.value = currentValue.getCurrentValue(item.subCmd)
                    if (item.uiType == MenuUIType.List) {
                        // Here the fetched value is an index into the nested items: "1" shows the
                        // second nested caption, and no match gives an empty value.
                        item.valueId = item.value
                        item.item.forEachIndexed { i, item -> item.id = i.toString() }
                        item.value = item.item.find { it.id == item.valueId }?.let {
                            it.name
                        } ?: ""
                    }
                }
                //Time lapse settings
                MenuUIType.TimeLapse -> {
                    item.value = currentValue.getCurrentValue(item.subCmd)
                }
            }

            item.name = translate.getTranslateById(item.translateId, item.name)
        }

        // For list and time-lapse menus, a currentPosition of "2" shows the third item's
        // translated caption; other types show the raw position.
        m.currentValue = if (m.uiType == MenuUIType.List || m.uiType == MenuUIType.TimeLapse) {
            m.item.find { it.id == m.currentPosition }?.name ?: ""
        } else {
            m.currentPosition
        }
    }
}
