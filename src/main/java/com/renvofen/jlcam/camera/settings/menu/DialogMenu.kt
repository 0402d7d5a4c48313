/*
 * Menu subtype that carries an extra hint string alongside its base fields.
 */
package com.renvofen.jlcam.camera.settings.menu

class DialogMenu(uiType: Int, name: String, cmd: String, val hint: String) :
    Menu(uiType, name, cmd)
