/*
 * Retrofit interface for the camera's HTTP endpoints. Most calls return Deferred through the
 * coroutine adapter, deleteFile returns a plain Call, and bodies are decoded by the lenient Gson
 * converter. The companion builds one shared instance when the class loads, based on HOST. Its
 * dispatcher allows a single request at a time, so concurrent calls queue and a slow download
 * delays every later call. It also holds string helpers for thumbnail, download and stream URLs.
 */
package com.renvofen.jlcam.camera

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.media.MediaListParser
import com.renvofen.jlcam.camera.settings.parser.MenuList

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.Dispatcher
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.QueryName
import retrofit2.http.Url

interface CameraApi {
    @GET("Setup?GetMenuJson")
    fun getMenuList(): Deferred<MenuList>

    @GET("Setup")
    fun getSetupJson(@QueryName param: String): Deferred<ResponseBody>

    @GET("SetMode")
    fun setMode(@QueryName mode: String): Deferred<CamResponse>

    @GET("Setup?GetBatteryStatus")
    fun getBatteryStatus(): Deferred<BatteryStatus>
    @GET("Setup")
    fun setting(@QueryMap map: Map<String, String>): Deferred<CamResponse>

    @GET("Storage")
    fun getMediaList(@Query("GetFilePage") page: Int): Deferred<ResponseBody>

    @GET("Storage?GetFileList")
    fun getFileList(): Deferred<MediaListParser>

    /**
     * The same endpoint is decoded into two different types, depending on which fields the caller
     * needs.
     */
    @GET("Storage?GetDirFileInfo")
    fun getNumberOfFiles(): Deferred<NumberOfFiles>
    @GET("Storage?GetDirFileInfo")
    fun getMediaFileSize(): Deferred<MediaFileSize>
    /**
     * Takes an absolute URL such as PREPAREVIDEOSTREAM_STEP, which replaces the base URL.
     */
    @GET
    fun execute(@Url url: String): Deferred<CamResponse>


    /**
     * Returns a Call rather than a Deferred, so the caller must execute or enqueue it.
     */
    @GET("Storage")
    fun deleteFile(@Query("Delete") fid: String): Call<CamResponse>

    @GET("Storage")
    fun getMediaFiles(@Query("GetFilePage") page: Int, @Query("type") type: String): Deferred<MediaFiles>

    /**
     * The two imagePrint overloads differ only in query key: PrintUploadImage with size and type,
     * or PrintCameraImage with a fid.
     */
    @GET("Storage")
    fun imagePrint(@Query("PrintUploadImage") chksum: Int, @Query("Width") w: Int, @Query("Height") h: Int, @Query("Type") type: Int): Deferred<CamResponse>

    @GET("Storage")
    fun imagePrint(@Query("PrintCameraImage") fid: String): Deferred<CamResponse>

    @GET("Misc?PowerOff")
    fun powerOff(): Deferred<CamResponse>

    @GET("Setup")
    fun action(@Query("Shutter") start: Int): Deferred<CamResponse>

    @GET("Misc?GetSD_Info")
    fun getSDCardInfo(): Deferred<SDCardInfo>
    @Multipart
    @POST("upload.html")
    fun upload(@Part data: MultipartBody.Part): Deferred<ResponseBody>

    @POST("upload.html")
    fun upload2(@Body data: RequestBody): Deferred<ResponseBody>

    companion object {
        val instance: CameraApi
        const val MEDIA_TYPE_PHOTO = 1
        const val MEDIA_TYPE_VIDEO = 2


        // Read once when the class initialises; every URL below is built from it, so changing the
        // property later has no effect.
        val IP: String = System.getProperty("jlcam.camera.ip", "192.168.1.8")
        val HOST = "http://$IP/"
        val THUMB = "${HOST}Storage?GetFileThumb="
        val DOWNLOAD = "${HOST}Storage?Download="
        val PREVIEW_FRAME = "${HOST}Setup?GetPreviewFrame"
        val PREPAREVIDEOSTREAM_STEP = "${HOST}SetMode?Camera"
        val PREPAREVIDEOSTREAM_STEP2 = "${HOST}Camera?Stream=1"
        // The video stream is served on its own port on the same host.
        val VIDEO_STREAM_URL = "http://$IP:8221"

        fun getThumbUrl(fid: String) = "${THUMB}$fid"
        fun getDownloadUrl(fid: String) = "${DOWNLOAD}$fid"
        init {
            val dispatcher = Dispatcher()
            dispatcher.maxRequests = 1
            val client = OkHttpClient().newBuilder()
                .writeTimeout(30, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            instance = Retrofit.Builder()
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(LenientGsonConverterFactory.create())
                .baseUrl(HOST)
                .client(client)
                .build()
                .create(CameraApi::class.java)
        }

        fun isVideo(mediaType: Int) = mediaType == MEDIA_TYPE_VIDEO
    }
}
