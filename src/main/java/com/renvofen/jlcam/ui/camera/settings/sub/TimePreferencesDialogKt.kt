@file:JvmName("TimePreferencesDialogKt")

package com.renvofen.jlcam.ui.camera.settings.sub

/**
 * Dialog layouts matched in when blocks; any other value falls back to the full format.
 */
const val TYPE_HOUR_MIN = 2
const val TYPE_HOUR_MIN_SEC = 1
const val TYPE_MIN_SEC = 3
