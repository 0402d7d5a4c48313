package com.renvofen.jlcam.ui.camera.copy

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renvofen.jlcam.ex.logD

/**
 * Follows the preview screen: resume checks the camera mode and restarts the stream and the
 * status polling, pause stops them.
 */
class CameraPreviewObserver(private val vm: CameraPreviewViewModel) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        logD("CameraPreviewObserver onResume")
        // Runs on every resume, the first one included, so coming back from another screen
        // restarts the stream and the polling too.
        vm.checkPreviewEnable()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        logD("CameraPreviewObserver onPause")
        vm.onPause()
    }
}
