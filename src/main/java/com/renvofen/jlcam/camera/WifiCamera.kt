/*
 * Wraps CameraApi calls for a camera reached through its Wi-Fi access point in a single
 * process-wide object, turning each awaited response into values the UI reads. setMode records the
 * camera's current mode, and the last media mode, only when a switch succeeds, and
 * checkPreviewEnable relies on both. connection switches to SETUP, loads the dictionary JSON into
 * translate, then switches to VIDEO and refreshes featuresEnable from the menu layout. The
 * dictionary and menu JSON strings are cached in fields shared by connection, getPreferences and
 * checkFeaturesEnable, while JSON parsing and the builders run on Dispatchers.IO.
 */
package com.renvofen.jlcam.camera

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.camera.settings.MenuBuilder
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceCurrentValues
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate

import java.io.IOException
import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

object WifiCamera {

const val MEDIA_TYPE_PHOTO = 1
const val MEDIA_TYPE_VIDEO = 2
fun isVideo(type: Int): Boolean = CameraApi.isVideo(type)

private val CAMERA_IP = CameraApi.IP

/**
 * Compares the phone's current Wi-Fi address with the camera's fixed IP, passing checkConnected to
 * WifiHelper unchanged.
 */
fun isCameraAP(context: Context, checkConnected: Boolean = true): Boolean {
    val wifiIp = WifiHelper(context).getWifiAddress(checkConnected)
    return wifiIp == CAMERA_IP
}

/**
 * 设备支持的功能（夜视、打印等）
 */
var featuresEnable: FeaturesEnable = FeaturesEnable()
    /**
     * This object never mutates the instance in place; it is only replaced, by checkFeaturesEnable
     * or emptyFeatures.
     */
    private set

fun emptyFeatures() {
    featuresEnable = FeaturesEnable()
}

/**
 * 实时预览视频流地址
 */
var videoStreamUrl: String = CameraApi.VIDEO_STREAM_URL
    private set

private val cameraApi: CameraApi = CameraApi.instance
/**
 * Stays empty until the first successful setMode, and checkPreviewEnable does nothing while it is
 * empty.
 */
private var currentMode: String = ""
var translate: PreferenceTranslate? = null
    private set

/**
 * Holds the last media mode that switched successfully, so preview can return to it; it starts as
 * VIDEO.
 */
private var currentMediaMode: String = CameraMode.VIDEO

val streamRefreshEvent = MutableLiveData<String>()
/**
 * An empty string means the JSON has not been fetched yet, so the next caller requests it again.
 */
private var cacheDicJson: String = ""
private var menuCacheJson: String = ""

fun release() {}

/**
 * Any exception from the request is printed and reported as false.
 */
suspend fun powerOff(): Boolean {
    return try {
        cameraApi.powerOff().await().success
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

suspend fun imagePrint(fid: String): CamResponse {
    return cameraApi.imagePrint(fid).await()
}

/**
 * The fourth argument is fixed at 2 for every call made through here.
 */
suspend fun imagePrint(chksum: Int, w: Int, h: Int): CamResponse {
    return cameraApi.imagePrint(chksum, w, h, 2).await()
}

suspend fun upload(data: MultipartBody.Part) {
    cameraApi.upload(data).await()
}

suspend fun upload2(data: RequestBody) {
    cameraApi.upload2(data).await()
}

suspend fun connection(): Boolean {
    setMode(CameraMode.SETUP)
    // If the fetch fails, the dictionary is empty and translate keeps its earlier value, but the
    // VIDEO step still runs.
    val dicJson = if (cacheDicJson.isNotEmpty()) cacheDicJson else {
        try {
            cameraApi.getSetupJson("GetDicJson").await().string().apply {
                cacheDicJson = this
            }
        } catch (e: Exception) {
            logD(e)
            ""
        }
    }
    if (dicJson.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            translate = PreferenceTranslate(dicJson)
        }
    }
    return try {
        // The result reflects only the VIDEO switch. checkFeaturesEnable then switches to SETUP
        // again, so a successful run can leave currentMode as SETUP for checkPreviewEnable to
        // undo.
        val s = setMode(CameraMode.VIDEO).success
        checkFeaturesEnable()
        s
    } catch (e: Exception) {
        logD(e)
        false
    }
}

/**
 * 检查当前模式是否支持显示实时影像，不支持则切换到媒体模式
 */
suspend fun checkPreviewEnable() {
    // Skips the call when no mode has been set yet, or when the current mode already counts as a
    // media mode.
    if (currentMode.isNotEmpty() && !CameraMode.isMediaMode(currentMode))
        setMode(currentMediaMode)
}

suspend fun setNightMode(enable: Boolean): CamResponse {
    return setting("NightMode", if (enable) "1" else "0")
}

suspend fun getNightMode(): Boolean {
    val json = cameraApi.getSetupJson("GetNightModeFlag").await().string()
    return JSONObject(json).optInt("Flag") == 1
}

suspend fun getSDCardInfo(): SDCardInfo {
    return cameraApi.getSDCardInfo().await()
}

suspend fun getBatteryStatus(): BatteryStatus {
    return cameraApi.getBatteryStatus().await()
}

suspend fun setMode(name: String): CamResponse {
    // A request failure becomes CamResponse.EMPTY instead of throwing, and the mode fields change
    // only when the response reports success.
    val res = try {
        cameraApi.setMode(name).await()
    } catch (e: Exception) {
        println("123-> setMode  $e")
        CamResponse.EMPTY
    }
    logD("setMode  $res")


    if (res.success) {
        currentMode = name
        if (CameraMode.isMediaMode(currentMode)) {
            currentMediaMode = name
        }
    }
    return res
}

suspend fun record(start: Boolean): CamResponse {
    // Start sends action 1 and stop sends 0. photo sends 2 with print and 1 without, so 1 is
    // shared by start-record and a plain photo.
    return cameraApi.action(if (start) 1 else 0).await()
}

suspend fun photo(print: Boolean): CamResponse {
    return cameraApi.action(if (print) 2 else 1).await()
}

suspend fun getMediaList(page: Int): List<AlbumItem>? {
    return if (setMode(CameraMode.STORAGE).success) {
        cameraApi.getMediaList(page).await()
        withContext(Dispatchers.IO) {
            cameraApi.getFileList().await().getList()
        }
    } else null
}

suspend fun getMediaFiles(type: Int, page: Int): List<AlbumItem> {
    // Only page 0 switches to STORAGE, so later pages assume the mode is already set. An unknown
    // type throws, while a failed request returns an empty list.
    if (page == 0 && !setMode(CameraMode.STORAGE).success) {
        return emptyList()
    }
    val ext = when (type) {
        MEDIA_TYPE_VIDEO -> "Video"
        MEDIA_TYPE_PHOTO -> "Photo"
        else -> throw IllegalArgumentException("[$type],该类型还没支持！！ by getMediaFiles")
    }
    val mediaFiles = try {
        cameraApi.getMediaFiles(page, ext).await()
    } catch (e: Exception) {
        MediaFiles()
    }
    return mediaFiles.files
}

suspend fun getMediaFileSize(): MediaFileSize {
    return try {
        cameraApi.getMediaFileSize().await()
    } catch (e: Exception) {
        MediaFileSize()
    }
}

suspend fun deleteMedia(data: List<AlbumItem>) {
    // Sends blocking requests one by one on the IO dispatcher. Each item's failure is ignored, so
    // the remaining items are still attempted.
    withContext(Dispatchers.IO) {
        data.forEach {
            try {
                cameraApi.deleteFile(it.fid).execute()
            } catch (e: Exception) {
            }
        }
    }
}


suspend fun timeLapseSet(id: Int, time: String): CamResponse {
    // For id 2 only the mode is sent. Otherwise the time goes first, with "00" prefixed, so "0130"
    // is sent as "000130".
    if (id != 2) {
        cameraApi.setting(mapOf("TimeLapseHHMMSS" to "00$time")).await()
    }
    return cameraApi.setting(mapOf("TimeLapseMode" to id.toString())).await()
}

suspend fun valueSet(toggle: Boolean, value: String, cmd: String): CamResponse {
    val key = when (cmd) {
        "PasswordProtectionMode" -> "Password"
        "SerialNoEn" -> {
            "SerialNoSet"
        }

        else -> ""
    }
    // A true toggle is sent as "0" and a false one as "1". The value then goes in a second
    // request, and only that response is returned.
    cameraApi.setting(mapOf(cmd to (if (toggle) "0" else "1"))).await()
    return cameraApi.setting(mapOf(key to value)).await()
}

suspend fun targetRecordingTimeSet(
    toggle: Boolean,
    timeStart: String,
    timeStop: String
): CamResponse {
    // The start and stop responses are discarded, and only the final flag request decides the
    // result.
    cameraApi.setting(mapOf("TargetRecordingTimeStartHHMM" to timeStart)).await()
    cameraApi.setting(mapOf("TargetRecordingTimeStopHHMM" to timeStop)).await()
    return cameraApi.setting(mapOf("TargetRecordingTime" to if (toggle) "0" else "1")).await()
}

suspend fun wifiSet(ssid: String, password: String): CamResponse {
    // Only the WifiKey response is returned, so a failed ESSID update goes unreported.
    cameraApi.setting(mapOf("ESSID" to ssid)).await()
    return cameraApi.setting(mapOf("WifiKey" to password)).await()
}

suspend fun setting(name: String, value: String): CamResponse {
    return cameraApi.setting(mapOf(name to value)).await()
}

/**
 * "HH" is the 0–23 hour field, so midnight formats as 00. Dropping two characters turns yyyy into
 * yy, e.g. 202403150930 becomes 2403150930.
 */
suspend fun syncTime(): CamResponse {
    return setting(
        "TimeDateYYMMDDhhmm",
        SimpleDateFormat("yyyyMMddHHmm").format(System.currentTimeMillis()).substring(2)
    )
}

@Throws(IOException::class)
suspend fun getAllSettings(): List<Menu> {
    // Always fetches fresh copies and bypasses cacheDicJson, and any request failure propagates to
    // the caller.
    val dicJson = cameraApi.getSetupJson("GetDicJson").await().string()
    val menu = cameraApi.getMenuList().await()
    val all = cameraApi.getSetupJson("GetAllSettingsList").await().string()
    return withContext(Dispatchers.IO) {
        MenuBuilder(dicJson, all, menu.menuList).getMenuList()
    }
}

suspend fun getPreferences(): List<Preference> {
    // Dictionary and menu JSON come from the caches when present, while current values are
    // refetched on every call.
    val dicJson = if (cacheDicJson.isEmpty()) {
        cameraApi.getSetupJson("GetDicJson").await().string().apply {
            cacheDicJson = this
        }
    } else cacheDicJson
    val menuJson = if (menuCacheJson.isEmpty()) {
        cameraApi.getSetupJson("GetMenuJson").await().string().apply {
            menuCacheJson = this
        }
    } else menuCacheJson
    val currentValueJson = cameraApi.getSetupJson("GetAllSettingsList").await().string()
    return withContext(Dispatchers.IO) {
        val currentValues = PreferenceCurrentValues(currentValueJson)
        val preferenceTranslate = PreferenceTranslate(dicJson)
        PreferenceBuilder(menuJson, currentValues, preferenceTranslate).build()
    }
}

/**
 * 检查设置项是否支持
 */
suspend fun checkFeaturesEnable(): FeaturesEnable {
    try {
        // If the SETUP switch fails, the earlier featuresEnable is returned unchanged.
        val mode = setMode(CameraMode.SETUP)
        if (!mode.success) return featuresEnable
        // 从菜单布局中读取夜视及打印按钮的开关
        val menuJson = cameraApi.getSetupJson("GetMenuJson").await().string()
        menuCacheJson = menuJson
        // A menu without an "App Layout" object keeps the previous features. Any exception is
        // logged and also keeps them.
        val layout = JSONObject(menuJson).optJSONObject("App Layout") ?: return featuresEnable
        // A button entry that is missing, or whose Enabled is not 1, yields false. For example,
        // Enabled 0 turns nightMode off.
        featuresEnable = FeaturesEnable().apply {
            val nightMode =
                layout.optJSONObject("Night Vision Button on Preview Mode")?.optInt("Enabled")
            this.nightMode = nightMode == 1
            val remoteImagePrint =
                layout.optJSONObject("Camera Photo Print Output Button")?.optInt("Enabled")
            this.remoteImagePrint = remoteImagePrint == 1
            val localImagePrint =
                layout.optJSONObject("Local Photo Print Output Button")?.optInt("Enabled")
            this.localImagePrint = localImagePrint == 1
        }
    } catch (e: Exception) {
        logD(e)
    }
    return featuresEnable
}


}
