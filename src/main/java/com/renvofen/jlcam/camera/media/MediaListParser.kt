/*
 * Gson fills the private media list from the JSON key media. getList then merges every entry's fs
 * items into one new list, sorted newest modifiyTime first.
 */
package com.renvofen.jlcam.camera.media

import com.renvofen.jlcam.camera.AlbumItem

class MediaListParser {

    private val media = ArrayList<Media>()

    @Suppress("UNUSED")
    private class Media {
        val fs = ArrayList<AlbumItem>()
    }

    fun getList() : List<AlbumItem> {
        val list = ArrayList<AlbumItem>()
        media.forEach { list.addAll(it.fs) }
        return list.sortedByDescending { it.modifiyTime }
    }
}
