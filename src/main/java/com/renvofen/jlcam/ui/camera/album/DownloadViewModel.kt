/*
 * Passes its lifecycle owner to LiveCoroutineScope and holds an optional FileDownload reference.
 */
package com.renvofen.jlcam.ui.camera.album

import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.camera.download.FileDownload
import com.renvofen.jlcam.coroutine.LiveCoroutineScope

class DownloadViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {
    private var fileDownload: FileDownload? = null

    fun download() {

    }
}
