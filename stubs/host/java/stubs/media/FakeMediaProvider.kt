// Stand-in for Android's media provider (MediaStore, authority "media"), written for this app's
// tests and start command: Robolectric has none. It answers MediaRepository's and MediaStorage's
// queries from the files on disk. Register it with
// Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY).
package stubs.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Rows are the files under the folder a `_data like 'prefix%'` selection names (under external
 * storage without a selection), or the one file of a `_data=?` selection or of an id URI; the
 * images and video collections keep only image or video files. Columns: _id, _data, date_added,
 * date_modified (seconds), _display_name, _size, mime_type. Sorted by date, newest first when the
 * sort order says desc. Content URIs ending in an _id it handed out can be opened for reading.
 */
class FakeMediaProvider : ContentProvider() {

    /** The _id given to each path, in the order the paths were first seen. */
    private val ids = LinkedHashMap<String, Long>()

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val columns = projection
            ?: arrayOf(BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED)
        val arg = selectionArgs?.firstOrNull().orEmpty()
        val id = uri.lastPathSegment?.toLongOrNull()
        val files = when {
            id != null -> listOfNotNull(pathOf(id)?.let { File(it) })
            selection == null -> walk(Environment.getExternalStoragePublicDirectory(""), "")
            selection.contains("like", true) -> {
                val prefix = arg.trimEnd('%')
                val start = File(prefix)
                walk(if (start.isDirectory) start else start.parentFile, prefix)
            }
            else -> listOf(File(arg))
        }.filter { it.isFile && kindMatches(uri, it) }.sortedBy { it.lastModified() }
        val rows = if (sortOrder?.contains("desc", true) == true) files.reversed() else files
        val cursor = MatrixCursor(columns)
        rows.forEach { file -> cursor.addRow(columns.map { valueOf(it, file) }) }
        return cursor
    }

    override fun getType(uri: Uri): String? =
        uri.lastPathSegment?.toLongOrNull()?.let { pathOf(it) }?.let { mimeOf(File(it)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = uri.lastPathSegment?.toLongOrNull()?.let { pathOf(it) }
            ?: throw FileNotFoundException(uri.toString())
        // The mode is ignored and files always open read-only, while MediaStore can open an app's
        // own items for writing.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** The app adds and removes album files on disk itself; nothing is written through here. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Nothing is removed and 0 is returned, whereas MediaStore deletes the matching rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Always 0 with no row changed, unlike MediaStore.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun walk(dir: File?, prefix: String): List<File> =
        dir?.walkTopDown()?.filter { it.path.startsWith(prefix) }?.toList() ?: emptyList()

    private fun kindMatches(uri: Uri, file: File): Boolean {
        val mime = mimeOf(file)
        return when {
            uri.path.orEmpty().startsWith(IMAGES) -> mime?.startsWith("image/") == true
            uri.path.orEmpty().startsWith(VIDEO) -> mime?.startsWith("video/") == true
            else -> true
        }
    }

    private fun valueOf(column: String, file: File): Any? = when (column) {
        BaseColumns._ID -> idOf(file.path)
        MediaStore.MediaColumns.DATA -> file.path
        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED -> file.lastModified() / 1000
        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
        MediaStore.MediaColumns.SIZE -> file.length()
        MediaStore.MediaColumns.MIME_TYPE -> mimeOf(file)
        else -> null
    }

    @Synchronized
    private fun idOf(path: String): Long = ids.getOrPut(path) { ids.size + 1L }

    @Synchronized
    private fun pathOf(id: Long): String? = ids.entries.firstOrNull { it.value == id }?.key

    private fun mimeOf(file: File): String? = MIME_TYPES[file.extension.lowercase()]

    companion object {
        private val IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.path.orEmpty()
        private val VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.path.orEmpty()
        private val MIME_TYPES = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "bmp" to "image/bmp",
            "gif" to "image/gif", "webp" to "image/webp",
            "avi" to "video/avi", "mp4" to "video/mp4", "mov" to "video/quicktime", "3gp" to "video/3gpp"
        )
    }
}
