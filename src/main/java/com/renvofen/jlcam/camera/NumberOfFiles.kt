package com.renvofen.jlcam.camera

/**
 * Immutable holder for three file counts named after their fields.
 */
data class NumberOfFiles(val NumberOfFiles:Int,val NumberOfJPG:Int,val NumberOfAVIS:Int) {}
