/*
 * Gson model for a JSON object under "Menu Description" that wraps a "Menu" array; menuList
 * returns an empty list when that object is absent.
 */
package com.renvofen.jlcam.camera.settings.parser

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.settings.Menu

class MenuList {
    @SerializedName("Menu Description")
    private var menuDescription: MenuDescription? = null
    val menuList: List<Menu>
        get() = menuDescription?.menuList ?: emptyList()

    private class MenuDescription {
        @SerializedName("Menu")
        val menuList: List<Menu> = emptyList()
    }
}
