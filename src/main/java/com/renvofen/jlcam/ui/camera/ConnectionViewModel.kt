/*
 * Runs camera connection checks in a lifecycle-bound coroutine scope and reports each result
 * through a callback; a thrown error becomes false via invokeOnCompletion.
 */
package com.renvofen.jlcam.ui.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import kotlinx.coroutines.launch

/**
 * 连接ViewModel
 */
class ConnectionViewModel(owner: LifecycleOwner) : LiveCoroutineScope(owner) {

    /**
     * 当前连接网络是否为wifi热点模式
     */
    fun isCameraAP(context: Context): Boolean {
        return WifiCamera.isCameraAP(context)
    }

    /**
     * 当前连接网络是否为wifi热点模式
     */
    fun isCameraAP(context: Context, checkConnect: Boolean): Boolean {
        return WifiCamera.isCameraAP(context, checkConnect)
    }

    /**
     * block gets the result of WifiCamera.connection(), or false if the job ends with an
     * exception, including cancellation.
     */
    fun connection(mode: String, block: (Boolean) -> Unit) {
        scope.launch {
            block(WifiCamera.connection())
        }.invokeOnCompletion {
            if (null != it) block(false)
        }
    }

    /**
     * 通过设置相机模式校验当前连接的网络能否连接相机
     */
    fun check(block: (Boolean) -> Unit) {
        // Setting video mode doubles as a probe: a successful response means this network reaches
        // the camera.
        scope.launch {
            val response = WifiCamera.setMode(CameraMode.VIDEO)
            block(response.success)
        }.invokeOnCompletion {
            if (null != it) block(false)
        }
    }

}
