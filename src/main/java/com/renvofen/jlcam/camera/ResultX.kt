package com.renvofen.jlcam.camera

/**
 * Sealed result: Success carries data; Fail carries an optional Throwable and message.
 */
sealed  class ResultX<out R> {
    data class Success<out T>(val data: T) : ResultX<T>()
    data class Fail(val error: Throwable?=null,val msg:String="") : ResultX<Nothing>()
}
