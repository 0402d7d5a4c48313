/*
 * Holds a private IjkMediaPlayer instance created when the class is constructed.
 */
package com.renvofen.jlcam.ui.media

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class MediaPlayer {

    private val player = IjkMediaPlayer();
}
