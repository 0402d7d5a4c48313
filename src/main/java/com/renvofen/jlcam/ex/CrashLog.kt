/*
 * Appends a crash's stack trace, prefixed with a formatted timestamp, to a text file in the
 * external storage root, with all file work on the IO dispatcher.
 */
package com.renvofen.jlcam.ex

import android.os.Environment
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun writeCrashLog(e: Throwable)= withContext(Dispatchers.IO){
    val path = Environment.getExternalStorageDirectory().absolutePath
    val file = File(path,"Wildlife_Cam_Pro_log.txt")
    if (!file.exists()){
        file.createNewFile()
    }
    val writer = StringWriter()
    val printWriter = PrintWriter(writer)
    // printStackTrace writes into the StringWriter, so the whole trace, including causes, becomes
    // one string.
    e.printStackTrace(printWriter)
    val info = writer.toString()
    file.appendText(dateFormat.format(System.currentTimeMillis())+" "+ info +"\r\n", Charset.defaultCharset())
}
