/*
 * A confirm-dialog preference that also carries an optional processing text, which is empty by
 * default.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class FormatPreference(msg: String, val processingText: String = "") : ConfirmDialogPreference(msg)
