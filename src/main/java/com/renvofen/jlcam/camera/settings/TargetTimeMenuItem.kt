/*
 * Name and command pair held in MenuItem.targetMenuItem.
 */
package com.renvofen.jlcam.camera.settings

class TargetTimeMenuItem(val name: String, val cmd: String)
