/*
 * Reply envelope from the camera, where Result 0 means success and -1 is the default when none was
 * set.
 */
package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

open class CamResponse(@SerializedName("Result") val statusCode: Int = -1) {
    companion object {
        val EMPTY = CamResponse()
    }

    @SerializedName("Caption")
    val errorMsg: String = ""

    @SerializedName("Caption Trans Idx")
    val errorMsgTrnId: Int = -1

    val success get() = statusCode == 0

    override fun toString(): String {
       return "code:$statusCode , msg:$errorMsg , tranId:$errorMsgTrnId"
    }
}
