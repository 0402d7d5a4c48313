@file:JvmName("TimePreferencesDialog2Kt")

package com.renvofen.jlcam.ui.camera.settings.sub

/**
 * Positions passed to getValue; SEC as 0 is also the initial index.
 */
const val HOUR = 2
const val MIN = 1
const val SEC = 0
