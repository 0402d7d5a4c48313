/*
 * Data pair of a display name and an id; equality compares both fields.
 */
package com.renvofen.jlcam.camera.settings.menu

data class Property(val name: String, val id: String)
