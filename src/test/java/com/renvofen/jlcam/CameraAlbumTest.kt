/*
 * Tests the camera album end to end, plus FileDownload on its own, against FakeCamera over HTTP.
 * Each test starts FakeCamera, empties the album folder and joins the camera's Wi-Fi. openAlbum
 * walks the real screens to CameraAlbumActivity, and the helpers read rows by tab (0 photos, 1
 * videos) from each CameraAlbumFragment's adapter. FakeCamera's request log shows which pages the
 * app asked for and what it printed. synchronized(camera) holds its answers, so a download stays
 * pending while the test cancels it or overlaps it with another. Downloads are saved as
 * _<time>_<name>.
 */
package com.renvofen.jlcam

import android.content.DialogInterface
import android.text.format.Formatter
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.camera.album.AlbumViewModel
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.album.CameraAlbumAdapter
import com.renvofen.jlcam.ui.camera.album.CameraAlbumFragment
import com.renvofen.jlcam.ui.camera.album.CameraAviMediaPreviewFragment
import com.renvofen.jlcam.ui.camera.album.CameraMediaPreviewFragment
import com.renvofen.jlcam.ui.camera.album.CopyCameraMediaPreviewFragment
import com.renvofen.jlcam.ui.camera.album.Downloader
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import com.renvofen.jlcam.ui.home.ConnectionFragment
import com.renvofen.jlcam.ui.home.album.MediaStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.camera.FakeCamera
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The camera album as the app reaches it (launcher, Connect, the camera preview's album
 * button) over the camera stand-in's 4 photos and 2 videos; downloads land in DCIM/FKCamera.
 */
@RunWith(RobolectricTestRunner::class)
class CameraAlbumTest {

    private val camera = FakeCamera()
    private lateinit var album: CameraAlbumActivity
    /**
     * Cleared before each test, so saved() lists only this test's downloads.
     */
    private val albumDir get() = File(MediaStorage.getPath())
    /**
     * A getter, so it reflects every delete the app makes on FakeCamera.
     */
    private val photos get() = camera.media.filter { !it.video }

    @Before
    fun setUp() {
        camera.start()
        albumDir.deleteRecursively()
        albumDir.mkdirs()
        TestHost.joinCameraWifi()
    }

    @After
    fun tearDown() = camera.stop()

    @Test
    fun listsPhotosAndVideosNewestFirstPageByPage() {
        // At 3 per page, 4 photos fill page 0 with 3 and page 1 with 1; page 2 comes back empty,
        // and the app must ask for no page after it.
        camera.pageSize = 3
        openAlbum()
        settle("the last photo page") { rows(0).size == 4 && pagesAsked("Photo") == listOf(0, 1, 2) }
        assertEquals(photos.map { it.name }, rows(0).map { it.fid })
        settle("the thumbnails") { (0..3).all { row(0, it).requireViewById<ImageView>(R.id.coverView).drawable != null } }
        photos.forEachIndexed { i, m ->
            assertEquals(Formatter.formatFileSize(album, m.file.length()), row(0, i).requireViewById<TextView>(R.id.sizeView).text)
        }
        // Half a second more must not bring another page request.
        TestHost.idleFor(500)
        assertEquals(listOf(0, 1, 2), pagesAsked("Photo"))

        // The video tab loads after this switch, yet must still list camera.media's videos in that
        // order; 2 videos at 3 per page give pages 0 and 1.
        camera.oldestFirst = true // newest first is the app's own order
        album.requireViewById<ViewPager>(R.id.albumViewPager).currentItem = 1
        settle("the videos") { rows(1).size == 2 && pagesAsked("Video") == listOf(0, 1) }
        assertEquals(camera.media.filter { it.video }.map { it.name }, rows(1).map { it.fid })
    }

    @Test
    fun selectsAllDownloadsWithCancelAndDeletes() {
        openAlbum()
        val all = photos
        selectAll()
        // The AlertDialog taken inside the lock is the download dialog; its negative button
        // cancels the batch while the first request still hangs.
        val progress = synchronized(camera) { // the stand-in answers nothing until the cancel is pressed
            menu(R.id.menu_camera_download)
            (ShadowDialog.getLatestDialog() as AlertDialog).also {
                assertTrue(it.isShowing)
                it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                TestHost.idleFor(10)
            }
        }
        // A cancelled batch reports all 4 photos as failed and saves nothing.
        settle("the cancelled batch") { (downloadEvent() as? AlbumViewModel.DownloadEvent.Complete)?.fail?.size == 4 }
        assertTrue(saved().isEmpty())

        selectAll()
        menu(R.id.menu_camera_download)
        // The second batch shows the same dialog instance again.
        assertTrue(progress.isShowing)
        settle("the downloads") { !progress.isShowing }
        // Each saved name is _time_name, sorted the same way saved() sorts.
        assertEquals(all.map { "_${it.time}_${it.name}" }.sorted(), saved())
        all.forEach { assertArrayEquals(it.file.readBytes(), File(albumDir, "_${it.time}_${it.name}").readBytes()) }
        // The dialog ends on 4/4 and 100%.
        assertEquals("4/4" to "100%", progress.requireViewById<TextView>(R.id.countTextView).text to
            progress.requireViewById<TextView>(R.id.positionTextView).text)
        // Every row shows its downloaded mark once the list redraws.
        settle("the marks") { (0..3).all { row(0, it).requireViewById<View>(R.id.downloadDoneView).isShown } }

        // The long press on row 3 starts selection without selecting it: the delete asks about 2
        // files, and rows 0 and 2 are the ones removed.
        row(0, 3).performLongClick()
        row(0, 0).performClick()
        row(0, 2).performClick()
        menu(R.id.menu_camera_delete)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(album.getString(R.string.delete_files_tips, "2"), ask.requireViewById<TextView>(android.R.id.message).text)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle("the delete") { rows(0).size == 2 }
        // FakeCamera itself has lost photos 0 and 2, and the rows follow its list.
        assertEquals(listOf(all[1], all[3]).map { it.name }, photos.map { it.name })
        assertEquals(photos.map { it.name }, rows(0).map { it.fid })
    }

    @Test
    fun photoPreviewSwipesPrintsDownloadsAndDeletesToTheEnd() {
        openAlbum()
        val all = photos
        row(0, 1).performClick()
        TestHost.idleFor(100)
        val preview = album.supportFragmentManager.findFragmentById(R.id.fragmentHostView) as CopyCameraMediaPreviewFragment
        val toolbar = preview.requireView().requireViewById<Toolbar>(R.id.toolbar)
        // The title is the one-based position over the count: row 1 of 4 gives 2/4.
        assertEquals("2/4", toolbar.title)
        preview.requireView().requireViewById<ViewPager>(R.id.viewPagerView).currentItem = 2
        assertEquals("3/4", toolbar.title)

        toolbar.menu.performIdentifierAction(R.id.menu_print, 0)
        settle("the print") { camera.prints.isNotEmpty() }
        // Printing the shown photo reaches FakeCamera as "camera <name>".
        assertEquals(listOf("camera ${all[2].name}"), camera.prints)
        toolbar.menu.performIdentifierAction(R.id.menu_download, 0)
        settle("the download") { saved().isNotEmpty() && downloadEvent() is AlbumViewModel.DownloadEvent.Complete }
        assertEquals(listOf("_${all[2].time}_${all[2].name}"), saved())

        // Deletes the shown photo four times, leaving 3, 2, 1 and 0. The first delete, at page 3
        // of 4, leaves 3/3; each further delete of the last page moves back one, giving 2/2, then
        // 1/1.
        val titles = (3 downTo 0).map { left ->
            toolbar.menu.performIdentifierAction(R.id.menu_delete, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle("the delete") { photos.size == left && rows(0).size == left }
            TestHost.idleFor(100)
            toolbar.title.toString()
        }
        assertEquals(listOf("3/3", "2/2", "1/1"), titles.take(3))
        // Deleting the last photo closes the preview but not the album screen.
        assertEquals(null, album.supportFragmentManager.findFragmentById(R.id.fragmentHostView))
        assertFalse(album.isFinishing)
    }

    @Test
    fun videoAsksToDownloadThenPlays() {
        openAlbum()
        album.requireViewById<ViewPager>(R.id.albumViewPager).currentItem = 1
        settle("the videos") { rows(1).size == 2 }
        val video = camera.media.first { it.video }
        row(1, 0).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // A video not yet on the phone asks for a download before it plays.
        assertEquals(album.getString(R.string.do_you_need_sty_phone_album), ask.requireViewById<TextView>(android.R.id.message).text)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle("the download") { rows(1)[0].downloaded }
        val file = File(albumDir, "_${video.time}_${video.name}")
        assertArrayEquals(video.file.readBytes(), file.readBytes())

        // Once downloaded, a click opens AviPlayerActivity with the saved file's path in the path
        // extra.
        row(1, 0).performClick()
        val player = TestHost.follow(album, AviPlayerActivity::class.java).get()
        assertEquals(file.path, player.intent.getStringExtra("path"))
    }

    @Test
    fun previewsKeepTheirItemsWhenTheScreenIsRecreated() {
        // Built here rather than through openAlbum, so recreate() works on this controller; album
        // is read again after each recreate.
        val screen = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup()
        fun recreate() { screen.recreate(); album = screen.get(); TestHost.idleFor(100) }
        album = screen.get()
        settle("the photos") { rows(0).size == 4 }
        row(0, 1).performClick()
        TestHost.idleFor(100)
        recreate()
        val toolbar = album.requireViewById<Toolbar>(R.id.toolbar)
        // The recreated screen restores the preview at 2/4; the toolbar's navigation ImageButton
        // closes it.
        assertEquals("2/4", toolbar.title)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        TestHost.idleFor(100)
        assertEquals(null, album.supportFragmentManager.findFragmentById(R.id.fragmentHostView))

        // The single photo and video previews, each deleting its downloaded file after a rotation.
        val files = listOf(photos[0], camera.media.first { it.video }).map { m -> File(albumDir, m.name).apply { writeBytes(m.file.readBytes()) } }
        // The single previews are started on the copied photo and video files, at positions 1 and
        // 2.
        CameraMediaPreviewFragment.start(album.supportFragmentManager, R.id.fragmentHostView, AlbumItem().apply { filePath = files[0].path }, 1, false)
        TestHost.idleFor(100)
        recreate()
        (album.supportFragmentManager.findFragmentById(R.id.fragmentHostView) as CameraMediaPreviewFragment).onDelete()
        CameraAviMediaPreviewFragment.start(album.supportFragmentManager, R.id.fragmentHostView, AlbumItem().apply { filePath = files[1].path }, 2)
        TestHost.idleFor(100)
        recreate()
        (album.supportFragmentManager.findFragmentById(R.id.fragmentHostView) as CameraAviMediaPreviewFragment).onDelete()
        // Both files are gone, so each preview kept its item across recreation.
        assertEquals(listOf(false, false), files.map { it.exists() })
    }

    @Test
    fun downloaderClosesItsDialogAfterEachBatch() {
        // Downloader runs on a fresh album screen; each addTask batch must end with its dialog
        // closed.
        val downloader = Downloader(Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get())
        photos.take(2).forEach { m ->
            val file = File(albumDir, m.name)
            downloader.addTask(mutableListOf(FileDownload.Task(CameraApi.getDownloadUrl(m.name), file, AlbumItem())))
            // Read right after addTask, so it is this batch's dialog.
            val dialog = ShadowDialog.getLatestDialog()
            settle("the download") { downloader.downloadEvent.value is AlbumViewModel.DownloadEvent.Complete && !dialog.isShowing }
            assertArrayEquals(m.file.readBytes(), file.readBytes())
        }
    }

    @Test
    fun downloadsFailOnAGoneCameraOrAShortFileAndKeepAFileOfUnknownLength() {
        val bytes = photos[0].file.readBytes()
        // Bound on camera.host with a backlog of 2, on a port the system picks.
        val server = ServerSocket(0, 2, InetAddress.getByName(camera.host))
        thread(isDaemon = true) { // "/short" reports twice the length it sends, "/whole" reports none
            // Serves exactly two connections, one for each task whose URL points at this server.
            repeat(2) {
                server.accept().use { s ->
                    val request = s.getInputStream().bufferedReader()
                    val path = request.readLine()
                    // Skips the request headers up to the blank line.
                    while (!request.readLine().isNullOrEmpty()) Unit
                    // "short" declares twice the body it sends; "whole" sends Connection: close
                    // and no length, so only the end of the stream marks the end of its body.
                    val length = if ("short" in path) "Content-Length: ${bytes.size * 2}" else "Connection: close"
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\n$length\r\n\r\n".toByteArray() + bytes)
                }
            }
        }
        // Stopping FakeCamera makes the camera's own download URL unreachable for gone.
        camera.stop()
        val gone = task(CameraApi.getDownloadUrl(photos[0].name))
        val (short, whole) = listOf("short", "whole").map { task("http://${camera.host}:${server.localPort}/$it") }
        val done = batches()
        done.first.addTask(listOf(gone, short, whole))
        settle("the batch") { done.second.isNotEmpty() }
        // One batch ends: whole succeeds, while gone and short fail, in task order.
        assertEquals(listOf(listOf(whole) to listOf(gone, short)), done.second)
        assertArrayEquals(bytes, whole.save.readBytes())
        // The short body leaves no file and no downloaded mark.
        assertFalse(short.save.exists() || short.item.downloaded)
        server.close()
    }

    @Test
    fun aNewDownloadBatchEndsAfterAllItsFilesAndReleaseEndsItsThread() {
        val (first, second) = photos.take(2).map { task(CameraApi.getDownloadUrl(it.name)) }
        // Live threads named pool-…, the default naming of Executors' thread factory.
        val pools = { Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.startsWith("pool-") }.toSet() }
        val before = pools()
        val done = batches()
        synchronized(camera) { // the stand-in answers nothing while held
            done.first.addTask(listOf(first))
            TestHost.waitFor("the first request") { camera.requests.any { it.endsWith(photos[0].name) } }
            done.first.addTask(listOf(first, second)) // the first batch's request ends after this one starts
        }
        settle("the second batch") { done.second.isNotEmpty() }
        TestHost.idleFor(500)
        // Even after 500 ms more, only one batch end is reported, with both tasks and no failures.
        assertEquals(listOf(listOf(first, second) to listOf<FileDownload.Task>()), done.second)
        done.first.release()
        // After release, the pool threads this test started must end.
        TestHost.waitFor("the download thread to end") { (pools() - before).isEmpty() }
    }

    @Test
    fun albumItemsOfOneFileAreOneInAHashSet() {
        val item = AlbumItem().apply { fid = "IMG_0001.JPG" }
        val set = hashSetOf(item)
        item.select = true
        // select changes after the item enters the set, yet the item is still found and removed,
        // and a new item with the same fid matches it.
        assertTrue(AlbumItem().apply { fid = item.fid } in set && set.remove(item))
    }

    /**
     * The save file is named after the URL's last segment, after any '=', e.g. .../whole -> whole.
     */
    private fun task(url: String) = FileDownload.Task(url, File(albumDir, url.substringAfterLast('/').substringAfter('=')), AlbumItem())

    /** A downloader and the success and fail lists of each batch it ends. */
    private fun batches(): Pair<FileDownload, List<Pair<List<FileDownload.Task>, List<FileDownload.Task>>>> {
        // Each onAllTaskComplete call adds copies of both lists.
        val ends = ArrayList<Pair<List<FileDownload.Task>, List<FileDownload.Task>>>()
        return FileDownload(object : FileDownload.Event {
            override fun onAllTaskComplete(success: ArrayList<FileDownload.Task>, fail: ArrayList<FileDownload.Task>) {
                ends.add(success.toList() to fail.toList())
            }
            override fun onTaskProgress(url: String, progress: Float, taskIndex: Int, taskCount: Int) = Unit
            override fun onTaskComplete(url: String, save: File) = Unit
        }) to ends
    }

    /** Launcher -> Connect -> camera preview -> its album button; waits for the first photos. */
    private fun openAlbum() {
        val main = TestHost.launch().get()
        TestHost.joinCameraWifi()
        // Connect is pressed only after the home screen marks the camera's Wi-Fi.
        TestHost.waitFor("the camera's Wi-Fi icon") { main.requireViewById<View>(R.id.iv_wifi_state).isSelected }
        main.supportFragmentManager.fragments.filterIsInstance<ConnectionFragment>().single()
            .requireView().requireViewById<View>(R.id.connectButton).performClick()
        TestHost.waitFor("the camera preview") { shadowOf(main).peekNextStartedActivity() != null }
        val preview = TestHost.follow(main, CameraPreviewActivity::class.java).get()
        preview.requireViewById<View>(R.id.previewAlbumButton).performClick()
        album = TestHost.follow(preview, CameraAlbumActivity::class.java).get()
        settle("the photos") { rows(0).isNotEmpty() }
    }

    /** Waits for [done], letting the app's clock run so frames lay the lists out. */
    private fun settle(what: String, done: () -> Boolean) = TestHost.waitFor(what) { TestHost.idleFor(50); done() }

    /**
     * Tabs are told apart by the fragment's id argument, which is the tab index + 1.
     */
    private fun list(tab: Int) = album.supportFragmentManager.fragments.filterIsInstance<CameraAlbumFragment>()
        .single { it.requireArguments().getInt("id") == tab + 1 }.requireView().requireViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Empty while the adapter is not set.
     */
    private fun rows(tab: Int) = (list(tab).adapter as CameraAlbumAdapter?)?.data.orEmpty()

    /** The laid-out row [i] (a changed list has none until the next frame). */
    private fun row(tab: Int, i: Int): AlbumItemView {
        TestHost.idleFor(50)
        // The !! fails the test when row i has no laid-out view holder.
        return list(tab).findViewHolderForAdapterPosition(i)!!.itemView as AlbumItemView
    }

    private fun menu(id: Int) = album.requireViewById<Toolbar>(R.id.albumToolbar).menu.performIdentifierAction(id, 0)

    private fun selectAll() {
        row(0, 0).performLongClick()
        menu(R.id.menu_camera_select_all)
        // Every check must be both shown and checked before selectAll returns.
        settle("the checks") { (0..3).all { row(0, it).requireViewById<CheckBox>(R.id.checkboxView).run { isShown && isChecked } } }
    }

    private fun downloadEvent() = ViewModelProviders.of(album).get(AlbumViewModel::class.java).downloadEvent.value

    /**
     * orEmpty covers list() returning null when the folder is missing.
     */
    private fun saved() = albumDir.list().orEmpty().sorted()

    /** The page numbers the app asked for in the photo or video tab, in order. */
    private fun pagesAsked(type: String) = camera.requests.filter { it.startsWith("Storage?GetFilePage") && it.endsWith("type=$type") }
        .map { it.substringAfter('=').substringBefore('&').toInt() }
}
