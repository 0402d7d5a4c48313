package com.renvofen.jlcam.camera.settings.menu

/*
* name   描述
* cmd    指令
*/
open class Menu(val uiType: Int, val name: String, val cmd: String) {
    /**
     * Starts empty and can be set after construction, unlike the constructor fields.
     */
    var summary: String = ""
}
