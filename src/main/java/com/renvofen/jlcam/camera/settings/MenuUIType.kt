/*
 * Int codes for menu types: the small values are raw JSON codes, and 100 to 110 are the types that
 * MenuTypeConverter assigns.
 */
package com.renvofen.jlcam.camera.settings

object MenuUIType {
    const val LIST = 0
    const val NUMBER = 1
    const val LIST2 = 6
    const val None = -1

    const val List = 100
    const val Dialog = 101
    const val Switch = 102
    const val Text = 103
    const val Switch_SetValue = 104
    const val Group = 105
    const val TargetTime = 106
    const val DateTimeSet = 107
    const val TimeLapse = 108
    const val TimeSet = 109
    const val DateTimeSetGroup = 110
}
