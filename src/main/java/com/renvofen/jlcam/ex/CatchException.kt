/*
 * Becomes the process-wide uncaught-exception handler while keeping the previously installed
 * handler, so each crash is passed on to it before the process is ended.
 */
package com.renvofen.jlcam.ex

import android.app.Application
import android.content.Context
import android.os.Process

class CatchException : Thread.UncaughtExceptionHandler {
    private lateinit var context: Context
    var exceptionHandler: Thread.UncaughtExceptionHandler? = null
    fun attach(application: Application){
        context = application
        exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // The saved handler runs first; killProcess then ends the process even if that handler
        // returns.
        exceptionHandler?.uncaughtException(t, e)
        Process.killProcess(Process.myPid())
    }
}
