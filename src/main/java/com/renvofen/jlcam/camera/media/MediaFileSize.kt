/*
 * Holds photo and video counts filled in by Gson. The private setters make both read-only to
 * callers.
 */
package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName

class MediaFileSize {
    @SerializedName("NumberOfJPG")
    var photo = 0
        private set

    @SerializedName("NumberOfAVIS")
    var video = 0
        private set
}
