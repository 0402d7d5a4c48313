/*
 * Camera mode name strings; isMediaMode is true only for PHOTO and VIDEO.
 */
package com.renvofen.jlcam.camera

object CameraMode {
    const val SETUP="Setup"
    const val CAMERA="Camera"
    const val PHOTO="PhotoCapture"
    const val VIDEO="VideoCapture"
    const val STORAGE="Storage"
    fun isMediaMode(mode:String):Boolean=PHOTO==mode || VIDEO==mode
}
