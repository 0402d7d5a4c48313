/*
 * Turns Level into a percentage: Level 2 gives 67, and 0 or below gives 0.
 */
package com.renvofen.jlcam.camera

import kotlin.math.roundToInt

data class BatteryStatus(val Level : Int) {

    val power : Int
     get(){
         return if(Level > 0)(Level/3f * 100).roundToInt() else 0
     }

}
