package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.media.DataSourceDelegate
import com.renvofen.jlcam.ui.media.MediaPreviewFragment
import com.renvofen.jlcam.ui.media.PreviewItem
import java.util.ArrayList

/**
 * Like the fragment preview, its data lives in the companion and is set by start() before the
 * activity launches.
 */
class PreviewActivity : BaseAppCompatActivity() {
    companion object {
        private var mediaList: MutableList<PreviewItem>? = null
        private var which = 0

        /**
         * The list is copied so later changes by the caller don't reach the preview.
         */
        fun start(context: Context, list: List<PreviewItem>, position: Int) {
            mediaList = ArrayList()
            mediaList!!.addAll(list)
            which = position
            context.startActivity(Intent(context, PreviewActivity::class.java))
        }
    }

    private val dataSourceDelegate = object : DataSourceDelegate {
        override fun getCurrentIndex(): Int = which

        override fun getMediaList(): List<PreviewItem> = mediaList ?: emptyList()

        // Delete and print do nothing here; the menu is hidden in onCreate.
        override fun deleteMedia(url: String, block: (Boolean) -> Unit) {

        }

        override fun onEmpty() {
            finish()
        }

        override fun onPrint(path: String, fid: String) {

        }
    }

    /**
     * Clears and drops the shared list so it doesn't outlive the screen; a recreation for a
     * configuration change keeps it for the new instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isChangingConfigurations) return
        mediaList?.clear()
        mediaList = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)

        window.statusBarColor = Color.BLACK
        // A recreation reuses the restored fragment, which only gets its delegate here; the
        // delegate reads the companion, which a recreation keeps.
        val mediaPreviewFragment = supportFragmentManager.findFragmentById(R.id.fragmentHostView)
            as? MediaPreviewFragment ?: MediaPreviewFragment()
        mediaPreviewFragment.setDataSourceDelegate(dataSourceDelegate)
        mediaPreviewFragment.hideMenu()

        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentHostView, mediaPreviewFragment).commit()
    }
}
