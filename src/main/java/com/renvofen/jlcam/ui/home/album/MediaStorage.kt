/*
 * Manages one album directory under the public DCIM folder, builds file paths inside it, opens
 * media in a viewer app, and deletes files. After a deletion it notifies registered listeners and
 * the media scanner. The directory is resolved once, when the object is first accessed. If the
 * directory cannot be found or created, rootDir stays null and the path helpers return empty,
 * return false or throw. Listeners are tied to a lifecycle owner and are removed when that owner
 * is destroyed.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.renvofen.jlcam.app.AppContext

import java.io.File

import kotlin.LazyThreadSafetyMode

import unnamed.MLog

object MediaStorage {
    private const val LOCAL_ALBUM_DIR = "FKCamera"
    private const val OLD_LOCAL_ALBUM_DIR = "FKCamera"
    private var rootDir: String? = null
    /**
     * Finds the MediaStore Files row whose DATA equals path and builds a content URI from its _ID.
     * Returns null when no row matches, when the cursor is null or when the query throws. The
     * cursor is closed in finally on every path.
     */
    private fun getUri(cr: ContentResolver, path: String): Uri? {
        var cur: Cursor? = null
        try {
            cur = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Images.ImageColumns._ID), MediaStore.Images.ImageColumns.DATA + "=?",
                arrayOf(path), null
            )
            if (cur == null || !cur.moveToFirst()) {
                return null
            }
            return MediaStore.Files.getContentUri(
                "external",
                cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID)).toLong()
            )
        } catch (e: Exception) {
            return null
        } finally {
            cur?.close()
        }
    }

    /**
     * On API 24 and above, a MediaStore content URI is returned, because file URIs handed to other
     * apps are rejected there. Below that level a file URI is built directly and is never null.
     */
    fun getUri(context: Context, path: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) getUri(context.contentResolver, path) else Uri.fromFile(
            File(path)
        )
    }

    fun view(context: Context, path: String, isVideo: Boolean) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) getUri(context.contentResolver, path) else Uri.fromFile(
            File(path)
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "${if (isVideo) "video" else "image"}/*")
        context.startActivity(intent)
    }

    init {
        checkRootDir()
    }

    fun scan(files: Array<String>) {
        MediaScannerConnection.scanFile(AppContext.get(), files, null, null)
    }

    /**
     * Runs only from init, so a failed mkdirs is not retried. rootDir is set only when the
     * directory already exists or was just created.
     */
    private fun checkRootDir() {
        if (rootDir == null) {
            val pictures = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                LOCAL_ALBUM_DIR
            )
            if (!pictures.exists()) {
                if (pictures.mkdirs()) {
                    rootDir = pictures.absolutePath
                }
            } else {
                rootDir = pictures.absolutePath
            }
        }
    }

    /**
     * Returns an empty string when the album directory is unavailable.
     */
    fun getPath(): String {
        return rootDir ?: ""
    }

    fun getMediaFile(name: String): String {
        return "$rootDir/$name"
    }

    /**
     * Only the last path segment counts: "a/b.jpg" checks rootDir/b.jpg. Returns false when
     * rootDir is null.
     */
    fun exists(name: String): Boolean {
        return rootDir?.let { dir -> File(dir, getFileName(name)).exists() } ?: false
    }

    fun createMediaFile(name: String): File {
        // Callers get an exception instead of a file when the album directory could not be set up.
        val dir = rootDir ?: throw  IllegalArgumentException("rootDir == null")
        return File(dir, getFileName(name))
    }

    /**
     * The results of the deletions are ignored. Listeners are notified first, then the paths are
     * rescanned so the MediaStore can update its entries.
     */
    fun deleteMediaFile(context: Context, paths: Array<String>) {
        paths.forEach {
            File(it).delete()
        }
        notifyDeleteEvent(paths)
        scan(paths)
    }


    /**
     * The list is created lazily without locking, on first use.
     */
    internal val observerEvents by lazy(LazyThreadSafetyMode.NONE) { mutableListOf<MediaDataChangeEvent>() }

    private fun notifyDeleteEvent(paths: Array<String>) {
        observerEvents.forEach {
            it.onMediaFileDelete(paths)
        }
    }

    private fun notifyAddEvent(path: String) {
        observerEvents.forEach {
            it.onMediaFileAdd(path)
        }
    }

    /**
     * The event is added right away. The lifecycle observer removes itself and one occurrence of
     * the event on ON_DESTROY, so registering the same event twice needs two destroys to clear it.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, event: MediaDataChangeEvent) {
        observerEvents.add(event)
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY)
                    source.lifecycle.removeObserver(this)
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    MLog.d("MediaStorage:removeObserver:$event")
                    observerEvents.remove(event)
                }
            }
        })
    }

    /**
     * "/x/y.mp4" gives "y.mp4". With no separator, lastIndexOf returns -1, so the start index is 0
     * and the whole name is kept.
     */
    private fun getFileName(name: String): String {
        return name.substring(name.lastIndexOf(File.separatorChar) + 1)
    }

    interface MediaDataChangeEvent {
        fun onMediaFileDelete(paths: Array<String>)
        fun onMediaFileAdd(path: String)
    }

}
