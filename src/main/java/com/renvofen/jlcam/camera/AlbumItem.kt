/*
 * One media file on the camera, read by Gson from short JSON keys and shown in both the album list
 * and the media preview. The preview getters return the local filePath once downloaded is true,
 * and the camera's remote coverUrl or fileUrl before that. Identity depends on fid alone, so items
 * with the same fid count as the same file in sets and list lookups.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.text.format.Formatter

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.media.PreviewItem

class AlbumItem : AlbumItemView.ItemData, PreviewItem {
    var itemPosition = 0
    var downloaded = false
    var select = false

    var coverUrl = ""
    var fileUrl = ""
    var filePath = ""

    override fun getPreviewCoverUrl(): String = if (downloaded) {
            filePath
        } else {
            coverUrl
        }
    override val path: String
        get() = filePath
    override fun getPreviewUrl(): String = if (downloaded) {
            filePath
        } else {
            fileUrl
        }
    override fun isPreviewVideo(): Boolean = type == CameraApi.MEDIA_TYPE_VIDEO
    override val image: String
        get() = coverUrl

    override val isChecked: Boolean
        get() = select

    @SerializedName("dt")
    var modifiyTime = 0L

    @SerializedName("s")
    var size = 0L

    @SerializedName("t")
    var type = 0

    override fun getSizeText(context: Context): String {
        return Formatter.formatFileSize(context, size)
    }

    override val isDownload get() = downloaded

    @SerializedName("n")
    private var fileName = ""

    fun setFileName(fileName: String) {
        this.fileName = fileName
    }

    /**
     * Puts the modification time in front of the raw name, so modifiyTime 1700 with name a.jpg
     * gives "_1700_a.jpg".
     */
    fun getFileName(): String {
        return "_" + modifiyTime + "_" + fileName
    }

    @SerializedName("fid")
    var fid = ""

    /**
     * A null argument or one of another type returns false; otherwise only fid is compared.
     */
    override fun equals(other: Any?): Boolean {
        other?.run {
            if (other is AlbumItem && this@AlbumItem.fid == other.fid) {
                return true
            }
        }
        return false
    }

    /**
     * Hashes only fid, as equals compares only fid.
     */
    override fun hashCode(): Int {
        return fid.hashCode()
    }
}
