/*
 * ImageView helpers that load an image with Glide, center-cropped; a null URL clears the view
 * instead of loading anything.
 */
package com.renvofen.jlcam.ex

import android.net.Uri
import android.widget.ImageView
import com.renvofen.jlcam.GlideApp

fun ImageView.loadImage(url: String?) { if (url==null)GlideApp.with(context).clear(this)else GlideApp.with(context).load(url).centerCrop().into(this) }
/**
 * The string is parsed into a Uri before loading.
 */
fun ImageView.loadImageFormMjegAvi(url: String?) { if (url==null)GlideApp.with(context).clear(this)else GlideApp.with(context).load(Uri.parse(url)).centerCrop().into(this) }
/**
 * dontAnimate turns off Glide's transition.
 */
fun ImageView.loadImageDontAnimate(url: String?) { if (url==null)GlideApp.with(context).clear(this)else GlideApp.with(context).load(url).centerCrop().dontAnimate().into(this) }
