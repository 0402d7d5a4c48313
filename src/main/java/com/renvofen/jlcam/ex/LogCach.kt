/*
 * Buffers messages in memory with a separator after each one, and on save overwrites a fixed file
 * with them.
 */
package com.renvofen.jlcam.ex

import java.io.File

object LogCach {
    private val buff = StringBuilder()

    fun write(msg:String){
        buff.append(msg).append("\n==============================")
    }

    fun save(){
        if (buff.length < 10) return
        val file = File("/sdcard/jl_android_app.log")
        file.writeText(buff.toString())
    }

}
