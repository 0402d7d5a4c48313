/*
 * A Gson model of one page of a file listing, with the page number, the total file count and the
 * items on that page.
 */
package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.AlbumItem

class MediaFiles {
    @SerializedName("page")
    var page = 0
        private set

    @SerializedName("number_of_files")
    var totalSize = 0
        private set

    @SerializedName("fs")
    val files: List<AlbumItem> = emptyList()
}
