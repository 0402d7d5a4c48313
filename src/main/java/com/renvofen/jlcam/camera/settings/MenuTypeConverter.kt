package com.renvofen.jlcam.camera.settings

class MenuTypeConverter {

    /**
     * Maps a menu's get command to its UI type. An unlisted command gives MenuUIType.None.
     * "nocmd" marks the date and time group.
     */
    fun convertByCmd(cmd: String): Int {
        return when (cmd) {
            "VideoLength"->MenuUIType.List
            "PhotoResolution"->MenuUIType.List
            "VideoResolution"->MenuUIType.List
            "Mode"->MenuUIType.List
            "PasswordProtectionMode"->MenuUIType.Switch_SetValue
            "FW Version"->MenuUIType.Text
            "PhotoStamp"->MenuUIType.List
            "Language"->MenuUIType.List
            "Format"->MenuUIType.Dialog
            "Reset"->MenuUIType.Dialog
            "AudioRecording"->MenuUIType.Switch
            "PhotoSeries"->MenuUIType.List
            "ShotLag"->MenuUIType.List
            "TargetRecordingTime"->MenuUIType.TargetTime
            "TimeLapseMode"->MenuUIType.TimeLapse
            "SideMotionSensors"->MenuUIType.Switch
            "SensitivityMotionSensors"->MenuUIType.List
            "BeepSound"->MenuUIType.Switch
            "EndlessCapture"->MenuUIType.Switch
            "nocmd"->MenuUIType.DateTimeSetGroup
            "TLVideoResolution"->MenuUIType.List
            "SerialNoEn"->MenuUIType.Switch_SetValue
            else->MenuUIType.None
        }
    }

    /**
     * Maps raw item type codes to UI types. Only 0, 3 and 7 are known. Any other code gives
     * MenuUIType.None, so the item is treated as having no UI type.
     */
    fun convertByType(type: Int): Int {
        return when (type) {
            0-> MenuUIType.List
            3 -> MenuUIType.DateTimeSet
            7 -> MenuUIType.TimeSet
            else -> MenuUIType.None
        }
    }
}
