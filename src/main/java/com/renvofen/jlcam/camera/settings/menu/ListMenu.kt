/*
 * Menu subtype holding selectable Property options and the chosen index, listWhich.
 */
package com.renvofen.jlcam.camera.settings.menu

class ListMenu(uiType: Int, name: String, cmd: String, val list: Array<Property>,var listWhich: Int) :
    Menu(uiType, name, cmd)
