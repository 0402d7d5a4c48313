/*
 * Wraps the camera's HTTP command interface. Each command is a GET to CameraApi.HOST plus a path,
 * with the command as the query, and the JSON reply is decoded by Gson. ModelConverter decodes the
 * reply into a given class. MediaListModelConverter goes through MediaListParser to produce a
 * flat, newest-first file list. Failures surface from await as exceptions, except through get,
 * which replaces them with CamResponse.EMPTY.
 */
package com.renvofen.jlcam.camera.protocol

import com.google.gson.Gson
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.camera.BatteryStatus
import com.renvofen.jlcam.camera.CamResponse
import com.renvofen.jlcam.camera.CameraApi
import com.renvofen.jlcam.camera.SDCardInfo
import com.renvofen.jlcam.camera.media.MediaListParser

import kotlinx.coroutines.Deferred

internal class JLProtocol {

    private val httpProtocol = HttpProtocol()

    private val gson = Gson()

    private val host = CameraApi.HOST

    /**
     * Suspends until the reply arrives and is decoded into type. HTTP errors, network errors and
     * parse errors are all thrown from await.
     */
    internal suspend fun <T : Any> sendCommand(path: String, query: String, type: Class<T>)
        : T = requestAsync(path, query, ModelConverter(gson, type)).await()

    internal suspend fun sendCommand2(path: String, query: String) : CamResponse = sendCommand(path, query, CamResponse::class.java)


    private fun <T> requestAsync(
            path: String,
            query: String,
            converter: HttpProtocol.Converter<T>
    ) : Deferred<T> {
        return httpProtocol.getAsync(host + path, query, converter)
    }

    private fun requestAsync(
            path: String,
            query: String
    ) : Deferred<CamResponse> {
        return httpProtocol.getAsync(host + path, query, ModelConverter(gson, CamResponse::class.java))
    }


    /**
     * Catches every exception and returns CamResponse.EMPTY, so callers must compare against that
     * value rather than catch errors.
     */
    internal suspend fun get(deferred: Deferred<CamResponse>) : CamResponse {
        return try { deferred.await() } catch (e: Exception) { CamResponse.EMPTY }
    }


    suspend fun getMediaListAsync(page: Int): List<AlbumItem> {
        val converter = MediaListModelConverter(gson)
        // For example, page 2 sends "Storage" with the query GetFilePage=2.
        return requestAsync("Storage", "GetFilePage=$page", converter).await()
    }


    suspend fun setParameterValue(name: String, value: String) : CamResponse {
        // The value gets a literal dollar sign in front of it, so name "x" with value "1" sends
        // the query x=$1 to Setup.
        return sendCommand2("Setup", "$name=\$$value")
    }


    suspend fun getSDCardInfo() : SDCardInfo {
        return sendCommand("Misc", "GetSD_Info", SDCardInfo::class.java)
    }


    suspend fun getBatteryInfo() : BatteryStatus {
       return sendCommand("Setup", "GetBatteryStatus", BatteryStatus::class.java)
    }


    suspend fun setWorkMode(mode: String) : CamResponse {
        // The mode string is used as the whole query, with nothing added.
        return sendCommand2("SetMode", mode)
    }


    private fun getUrl(path: String) : String {
        return path
    }


    class ModelConverter<T>(private val gson :Gson, private val type: Class<T>) : HttpProtocol.Converter<T> {
        override fun onConverter(content: String?) : T {
            // Malformed JSON throws here, and sendAsync turns that into a failed Deferred.
            return gson.fromJson(content, type)
        }
    }


    class MediaListModelConverter(private val gson: Gson)
        : HttpProtocol.Converter<List<AlbumItem>> {
        override fun onConverter(content: String?): List<AlbumItem> {
            // The body is parsed as a MediaListParser, whose getList merges the fs entries and
            // sorts them newest first.
            return gson.fromJson<MediaListParser>(content, MediaListParser::class.java)
                    .getList()
        }
    }
}
