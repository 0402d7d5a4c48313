/*
 * Writes each OkHttp logging line to the Android info log under the tag HttpProtocol.
 */
package com.renvofen.jlcam.camera.protocol

import android.util.Log

import okhttp3.logging.HttpLoggingInterceptor

private object HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(s: String) {
        Log.i("HttpProtocol", s)
    }
}
