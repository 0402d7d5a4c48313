/*
 * Passes album UI actions and camera Wi-Fi state on to registered ActionEvent listeners, and loads
 * the album's media lists. addObserver ties each listener to a LifecycleOwner and drops it at
 * ON_DESTROY. notifyEvent hands every Event to each listener in the order they were added. Wi-Fi
 * callbacks update isCameraWifi and then launch coroutines on scope that query the camera's
 * features and post UpdatePrintButton. Selection state (isCheck, selectAll) lives here so that
 * each toggle sends its new value to all listeners.
 */
package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.net.Uri
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.camera.ImagePrint
import com.renvofen.jlcam.camera.WIFI_EVENT_CONNECTION
import com.renvofen.jlcam.camera.WIFI_EVENT_LOST
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.WifiObserver
import com.renvofen.jlcam.camera.media.MediaType
import com.renvofen.jlcam.coroutine.CoroutineScopeViewMode
import kotlinx.coroutines.launch
import unnamed.MLog

class AlbumViewModel : CoroutineScopeViewMode() {
    /**
     * Listeners receive events in list order; addObserver appends to the list and the ON_DESTROY
     * handler removes from it.
     */
    val actionEvents = mutableListOf<ActionEvent>()
    /*判断是否是相机wifi*/
    var isCameraWifi = false
        private set
    /*判断是否为选中状态*/
    var isCheck = false
        private set
    var isLastCameraWifi = false
        private set
    /**
     * Holds the value last sent in SelectAll; each onSelectAll flips it, and leaving check mode
     * resets it to false.
     */
    private var selectAll = false
    /**
     * Stops check from starting a second feature query: it stays false while a query launched by
     * check is running.
     */
    private var firstCheck = true

    interface ActionEvent {
        fun onActionEvent(event: Event)
    }

    /*生命周期到达ON_DESTROY时移除事件监听*/
    fun addObserver(lifecycleOwner: LifecycleOwner, event: ActionEvent) {
        actionEvents.add(event)
        // The observer stays registered until ON_DESTROY, then unregisters itself and drops the
        // listener it was created for.
        lifecycleOwner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner, lifecycleEvent: Lifecycle.Event) {
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                // The listener is removed when the owner is destroyed, together with the lifecycle
                // observer.
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    this@AlbumViewModel.actionEvents.remove(event)
                    MLog.d("移除事件监听：$event")
                }
            }
        })
    }

    fun wifiObserver(context: Context, block: (event: Int, visible: Boolean) -> Unit) {
        //相机WIFI网络状态更改事件
        WifiObserver(context, object : WifiObserver.Event {
            override fun onLost(visible: Boolean) {
                println("onLost===$isCameraWifi")
                // A loss is reported, and printing disabled, only while the current network was
                // last judged to be the camera's access point.
                if (isCameraWifi) {
                    println("onLost block===$isCameraWifi")
                    block(WIFI_EVENT_LOST, visible)
                    checkPrintFeatureEnable(false)
                }
            }

            override fun onConnection(visible: Boolean) {
                // The access-point check sets the flag first; checkWifiConnectState then launches
                // a query that can overwrite it with the SD card result.
                isCameraWifi = WifiCamera.isCameraAP(context)
                println("onConnection===$isCameraWifi")
                if (isCameraWifi){
                    checkWifiConnectState()
                    println("onConnection===$isCameraWifi")
                    block(WIFI_EVENT_CONNECTION, visible)
                    checkPrintFeatureEnable(true)
                }
            }
        })
    }

    fun check(context: Context) {
        if (!firstCheck) {
            return
        }
        // When the network is not the camera, features are cleared and the print button hidden at
        // once, with firstCheck left true.
        if (!WifiCamera.isCameraAP(context)) {
            WifiCamera.emptyFeatures()
            notifyEvent(Event.UpdatePrintButton(false));
            return
        }
        firstCheck = false
        // firstCheck becomes true again only after the feature query and the notification have
        // finished.
        scope.launch {
            WifiCamera.checkFeaturesEnable()
            //通知更新打印按钮
            notifyEvent(Event.UpdatePrintButton(WifiCamera.featuresEnable.remoteImagePrint))
            firstCheck = true
        }
    }

    fun checkWifiConnectState(){
        scope.launch {
            val sdCardInfo = WifiCamera.getSDCardInfo()
            // A result of 0 from the SD card query is taken to mean the camera is reachable.
            isCameraWifi = sdCardInfo.result == 0
            println("onConnection check isCameraWifi===$isCameraWifi")
        }
    }

    /**
     * With false, the features are cleared and the button hidden at once; with true, the feature
     * query runs in a coroutine before the button state is posted.
     */
    fun checkPrintFeatureEnable(enable:Boolean){
        if (!enable){
            WifiCamera.emptyFeatures();
            notifyEvent(Event.UpdatePrintButton(false));
        }else{
            scope.launch {
                WifiCamera.checkFeaturesEnable()
                //通知更新打印按钮
                notifyEvent(Event.UpdatePrintButton(WifiCamera.featuresEnable.remoteImagePrint))
            }
        }
    }

    private fun notifyEvent(event: Event) {
        for (actionEvent in actionEvents) {
            actionEvent.onActionEvent(event)
        }
    }

    fun onCheckEvent(isCheck: Boolean) {
        this.isCheck = isCheck
        // Leaving check mode resets selectAll, so the next onSelectAll sends SelectAll(true).
        if (!isCheck) {
            selectAll = false
        }
        notifyEvent(Event.Check(isCheck))
    }

    fun onSelectAll() {
        // Flips selectAll and sends the new value: starting from false this sends SelectAll(true),
        // and a second call sends SelectAll(false).
        notifyEvent(Event.SelectAll((!selectAll).apply { selectAll = this }))
    }

    fun onShareEvent() {
        notifyEvent(Event.Share)
    }

    fun onDeleteEvent() {
        notifyEvent(Event.Delete)
    }

    fun print(file: Uri, context: Context, block: (result: ImagePrint.Result) -> Unit) {
        // The print call runs inside scope, and block receives whatever result ImagePrint hands
        // it.
        scope.launch { ImagePrint.print(file, context, block) }
    }

    /**
     * Each call makes a new LiveData and starts a new query.
     */
    fun getMedia(context: Context, type: Int): LiveData<List<AlbumItemView.AlbumItem>> {
        val result = MutableLiveData<List<AlbumItemView.AlbumItem>>()
        scope.launch {
            val mediaRepository = MediaRepository(context, MediaStorage.getPath())
            // MediaType.Image loads images, any other value loads videos; the LiveData stays
            // without a value until the query finishes.
            result.value =
                if (type == MediaType.Image) mediaRepository.getImage(map = {
                    AlbumItemView.AlbumItem(
                        it.path,
                        it.isVideo,
                        it.path, it.date
                    )
                })
                else mediaRepository.getVideo(map = {
                    AlbumItemView.AlbumItem(
                        it.path,
                        it.isVideo,
                        it.path, it.date
                    )
                })
        }

        return result
    }

    /*触发事件*/
    sealed class Event {
        /**
         * Carries the check-mode flag that onCheckEvent has just stored.
         */
        data class Check(val isCheck: Boolean) : Event()
        data class SelectAll(val select: Boolean) : Event()
        object Share : Event()
        object Delete : Event()

        data class UpdatePrintButton(val visible: Boolean) : Event() //显示打印按钮
    }
}
