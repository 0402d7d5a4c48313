/*
 * A confirm-dialog preference with an extra processingText, empty by default.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class ResetPreference(msg: String, val processingText: String = ""): ConfirmDialogPreference(msg) {

}
