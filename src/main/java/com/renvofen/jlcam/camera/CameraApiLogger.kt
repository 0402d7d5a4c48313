/*
 * Sends OkHttp logging interceptor output to logcat under the tag CameraApi.
 */
package com.renvofen.jlcam.camera

import android.util.Log

import okhttp3.logging.HttpLoggingInterceptor

internal object CameraApiLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.i("CameraApi", message)
    }

}
