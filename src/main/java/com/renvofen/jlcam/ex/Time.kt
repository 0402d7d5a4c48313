package com.renvofen.jlcam.ex

object Time {
    fun formatTime(se:Int):String{
      var hours1 = se/3600
      var mines1 = (se % 3600) / 60
      // Hours show only from one hour on: 3725 seconds gives "01:02:05", 125 gives "02:05".
      var second1 = se % 60
      if (hours1 > 0) return String.format("%02d:%02d:%02d", hours1, mines1, second1)
      return String.format("%02d:%02d", mines1, second1)
    }
}
