/*
 * Declares VideoPlayer, whose play method has an empty body.
 */
package com.renvofen.jlcam.ui.home.album

class VideoPlayer {
    fun play() {

    }
}
