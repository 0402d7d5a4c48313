package com.renvofen.jlcam.camera

/**
 * Wraps an AlbumItem list; isLastPage holds when fewer than 20 items are present.
 */
class MediaListModel {
    private val fs: ArrayList<AlbumItem> = ArrayList()
    val list:ArrayList<AlbumItem>
        get() =  fs
    val isLastPage:Boolean
        get() = fs.size < 20
}
