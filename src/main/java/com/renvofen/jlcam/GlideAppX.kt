/*
 * Configures the app's Glide setup so that a Uri can be decoded to a Bitmap by MjpegAviDecoder.
 * Network URLs are fetched through an OkHttp client that runs one request at a time.
 */
package com.renvofen.jlcam

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream

import okhttp3.OkHttpClient

@GlideModule
class GlideAppX : AppGlideModule() {
    /**
     * append puts the decoder after those already registered for Uri to Bitmap, while replace
     * drops every existing GlideUrl loader in favour of OkHttp.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // 为Uri注册MJPEG AVI位图解码器
        registry.append(
            "Bitmap",
            Uri::class.java,
            Bitmap::class.java,
            MjpegAviDecoder(glide.bitmapPool)
        )

        // 如果需要全局替换Glide的网络加载模式，可以替换okHttp加载模式
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(getOkHttpClient()));
        super.registerComponents(context, glide, registry)
    }

    // 供Glide使用的OkHttp客户端，同时最多一个请求
    private fun getOkHttpClient(): OkHttpClient {
        val okHttpClient = OkHttpClient()
        // This caps concurrent calls on the client's dispatcher, so further image requests queue
        // until the running one finishes.
        okHttpClient.dispatcher().maxRequests = 1
        return okHttpClient
    }
}
