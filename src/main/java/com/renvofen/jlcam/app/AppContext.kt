/*
 * Application subclass that stores the application context for static access through get(), then
 * sets up preferences, an exception handler, Wi-Fi binding and the BLE manager in that order when
 * the process starts. Calling get() before onCreate throws, because instance is lateinit.
 */
package com.renvofen.jlcam.app

import android.app.Application
import android.content.Context

import com.clj.fastble.BleManager
import com.renvofen.jlcam.NetworkUtils
import com.renvofen.jlcam.Preferences
import com.renvofen.jlcam.ex.CatchException

class AppContext : Application() {

    companion object {

        private lateinit var instance: Context

        @JvmStatic
        fun get(): Context {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = applicationContext
        Preferences.init(this)
        CatchException().attach(this)
        NetworkUtils.bindToWifi(this)
        BleManager.getInstance()
            .init(this)

        // Once init has run, the shared BleManager gets 4 reconnect attempts 2000 ms apart,
        // 20-byte write splits, a 60 s connect timeout and a 10 s operation timeout.
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(4, 2000)
            .setSplitWriteNum(20)
            .setConnectOverTime(60000).operateTimeout = 10 * 1000
    }
}
