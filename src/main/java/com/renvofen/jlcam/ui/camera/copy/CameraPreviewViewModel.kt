/*
 * Drives the preview screen of a Wi-Fi camera. It switches modes, starts and stops recording,
 * takes photos, toggles night mode, powers the camera off and reports battery and SD card status.
 * Each command goes through WifiCamera inside a coroutine, and results reach the screen through
 * the MutableLiveData fields, the Event interface and the two callback properties. A
 * CameraEventMessage listener feeds camera-side events back in: a stop message ends recording, and
 * a length message sets the limit that the recording timer checks on each tick. checkPreviewEnable
 * re-applies the last mode before onResume starts battery polling and refreshes night mode and
 * storage.
 */
package com.renvofen.jlcam.ui.camera.copy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.ActionSound
import com.renvofen.jlcam.app.AppContext
import com.renvofen.jlcam.camera.CamResponse
import com.renvofen.jlcam.camera.CameraBatteryStatus
import com.renvofen.jlcam.camera.CameraEventMessage
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.CountCallback
import com.renvofen.jlcam.camera.CountTimerWrapper
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ex.Time
import com.renvofen.jlcam.ex.logD
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.MLog

class CameraPreviewViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner), CountCallback {

    //当前工作模式
    private var lastWorkMode = CameraMode.VIDEO
    /**
     * Each reading is forwarded to batteryEvent only when it arrives, so a listener set after
     * construction still gets later readings, and with no listener they are dropped.
     */
    private val batteryStatus: CameraBatteryStatus =
        CameraBatteryStatus(scope) { p -> batteryEvent?.invoke(p) }

    /**
     * Stays -1 until the camera sends a length event.
     */
    private var recodingLength: Int = -1

    /**
     * Built on first use with no locking. It registers this view model as its callback, so
     * countTimer runs on each tick.
     */
    private val recTimer: CountTimerWrapper by lazy(LazyThreadSafetyMode.NONE) {
        CountTimerWrapper().apply {
            setCountCallback(this@CameraPreviewViewModel)
        }
    }

    /**
     * mode is CameraMode.VIDEO or CameraMode.PHOTO. start tells whether recording began, and
     * response is null for a stop raised by the camera or by the time limit.
     */
    data class ActionEvent(val mode: String, val start: Boolean = false, val response: CamResponse? = null)

    val actionButtonDisplayEvent = MutableLiveData<Boolean>()

    val actionEvent = MutableLiveData<ResultX<ActionEvent>>()

    val modeChangeEvent = MutableLiveData<ResultX<String>>()


    var batteryEvent: ((Int) -> Unit)? = null

    /**
     * Receives text such as "3.0GB/32.0GB" from updateSdcardInfo.
     */
    var sdcardInfoEvent: ((String) -> Unit)? = null

    val nightModeEvent = MutableLiveData<Boolean>()
    /**
     * Read again on every access from the camera's current feature flags.
     */
    val supportNightMode: Boolean
        get() =  WifiCamera.featuresEnable.nightMode

    //是否支持远程打印
    val supportPrint: Boolean
        get() = WifiCamera.featuresEnable.remoteImagePrint

    private val _eventMessage: CameraEventMessage.EventMessage =
        object : CameraEventMessage.EventMessage {
            // EVENT_RECODING_LENGTH sets the recording length limit that countTimer checks. Data
            // that is not an Int is ignored.
            override fun onEventMessage(evnt: Int, data: Any?) {
                MLog.d("CameraEventMessage:onEventMessage:$evnt")
                // Event codes other than these four are ignored.
                when (evnt) {
                    CameraEventMessage.EVENT_REC_STOP -> {
                        //录像状态
                        stopRec()
                    }
                    CameraEventMessage.EVENT_NIGHTMODE_OPEN -> {
                        nightModeEvent.value = true
                    }
                    CameraEventMessage.EVENT_NIGHTMODE_CLOSE -> {
                        nightModeEvent.value = false
                    }
                    CameraEventMessage.EVENT_RECODING_LENGTH -> {
                        if (data != null && data is Int) {
                            recodingLength = data
                        }
                    }
                }
            }
        }

    /**
     * Runs the base release first, then frees the ActionSound if one was made.
     */
    override fun onRelease() {
        super.onRelease()
        _actionSound?.release()
    }

    init {
        owner.lifecycle.addObserver(CameraPreviewObserver(this))
        // Registers _eventMessage with the owner, so camera events reach the handler above.
        CameraEventMessage(owner, _eventMessage).connectTo()
        updateSdcardInfo()
    }

    private var _actionSound: ActionSound? = null
    /**
     * Creates the ActionSound only on first use by record or capture.
     */
    private fun getActionSound(): ActionSound {
        if (_actionSound == null) {
            _actionSound = ActionSound()
        }
        return _actionSound!!
    }

    interface Event{
        //视频流未准备就绪
        fun onVideoStreamLoading()
        fun onVideoStreamReady()
        fun onVideoStop()
        fun onRecordTimeChange(str:String)
    }
    var event: Event? = null

    private fun onResume() {
        batteryStatus.start()
        checkNightMode()
        updateSdcardInfo()
    }


    internal fun onPause() {
        batteryStatus.stop()
       event?.onVideoStop()
    }

    /**
     * Re-applies lastWorkMode without checking the response and shows loading. It waits 500 ms
     * before reporting the stream ready, then a further 1000 ms before onResume runs.
     */
    internal fun checkPreviewEnable() {
        launch {
            event?.onVideoStreamLoading()
            WifiCamera.setMode(lastWorkMode)
            delay(500)
            event?.onVideoStreamReady()
            delay(1000)
            onResume()
        }
    }


    private fun checkNightMode() {
        scope.launch {
            if (supportNightMode) {
                // Asked only when the feature is enabled. Otherwise nightModeEvent keeps its
                // previous value.
                nightModeEvent.value = WifiCamera.getNightMode()
            }
        }
    }

    private fun updateSdcardInfo() {
        logD("capture updateSdcardInfo--->  start")
        scope.launch {
            val info = WifiCamera.getSDCardInfo()
            logD("capture updateSdcardInfo--->  $info")
            // 先按整数换算到MB，再换算为GB
            val usedSize = info.usedSize / 1024 / 1024 / 1024f
            val totalSize = info.totalSize / 1024 / 1024 / 1024f
            logD("capture updateSdcardInfo--->  used=$usedSize  total=$totalSize ")
            // String.format uses the default locale, so the decimal separator can be a comma.
            val usedSizeStr = "%.1f".format(usedSize)
            val totalSizeStr = "%.1f".format(totalSize)
            sdcardInfoEvent?.invoke("${usedSizeStr}GB/${totalSizeStr}GB")
        }
    }

    /**
     * Used for a camera stop event and for the time limit. It sends no command to the camera: it
     * only stops the timer and posts a stop event without a response.
     */
    private fun stopRec() {
        recTimer.stopCount()
        actionEvent.value = ResultX.Success(ActionEvent(CameraMode.VIDEO, false))
    }

    fun changeMode(mode: String) {
        //延迟500ms再发送模式切换结果
        var result: ResultX<String>? = null
        launch {
            val response = WifiCamera.setMode(mode)
            if (response.success) {
                lastWorkMode = mode
                result = ResultX.Success(mode)
            } else {
                result = ResultX.Fail(null)
            }
            // A rejected mode posts Fail(null) after the delay. An exception or cancellation skips
            // this line, and invokeOnCompletion posts Fail with that cause instead.
            delay(500)
            modeChangeEvent.value = result
        }.invokeOnCompletion {
            if (it != null) {
                modeChangeEvent.value = ResultX.Fail(it)
            }
        }
    }

    private var lastClickTime: Long = 0
    fun powerOff(block: (Boolean) -> Unit) {
        //防止连续快速点击
        if (System.currentTimeMillis() - lastClickTime <= 1000) {
            block.invoke(false)
            lastClickTime = System.currentTimeMillis()
            return
        }
        // Off the camera's access point, block is never called.
        if (!WifiCamera.isCameraAP(AppContext.get())) return
        scope.launch {
            block.invoke(WifiCamera.powerOff())
            lastClickTime = System.currentTimeMillis()
        }
    }

    fun setNightMode(on: Boolean) {
        launch {
            val response = WifiCamera.setNightMode(on)
            if (response.success) {
                nightModeEvent.value = on
            }
        }.invokeOnCompletion {
            if (it != null) {
                nightModeEvent.value = !on
            }
        }
    }


    fun record(start: Boolean) {

        // The sound plays before the camera answers, whatever the result.
        getActionSound().rec(AppContext.get())
        launch {
            val response = WifiCamera.record(start)
            actionEvent.value = if (response.success) {
                // The timer follows the command only on success, so a failed start or stop leaves
                // the timer as it was.
                if (start) recTimer.startCount() else recTimer.stopCount()
                ResultX.Success(ActionEvent(CameraMode.VIDEO,start,response))
            } else {
                var errorMsg = ""
                // A message is translated only when the response has both a translation id other
                // than -1 and a non-empty text. Otherwise the failure carries an empty string.
                if (response.errorMsgTrnId != -1 && response.errorMsg.isNotEmpty()
                ) {
                    errorMsg = WifiCamera.translate?.getTranslateById(
                        response.errorMsgTrnId, response.errorMsg
                    )
                        ?: ""
                }

                ResultX.Fail(null,errorMsg)
            }
            if (response.success) {
                updateSdcardInfo()
            }
        }.invokeOnCompletion {
            // An exception or cancellation also stops the timer, whether the call was starting or
            // stopping a recording.
            if (it != null) {
                actionEvent.value = ResultX.Fail(it)
                recTimer.stopCount()
            }
        }
    }


    fun capture(print: Boolean) {
        logD("capture  start--->")
        getActionSound().capture(AppContext.get())
        launch {
            println("capture  startTime---->"+System.currentTimeMillis())
            // print is passed straight to the camera, and supportPrint tells callers whether the
            // camera offers it.
            val response = WifiCamera.photo(print)

            logD("capture --->  result=$response")

            // Handles errors the same way as record, but touches no timer.
            actionEvent.value = if (response.success){
                ResultX.Success(ActionEvent(CameraMode.PHOTO, false, response))
            }else{
                var errorMsg = ""
                if (response.errorMsgTrnId != -1 && response.errorMsg.isNotEmpty()
                ) {
                    errorMsg = WifiCamera.translate?.getTranslateById(
                        response.errorMsgTrnId, response.errorMsg
                    )
                        ?: ""
                }
                ResultX.Fail(null,errorMsg)
            }
            println("capture  endTime---->"+System.currentTimeMillis())
            if (response.success) {
                updateSdcardInfo()
            }
        }.invokeOnCompletion {
            if (it != null) {
                actionEvent.value = ResultX.Fail(it)
            }
        }
    }

    /**
     * value is the count reported by recTimer, formatted by Time.formatTime before it reaches the
     * screen.
     */
    override fun countTimer(value: Int) {
        val second = Time.formatTime(value)

        event?.onRecordTimeChange(second)
        // A limit of zero or less never stops recording, because the range starts at 1 and the
        // default is -1. With a limit of 60, the stop fires on the tick where value reaches 60.
        if (recodingLength in 1..value) {
            //到时间后停止
           stopRec()
        }
    }
}
