package com.renvofen.jlcam.camera

/**
 * Multiplies raw sizes by 512, with non-positive values giving 0; TotalSize 4 and FreeSize 1 give
 * 2048 total and 1536 used.
 */
data class SDCardInfo(private val TotalSize:Long, private val FreeSize:Long, private val Result:Int = -1) {
    val totalSize: Long
        get() =  if (TotalSize>0) TotalSize.times(512)
        else 0
    val freeSize:Long
        get() = if (FreeSize>0) FreeSize.times(512)
        else 0
    val usedSize:Long
        get() = totalSize - freeSize
    val result:Int
        get() = Result
}
