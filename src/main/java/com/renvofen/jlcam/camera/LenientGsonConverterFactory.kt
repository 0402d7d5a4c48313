/*
 * Turns Retrofit response bodies into objects of the requested type with one shared Gson instance.
 * The factory picks a Gson TypeAdapter for each type, and the converter reads the body through a
 * lenient JsonReader, then closes the body.
 */
package com.renvofen.jlcam.camera

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Gson response converter that reads the camera's non-strict JSON (unquoted names, single quotes,
 * trailing text) by putting the reader in lenient mode.
 */
class LenientGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        @JvmStatic
        fun create(): LenientGsonConverterFactory = LenientGsonConverterFactory(Gson())
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        // Every response type gets a converter from this factory, since it never returns null.
        return LenientResponseBodyConverter(gson.getAdapter(TypeToken.get(type)))
    }

    private class LenientResponseBodyConverter<T>(private val adapter: TypeAdapter<T>) : Converter<ResponseBody, T> {
        override fun convert(value: ResponseBody): T {
            // use closes the body even when the read throws on malformed input.
            value.use {
                val reader = JsonReader(it.charStream())
                reader.isLenient = true
                // Only one JSON value is read and the end of the document is never checked, so
                // text after that value is ignored.
                return adapter.read(reader)
            }
        }
    }
}
