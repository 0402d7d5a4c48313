/*
 * One pageable media entry: cover URL, source URL and video flag.
 */
package com.renvofen.jlcam.ui.media

interface PreviewItem {
    fun getPreviewCoverUrl():String //封面
    fun getPreviewUrl(): String //带源
    fun isPreviewVideo():Boolean
}
