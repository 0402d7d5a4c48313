/*
 * Menu subtype whose mutable isCheck holds an on/off state.
 */
package com.renvofen.jlcam.camera.settings.menu

class SwitchMenu(uiType: Int, name: String, cmd: String, var isCheck: Boolean) :
    Menu(uiType, name, cmd)
