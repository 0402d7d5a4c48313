/*
 * Reads image or video rows from the MediaStore, newest first, optionally limited to files whose
 * stored path starts with a given prefix, and converts each row with a caller-supplied mapper. The
 * public getters only choose the collection URI. The internal query runs the work on the IO
 * dispatcher, and the private query reads the cursor into Media values.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * path is used as a LIKE prefix: for example "/a/b" becomes the argument "/a/b%". An empty path
 * means no filter.
 */
class MediaRepository(context: Context, private val path: String = "") {
    private val appContext = context.applicationContext


    data class Media(val path: String, val date: Long, val isVideo: Boolean)

    suspend fun <T> getImage(map: (Media) -> T): List<T> {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return query(uri, map)
    }

    suspend fun <T> getVideo(map: (Media) -> T): List<T> {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        return query(uri, map)
    }

    internal suspend fun <T> query(uri: Uri, map: (Media) -> T): List<T> = withContext(Dispatchers.IO) {
        query(uri).map(map)
    }

    private fun query(uri: Uri): List<Media> {
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
        )
        // Without a path prefix no filter is applied, so all media are returned
        val selection = if (path.isEmpty()) null else MediaStore.Images.Media.DATA + " like ?"
        // Both collections are read through the column names of MediaStore.Images.Media. isVideo
        // is true only when the URI equals the video collection URI; any other URI gives false.
        val video = uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val selectionArgs = if (path.isEmpty()) null else arrayOf("$path%")

        val sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc"
        val cursor = appContext.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
        // A null cursor yields an empty list, and use closes the cursor. If reading throws, the
        // rows collected before the failure are still returned.
        return cursor?.use {
            val columnIndexPath = it.getColumnIndex(MediaStore.Images.Media.DATA)
            val columnIndexDate = it.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
            val list = mutableListOf<Media>()
            try {
                while (it.moveToNext()) {
                    // A row without a path is skipped, so it does not end the list.
                    val data = it.getString(columnIndexPath) ?: continue
                    val date = it.getLong(columnIndexDate)
                    list.add(Media(data, date, video))
                }
            } catch (e: Exception) {
            }
            list
        } ?: emptyList()
    }
}
