/*
 * Logging helpers that send each message to Android's logcat under one tag and, when logSaveLocal
 * is set, also append a timestamped line to a text file in the external storage root. The
 * Throwable and Exception overloads first render the full stack trace into a string, then follow
 * the same path as the plain-message versions. File writes run in a coroutine launched on
 * GlobalScope and moved to Dispatchers.IO, so each call returns before its line is written. The
 * shared dateFormat stamps every saved line.
 */
package com.renvofen.jlcam.ex

import android.os.Environment
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.appendText

// When true, log messages are also appended to a text file in external storage
const val logSaveLocal = false;

/**
 * Turns epoch milliseconds into year-month-day and 24-hour hour:minute:second, and is used by
 * every function below.
 */
val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

/**
 * Logcat receives this tag with "->" appended, and the saved file names are built from it.
 */
const val LOG_TAG = "Wildlife_Cam_Pro"
fun logE(message: String) {
    Log.e("$LOG_TAG->", message);
    if (logSaveLocal) {
        // The file write runs off the caller's thread, and separate calls are not ordered against
        // each other.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                var path = Environment.getExternalStorageDirectory().absolutePath
                val file = File(path, "${LOG_TAG}_log.txt")
                // A file is created only when absent, so earlier entries are kept and new ones are
                // added to the end.
                if (!file.exists()) {
                    file.createNewFile()
                }
                // Each entry ends with CRLF, while a multi-line message such as a stack trace
                // keeps its inner line breaks and so spans several lines.
                val str = dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n"
                file.appendText(text = str, charset = Charset.defaultCharset())
            }
        }
    }
}

fun logE(throwable: Throwable) {
    // Printing the trace into a StringWriter captures the text that would normally go to standard
    // error, including any causes.
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    throwable.printStackTrace(pw)
    val message = sw.buffer.toString()
    Log.e("$LOG_TAG->", message);
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                var path = Environment.getExternalStorageDirectory().absolutePath
                val file = File(path, "${LOG_TAG}_log.txt")
                if (!file.exists()) {
                    file.createNewFile()
                }
                val str = dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n"
                file.appendText(text = str, charset = Charset.defaultCharset())
            }
        }
    }
}

fun logI(message: String) {
    Log.i("$LOG_TAG->", message);
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                var path = Environment.getExternalStorageDirectory().absolutePath
                // Info messages go to a file named only by the tag, without the _log suffix used
                // by the error and debug functions.
                val file = File(path, "${LOG_TAG}.txt")
                if (!file.exists()) {
                    file.createNewFile()
                }
                val str = dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n"
                file.appendText(text = str, charset = Charset.defaultCharset())
            }
        }
    }
}

fun logD(message: String) {
    Log.d("$LOG_TAG->", message);
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // A failure to create or write the file is caught and printed here, so the
                // launched coroutine does not end with an exception.
                try {

                    var path = Environment.getExternalStorageDirectory().absolutePath
                    val file = File(path, "${LOG_TAG}_log.txt")
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    val str = dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n"
                    file.appendText(text = str, charset = Charset.defaultCharset())

                } catch (x: Exception) {
                    x.printStackTrace()
                }
            }
        }
    }
}

fun logD(exception: Exception) {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    exception.printStackTrace(pw)
    // Reads the same accumulated trace text as the Throwable overload.
    val message = sw.toString()
    Log.d("$LOG_TAG->", message);
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {

                    var path = Environment.getExternalStorageDirectory().absolutePath
                    val file = File(path, "${LOG_TAG}_log.txt")
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    val str = dateFormat.format(System.currentTimeMillis()) + " " + message + "\r\n"
                    file.appendText(text = str, charset = Charset.defaultCharset())

                } catch (x: Exception) {
                    x.printStackTrace()
                }
            }
        }
    }
}
