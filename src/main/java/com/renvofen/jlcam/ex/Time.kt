package com.renvofen.jlcam.ex

object Time {
    fun formatTime(se:Int):String{
      var hours1 = se/3600
      var mines1 = (se % 3600) / 60
      // Hours are computed but not formatted, so minutes wrap at 60: 3725 seconds gives "02:05".
      var second1 = se % 60
      return String.format("%02d:%02d", mines1, second1)
    }
}
