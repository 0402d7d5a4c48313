/*
 * Models a settings menu and its items as Gson reads them from JSON, with each SerializedName key
 * naming the JSON field. A Menu holds a list of MenuItem, and each MenuItem can hold nested items
 * of its own. MenuBuilder fills the display fields (currentPosition, currentValue, summary, uiType
 * and item ids) after parsing, and updateValue later moves the selection by index.
 */
package com.renvofen.jlcam.camera.settings

import com.google.gson.annotations.SerializedName

class Menu {
    @SerializedName("Caption")
    var name = ""

    @SerializedName("ui type")
    var uiType = MenuUIType.None

    @SerializedName("Caption Trans Idx")
    val translateId: Int = -1

    @SerializedName("get cmd")
    val cmd: String = ""

    var currentPosition = "0"
    var currentValue = ""
    var summary = ""

    val item: List<MenuItem> = listOf()
    /**
     * Text that does not parse reads as 0, so "x" selects the first item just as "0" does.
     */
    val currentPositionInt
        get() = currentPosition.toIntOrNull() ?: 0

    /**
     * Stores the new position, then takes the caption of the item at that index; "5" with three
     * items leaves currentValue empty.
     */
    fun updateValue(id: String) {
        currentPosition = id
        val value = item.getOrNull(currentPositionInt)
        currentValue = value?.name ?: ""
    }

    override fun toString(): String {
        return "name:$name , uiType:$uiType , translateId:$translateId , cmd:$cmd , currentPosition:$currentPosition , item:$item"
    }

    /**
     * Reads the first item, so it throws on a menu with no items.
     */
    val subCmd: String
        get() = item.first().subCmd

    class MenuItem {
        @SerializedName("data description 2")
        lateinit var subItem1: SubItem
        @SerializedName("data description 3")
        lateinit var subItem2: SubItem
        var targetMenuItem: TargetTimeMenuItem? = null
        @SerializedName("Caption")
        var name = ""
            get() {
                // A Number of 3 with Caption "min" reads as "3 min"; -1 means no prefix is added.
                return if (number == -1) field else "$number $field"
            }
        @SerializedName("Caption Trans Idx")
        val translateId: Int = -1
        @SerializedName("Number")
        private var number: Int = -1
        @SerializedName("ui type")
        var uiType = MenuUIType.None
        var id = "0"
        var value = ""
        var valueId = "0"

        @SerializedName("get cmd")
        val subCmd: String = ""
        val item: List<MenuItem> = listOf()
        override fun toString(): String {
            return "[name:$name , id:$id , translateId:$translateId]"
        }

        /**
         * Same lookup as Menu.updateValue, but over this item's nested items and with an Int
         * index.
         */
        fun updateValue(id: Int) {
            valueId = "$id"
            val value = item.getOrNull(id)
            this.value = value?.name ?: ""
        }

        class SubItem {
            @SerializedName("Caption")
            var name = ""

            @SerializedName("Caption Trans Idx")
            val translateId: Int = -1

            @SerializedName("get cmd")
            val cmd: String = ""
        }
    }
}
