/*
 * Links the live camera screen to CameraPreviewViewModel in two ways. Plain callbacks (the Event
 * interface, batteryEvent, sdcardInfoEvent) carry the stream state, battery, SD card info and
 * record timer. LiveData observed with this activity's lifecycle carries the action, mode, night
 * mode and error results. Button clicks go to the view model, and the screen keeps its own copy of
 * the mode and recording flag, set by showMode and showRecording, to decide what later clicks do.
 * The stream URL comes from WifiCamera once the view model reports the stream ready.
 */
package com.renvofen.jlcam.ui.camera.copy

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.renvofen.jlcam.MjpegPlayerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.camera.CameraAction
import com.renvofen.jlcam.ui.camera.CameraActionButton
import com.renvofen.jlcam.ui.camera.RecStatusView
import com.renvofen.jlcam.ui.camera.album.CameraAlbumActivity
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsActivity
import com.renvofen.jlcam.ui.widget.BatteryLevelView

/**
 * Live preview of the camera: stream, shutter, photo/video mode, recording state, battery, SD
 * card, night mode, print, power off, and the ways to the camera settings and album.
 */
class CameraPreviewActivity : BaseAppCompatActivity(), CameraPreviewViewModel.Event {

    /**
     * Created in onCreate; it registers CameraPreviewObserver, so resume and pause reach it.
     */
    private val viewModel: CameraPreviewViewModel by lazy(LazyThreadSafetyMode.NONE) {
        CameraPreviewViewModel(this)
    }

    private val playerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<MjpegPlayerView>(R.id.previewPlayerView) }
    private val loadingView by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.previewLoadingView) }
    private val actionButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<CameraActionButton>(R.id.previewActionButton) }
    private val recStatusView by lazy(LazyThreadSafetyMode.NONE) { findViewById<RecStatusView>(R.id.previewRecStatusView) }
    private val recTimeTextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.previewRecTimeTextView) }
    private val batteryView by lazy(LazyThreadSafetyMode.NONE) { findViewById<BatteryLevelView>(R.id.previewBatteryView) }
    private val sdcardTextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.previewSdcardTextView) }
    private val videoModeView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.previewVideoModeView) }
    private val photoModeView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.previewPhotoModeView) }
    private val nightModeButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.previewNightModeButton) }
    private val printButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.previewPrintButton) }

    /**
     * The view model starts in video mode, so the screen does too.
     */
    private var mode = CameraMode.VIDEO
    /**
     * True from a successful video start until a successful stop; failed record actions leave it
     * unchanged.
     */
    private var recording = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_preview)

        viewModel.event = this
        viewModel.batteryEvent = { batteryView.setLevel(it) }
        viewModel.sdcardInfoEvent = { sdcardTextView.text = it }

        // Applies the starting video mode before any modeChangeEvent, so the action button starts
        // as the record button.
        showMode(mode)
        // Read once at creation; a later change in support is not shown until the activity is
        // created again.
        nightModeButton.visibility = if (viewModel.supportNightMode) View.VISIBLE else View.GONE
        printButton.visibility = if (viewModel.supportPrint) View.VISIBLE else View.GONE

        viewModel.actionButtonDisplayEvent.observe(this, Observer {
            actionButton.visibility = if (it) View.VISIBLE else View.GONE
        })
        viewModel.actionEvent.observe(this, Observer {
            // A success only changes the screen for video actions, where start tells whether
            // recording began or stopped. Photo captures and prints show nothing, and any failure
            // shows a toast.
            when (it) {
                is ResultX.Success -> if (it.data.mode == CameraMode.VIDEO) showRecording(it.data.start)
                is ResultX.Fail -> showFail(it.msg)
            }
        })
        viewModel.modeChangeEvent.observe(this, Observer {
            when (it) {
                is ResultX.Success -> showMode(it.data)
                is ResultX.Fail -> showFail(it.msg)
            }
        })
        viewModel.nightModeEvent.observe(this, Observer {
            nightModeButton.isSelected = it
        })
        viewModel.errorEvent.observe(this, Observer {
            logD("CameraPreviewActivity error: $it")
        })

        actionButton.setOnClickListener {
            // The button's action, set by showMode, chooses between a photo capture and flipping
            // the recording state held in the local flag.
            if (actionButton.action == CameraAction.CAPTURE) {
                viewModel.capture(false)
            } else {
                viewModel.record(!recording)
            }
        }
        // Print is a capture with the print flag set, and it can be tapped in either mode.
        printButton.setOnClickListener { viewModel.capture(true) }
        videoModeView.setOnClickListener { onModeClick(CameraMode.VIDEO) }
        photoModeView.setOnClickListener { onModeClick(CameraMode.PHOTO) }
        // The new state is the opposite of the button's selected state, which only nightModeEvent
        // sets.
        nightModeButton.setOnClickListener { viewModel.setNightMode(!nightModeButton.isSelected) }
        findViewById<View>(R.id.previewPowerOffButton).setOnClickListener {
            viewModel.powerOff { success ->
                logD("CameraPreviewActivity powerOff: $success")
                // The screen stays open when power off fails.
                if (success) finish()
            }
        }
        findViewById<View>(R.id.previewSettingsButton).setOnClickListener {
            startActivity(Intent(this, CameraSettingsActivity::class.java))
        }
        findViewById<View>(R.id.previewAlbumButton).setOnClickListener {
            startActivity(Intent(this, CameraAlbumActivity::class.java))
        }
    }

    /**
     * Only stops the stream: MjpegPlayerView.destroy also saves its log to /sdcard, which may fail.
     */
    override fun onDestroy() {
        playerView.stopPlayback()
        super.onDestroy()
    }

    /**
     * The mode cannot change while recording, since the timer and the REC dot belong to video.
     */
    private fun onModeClick(newMode: String) {
        // A tap on the current mode is ignored too, so no request is sent for it.
        if (recording || newMode == mode) return
        viewModel.changeMode(newMode)
    }

    private fun showMode(newMode: String) {
        mode = newMode
        // Any mode other than PHOTO is treated as video.
        actionButton.action = if (newMode == CameraMode.PHOTO) CameraAction.CAPTURE else CameraAction.VIDEO
        videoModeView.isSelected = newMode == CameraMode.VIDEO
        photoModeView.isSelected = newMode == CameraMode.PHOTO
    }

    /**
     * The REC dot blinks while it is visible; the time text is filled by onRecordTimeChange.
     */
    private fun showRecording(start: Boolean) {
        recording = start
        actionButton.isSelected = start
        recStatusView.visibility = if (start) View.VISIBLE else View.GONE
        recTimeTextView.visibility = if (start) View.VISIBLE else View.GONE
        // The text is cleared on stop, so the next recording does not show the old time before its
        // first onRecordTimeChange.
        if (!start) recTimeTextView.text = ""
    }

    /**
     * Shows the camera's translated error when there is one.
     */
    private fun showFail(msg: String) {
        // An empty message falls back to the generic failure text.
        Toast.makeText(this, if (msg.isNotEmpty()) msg else getString(R.string.camera_operation_failed), Toast.LENGTH_LONG).show()
    }

    override fun onVideoStreamLoading() {
        // The loading view stays visible until onVideoStreamReady hides it.
        loadingView.visibility = View.VISIBLE
    }

    override fun onVideoStreamReady() {
        loadingView.visibility = View.GONE
        logD("CameraPreviewActivity stream: ${WifiCamera.videoStreamUrl}")
        // setSource is given the URL again each time the stream becomes ready.
        playerView.setSource(WifiCamera.videoStreamUrl)
    }

    override fun onVideoStop() {
        // The player view itself stays; a later onVideoStreamReady gives it the source again.
        playerView.stopPlayback()
    }

    override fun onRecordTimeChange(str: String) {
        // str is shown as given; this screen does no formatting of it.
        recTimeTextView.text = str
    }
}
