/*
 * Sends HTTP GET requests through one shared OkHttpClient, either blocking in get or as a Deferred
 * from getAsync. Both append an optional query string to the URL and pass a successful body to a
 * Converter, which builds the result. A non-success status becomes an Exception that carries the
 * status code and message. sendAsync ties the Deferred to its OkHttp Call, so cancelling the
 * Deferred cancels the request, and release cancels every call on the client.
 */
package com.renvofen.jlcam.camera.protocol

import java.io.IOException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpProtocol {

    private var okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .build()

    /**
     * Cancels all calls that are queued or running on this client's dispatcher, including calls
     * behind pending Deferreds.
     */
    fun release() {
        okHttpClient.dispatcher().cancelAll()
    }

    fun <T> getAsync(
            url: String,
            query: String? = null,
            converter: Converter<T>
    ): Deferred<T> {
        var rUrl = url
        if (!query.isNullOrEmpty()) {
            if (!rUrl.endsWith("?")) {
                rUrl += "?"
            }
            rUrl += query
        }
        val call = okHttpClient.newCall(Request.Builder()
                .url(rUrl)
                .build())
        return sendAsync(call, converter)
    }


    fun <T> get(
            url: String,
            query: String? = null,
            converter: Converter<T>
    ): T {
        var rUrl = url
        if (!query.isNullOrEmpty()) {
            if (!rUrl.endsWith("?")) {
                rUrl += "?"
            }
            rUrl += query
        }
        val response = okHttpClient.newCall(Request.Builder()
                .url(rUrl)
                .build()).execute()
        // On success the body is read fully as a string and handed to the converter. A missing
        // body reaches the converter as null.
        if (response.isSuccessful) {
            return converter.onConverter(response.body()?.string())
        } else {
            response.close()
            throw Exception("HTTP ${response.code()} ${response.message()}")
        }
    }


    private fun <T> sendAsync(call: Call, converter: Converter<T>) : Deferred<T> {
        val deferred = CompletableDeferred<T>()
        // This handler runs on any completion but acts only on cancellation, so abandoning the
        // Deferred also stops the network call.
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                call.cancel()
            }
        }
        call.enqueue(object : Callback {
            // Connection failures and the failure caused by call.cancel() both fail the Deferred
            // with the IOException. If the Deferred is already complete, this has no effect.
            override fun onFailure(call: Call, e: IOException) {
                deferred.completeExceptionally(e)
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // The converter runs on the OkHttp callback thread. If it throws, the deferred
                    // fails with its exception.
                    try {
                        deferred.complete(converter.onConverter(response.body()?.string()))
                    } catch (e: Exception) {
                        deferred.completeExceptionally(e)
                    }
                } else {
                    response.close()
                    deferred.completeExceptionally(Exception("HTTP ${response.code()} ${response.message()}"))
                }
            }
        })
        return deferred
    }

    /**
     * Turns a response body, which may be null, into the caller's result type. The out variance
     * lets a converter of a subtype be used where a supertype is expected.
     */
    interface Converter<out T> {
        fun onConverter(content: String?) : T
    }
}
