/*
 * Polls the camera battery every 5 s. start launches working in the given scope, working reports
 * Level through the callback and then schedules the runnable, and the runnable calls start again.
 * stop removes any pending repost. The Handler uses the Looper of the thread that constructs this
 * object.
 */
package com.renvofen.jlcam.camera

import android.os.Handler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import unnamed.MLog

class CameraBatteryStatus(private val scope: CoroutineScope, private val callback : (Int) -> Unit) {

    private val handler: Handler = Handler()

    private val runnable: Runnable = object : Runnable {
        override fun run() {
            start()
        }
    }

    internal suspend fun working() {
        val level = WifiCamera.getBatteryStatus()
        MLog.d("CameraBatteryStatus:level:$level")
        callback(level.Level)
        // Removing before posting stops repeated start calls from stacking up extra pending polls.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 5000)
    }

     fun start() {
         MLog.d("CameraBatteryStatus:running")
         scope.launch {
             working()
         }
    }

     fun stop() {
         MLog.d("CameraBatteryStatus:stop")
         handler.removeCallbacks(runnable)
    }
}
