/*
 * Integer codes for the camera button's mode: video recording or photo capture.
 */
package com.renvofen.jlcam.ui.camera

object CameraAction {
    const val VIDEO = 1//视频录制
    const val CAPTURE = 2//照相
}
