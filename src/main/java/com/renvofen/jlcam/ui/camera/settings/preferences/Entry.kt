/*
 * Holds one list choice: its display name, stored value and caption.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

data class Entry(val name: String, val value: String, val caption: String)
