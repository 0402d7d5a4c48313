package com.renvofen.jlcam.ex

object Time {
    fun formatTime(se:Int):String{
      var hours = se/3600
      var minutes = (se % 3600) / 60
      // Hours show only from one hour on: 3725 seconds gives "01:02:05", 125 gives "02:05".
      var seconds = se % 60
      if (hours > 0) return String.format("%02d:%02d:%02d", hours, minutes, seconds)
      return String.format("%02d:%02d", minutes, seconds)
    }
}
