/*
 * Tests the phone-side album and local printing under Robolectric's native graphics, so bitmaps
 * hold real pixels. Each test starts with an emptied MediaStorage folder and a FakeMediaProvider
 * registered for the MediaStore authority. Files written there are then listed, opened, shared,
 * deleted and printed through MainActivity's photos page. The print test sets FakeCamera's print
 * flags and refusals and reads its log of jobs and uploaded bytes. ImagePrint and MjpegAviDecoder
 * are also checked directly with small worked inputs, and the helpers at the end find album pages
 * and visible rows and poll while idling the main looper.
 */
package com.renvofen.jlcam

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.Options
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.ImagePrint
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.player.ijk.AviPlayerActivity
import com.renvofen.jlcam.ui.camera.album.PreviewActivity
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.album.AlbumFragment
import com.renvofen.jlcam.ui.home.album.AlbumItemView
import com.renvofen.jlcam.ui.home.album.MediaStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.camera.FakeCamera
import stubs.camera.FakeCameraData
import stubs.media.FakeMediaProvider
import java.io.File

/** The phone album and local print, with the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneAlbumTest {

    private val camera = FakeCamera()
    /**
     * This is a getter, so each use reads MediaStorage.getPath() again and recreates the folder.
     * check() fails at once on an empty path.
     */
    private val album get() = File(MediaStorage.getPath().also { check(it.isNotEmpty()) }).apply { mkdirs() }

    @Before
    fun setUp() {
        album.listFiles()!!.forEach { it.delete() } // the folder outlives a test: start it empty
        // Registered in every test, so the app's MediaStore queries reach FakeMediaProvider.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() = camera.stop()

    @Test
    fun phoneAlbumListsSelectsSharesDeletesAndOpens() {
        val now = System.currentTimeMillis()
        val photos = (1..3).map { i ->
            File(album, "IMG_000$i.JPG").apply {
                // Modification times are one minute apart: IMG_0001 is the oldest (now − 3 min)
                // and IMG_0003 the newest (now − 1 min). Newest-first order is therefore the list
                // reversed.
                writeBytes(FakeCameraData.jpeg(64, 48, "P$i", i)); setLastModified(now - 60_000L * (4 - i))
            }
        }
        // A red first frame, then cyan ones: the cover must be red.
        val frames = List(3) { FakeCameraData.jpeg(64, 48, "F$it", if (it == 0) 0 else 3) }
        val videos = (1..2).map { i ->
            File(album, "VID_000$i.AVI").apply {
                // Each video holds three frames at 250_000 per frame. VID_0002 is 30 s newer than
                // VID_0001.
                writeBytes(FakeCameraData.avi(64, 48, frames, 250_000)); setLastModified(now - 30_000L * (3 - i))
            }
        }
        val main = TestHost.launch().get()
        val view = openPhotos(main)
        val list = page(main, 1)
        // rows() sees only laid-out views, so waiting for three rows also waits for layout.
        until("photo rows") { rows(list).size == 3 }
        assertEquals(photos.reversed().map { it.path }, rows(list).map { it.data!!.filePath })

        // Clicking the second row must open the preview on page index 1.
        rows(list)[1].performClick()
        val preview = TestHost.follow(main, PreviewActivity::class.java).get()
        until("preview") { preview.findViewById<ViewPager?>(R.id.viewPagerView)?.currentItem == 1 }

        val toolbar = view.find<Toolbar>(R.id.toolbar)
        val select = view.find<View>(R.id.selectActionButton)
        select.performClick()
        toolbar.menu.performIdentifierAction(R.id.menu_done_all, 0)
        until("all rows checked") { rows(list).all { it.check.visibility == View.VISIBLE && it.check.isChecked } }
        toolbar.menu.performIdentifierAction(R.id.menu_share, 0)
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // The shared URIs, read back through the content resolver, must yield the photo bytes
        // newest first.
        assertEquals(photos.reversed().map { it.readBytes().toList() },
            share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map {
                main.contentResolver.openInputStream(it)!!.use { s -> s.readBytes().toList() }
            })

        select.performClick()
        assertEquals(View.VISIBLE, toolbar.visibility)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertEquals(View.GONE, toolbar.visibility)
        until("selection left") { rows(list).all { it.check.visibility == View.GONE } }

        select.performClick()
        until("checkboxes") { rows(list).all { it.check.visibility == View.VISIBLE } }
        // Row 0 is the newest photo, photos[2], so deleting it leaves photos[1] and then
        // photos[0].
        rows(list)[0].performClick()
        toolbar.menu.performIdentifierAction(R.id.menu_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("row dropped") { !photos[2].exists() && rows(list).map { it.data!!.filePath } == listOf(photos[1].path, photos[0].path) }

        view.find<TabLayout>(R.id.tabLayoutView).getTabAt(1)!!.select()
        val videoList = page(main, 2)
        // Covers load asynchronously, so the wait also requires every row to have a bitmap.
        until("video covers") { rows(videoList).size == 2 && rows(videoList).all { it.cover() != null } }
        assertEquals(videos.reversed().map { it.path }, rows(videoList).map { it.data!!.filePath })
        // A ratio above 1.3 shows the red first frame was used. A cover from the cyan frames would
        // have almost no red and fall well below 1.
        rows(videoList).forEach { assertTrue("first frame as cover", redness(it.cover()!!) > 1.3) }
        rows(videoList)[0].performClick()
        val play = shadowOf(main).nextStartedActivity
        assertEquals(AviPlayerActivity::class.java.name, play.component!!.className)
        // Row 0 is the newer video, VID_0002, which is videos[1].
        assertEquals(videos[1].path, play.getStringExtra("path"))
    }

    @Test
    fun localPrintFollowsFlagsUploadsAndPrints() {
        // Both print flags start off, so once the menu has been read the print button must be
        // hidden.
        camera.localPrint = false
        camera.remotePrint = false
        camera.start()
        TestHost.joinCameraWifi()
        val controller = TestHost.launch()
        val main = controller.get()
        val view = openPhotos(main)
        val print = view.find<View>(R.id.printActionButton)
        until("flags read, button hidden") { "Setup?GetMenuJson" in camera.requests && print.visibility == View.GONE }
        camera.localPrint = true
        camera.remotePrint = true
        // After the flags change, rejoining the Wi-Fi comes before the button appears.
        TestHost.joinCameraWifi()
        until("print button") { print.visibility == View.VISIBLE }
        val tabs = view.find<TabLayout>(R.id.tabLayoutView)
        tabs.getTabAt(1)!!.select()
        // The print button shows on tab 0 only, not on tab 1.
        assertEquals(View.GONE, print.visibility)
        tabs.getTabAt(0)!!.select()
        assertEquals(View.VISIBLE, print.visibility)

        val pic = File(album, "IMG_0100.JPG").apply { writeBytes(FakeCameraData.jpeg(800, 480, "PRINT", 1)) }
        val picked = Intent().setData(MediaStorage.getUri(main, pic.path))
        // Clicks print, checks that it asks for content, runs before(), then returns the picked
        // picture's URI as an OK result.
        fun pick(before: () -> Unit = {}) {
            print.performClick()
            val request = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            before()
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked)
        }
        pick()
        // The stand-in logs the job only when the checksum and size match the uploaded YUV.
        until("print job") { camera.prints.isNotEmpty() }
        // The 800x480 picture is printed as 640x384: scaling its height to 384 gives 800 · 384 /
        // 480 = 640 wide.
        assertTrue(camera.prints.single(), camera.prints.single().matches(Regex("upload \\d+ 640x384")))
        // 640 × 384 × 3 / 2 = 368640 bytes: a full-size Y plane plus half as much again for
        // colour.
        assertEquals(640 * 384 * 3 / 2, camera.uploadedBytes)

        // FakeCamera refuses requests that match PrintUploadImage, and the toast must show its
        // caption, compared ignoring case.
        camera.refuse = true
        camera.refuseMatch = "PrintUploadImage"
        pick()
        until("refusal toast") { ShadowToast.getTextOfLatestToast()?.equals(camera.refuseCaption, true) == true }
        camera.refuse = false

        // Leaving the Wi-Fi before the result arrives must open Wi-Fi settings instead of
        // printing.
        pick { TestHost.leaveWifi() }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).nextStartedActivity.action)

        camera.localPrint = false
        TestHost.joinCameraWifi()
        // With local print off and remote print on, the button stays visible, but printing is
        // refused with a toast.
        until("flags read again") {
            WifiCamera.featuresEnable.run { remoteImagePrint && !localImagePrint } && print.visibility == View.VISIBLE
        }
        pick()
        until("not supported toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.not_support_printing) }
        // Only the first successful job was logged.
        assertEquals(1, camera.prints.size)
    }

    @Test
    fun previewShowsAVideoCoverAndKeepsItsListWhenRecreated() {
        camera.start()
        val main = TestHost.launch().get()
        val video = AlbumItem().apply {
            // Uses the first video in FakeCamera's media, with thumbnail and download URLs built
            // by CameraApi from its id.
            fid = camera.media.first { it.video }.name
            type = CameraApi.MEDIA_TYPE_VIDEO
            coverUrl = CameraApi.getThumbUrl(fid)
            fileUrl = CameraApi.getDownloadUrl(fid)
        }
        PreviewActivity.start(main, listOf(video), 0)
        val preview = TestHost.follow(main, PreviewActivity::class.java)
        until("the cover") { preview.get().findViewById<ImageView?>(R.id.coverView)?.drawable != null }
        // After recreation the cover must load again, so the screen keeps the item it was started
        // with.
        preview.recreate()
        until("the cover again") { preview.get().findViewById<ImageView?>(R.id.coverView)?.drawable != null }
    }

    @Test
    fun imagePrintScalesToEvenWidthAtMost688AndXorsItsChecksum() {
        fun size(w: Int, h: Int) =
            ImagePrint.scaleBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 512, 384)!!.run { width to height }
        // Worked cases: 4000x3000 gives 4000 · 384 / 3000 = 512 wide. 1000x500 gives 768, capped
        // at 688. 641x384 drops to the even 640. 300x400 gives 288, raised to 512.
        assertEquals(512 to 384, size(4000, 3000))
        assertEquals(688 to 384, size(1000, 500))
        assertEquals(640 to 384, size(641, 384))
        assertEquals(512 to 384, size(300, 400))
        val file = File.createTempFile("sum", ".yuv").apply { writeBytes(byteArrayOf(0x12, 0x34, 0xFF.toByte())) }
        // The checksum is the XOR of every byte: 0x12 ^ 0x34 = 0x26, and 0x26 ^ 0xFF = 0xD9.
        assertEquals(0x12 xor 0x34 xor 0xFF, ImagePrint.getCheckSum(file))
    }

    /** A red picture goes to the printer as red: Y 82, U 90, V 240. */
    @Test
    fun imagePrintYuvKeepsTheColours() {
        val red = Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = File.createTempFile("red", ".png").apply { outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val yuv = File.createTempFile("red", ".yuv")
        assertTrue(ImagePrint.formatSize(png.path, yuv, IntArray(2)))
        val bytes = yuv.readBytes()
        // Y is the first byte, and U and V are the first pair right after the 512 × 384 Y plane.
        assertEquals(listOf(82, 90, 240), listOf(bytes[0], bytes[512 * 384], bytes[512 * 384 + 1]).map { it.toInt() and 0xFF })
    }

    @Test
    fun aviCoverIsTheFirstFrame() {
        val frames = listOf(FakeCameraData.jpeg(32, 24, "A", 0), FakeCameraData.jpeg(31, 24, "B", 3))
        // The frames are written reversed, so frames[1], 31 pixels wide, comes first in the file
        // and must be the cover.
        val avi = File.createTempFile("cover", ".avi").apply { writeBytes(FakeCameraData.avi(32, 24, frames.reversed(), 250_000)) }
        assertArrayEquals(frames[1], MjpegAviDecoder.readFirstFrame(avi))
        val jpeg = File.createTempFile("photo", ".jpg").apply { writeBytes(frames[0]) }
        // A plain JPEG is not an AVI, so no frame is found and the result is null.
        assertNull(MjpegAviDecoder.readFirstFrame(jpeg))
        val decoder = MjpegAviDecoder(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter())
        assertTrue(decoder.handles(Uri.parse(avi.path), Options()))
        // handles() accepts the AVI's file path but not a content URI.
        assertFalse(decoder.handles(Uri.parse("content://media/external/file/1"), Options()))
        // A width of 31 shows the bitmap was decoded from the first frame in the file, not from
        // the 32-wide one.
        assertEquals(31, decoder.decode(Uri.parse(avi.path), 0, 0, Options())!!.get().width)
    }

    /**
     * Each poll first advances the main looper by 100 ms, so posted UI work runs between checks.
     */
    private fun until(what: String, done: () -> Boolean) = TestHost.waitFor(what) { TestHost.idleFor(100); done() }

    private fun photos(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<PhotosFragment>().single()

    private fun openPhotos(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.homeNavigationView)!!.selectedItemId = R.id.menu_home_photos
        return photos(main).requireView()
    }

    /**
     * Album pages are AlbumFragments keyed by their type argument, and these tests use 1 for
     * photos and 2 for videos.
     */
    private fun page(main: MainActivity, type: Int) = photos(main).childFragmentManager.fragments
        .filterIsInstance<AlbumFragment>().first { it.requireArguments().getInt("type") == type }.requireView() as RecyclerView

    private fun rows(list: RecyclerView) =
        (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.layoutManager?.findViewByPosition(it) as AlbumItemView? }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private val AlbumItemView.check get() = find<CheckBox>(R.id.checkboxView)
    private fun AlbumItemView.cover() = (find<ImageView>(R.id.coverView).drawable as? BitmapDrawable)?.bitmap

    /** Mean red over mean blue of [b]. */
    private fun redness(b: Bitmap): Double {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // Adding 1 per pixel to the blue sum keeps the divisor above zero even when no pixel has
        // any blue.
        return px.sumOf { Color.red(it).toDouble() } / px.sumOf { Color.blue(it).toDouble() + 1 }
    }
}
