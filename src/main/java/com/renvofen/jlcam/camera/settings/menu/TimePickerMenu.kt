/*
 * Menu subtype that carries a time string in hms.
 */
package com.renvofen.jlcam.camera.settings.menu

class TimePickerMenu(uiType: Int, name: String, cmd: String, val hms: String) :
    Menu(uiType, name, cmd)
