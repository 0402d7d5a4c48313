/*
 * Integer codes that tell image media apart from video media.
 */
package com.renvofen.jlcam.camera.media

object MediaType {
    const val Image = 1
    const val Video = 2
}
