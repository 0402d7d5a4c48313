/*
 * Lets the preview screen read its media list and start index, delete items, print, and react when
 * nothing remains.
 */
package com.renvofen.jlcam.ui.media

interface DataSourceDelegate {
    fun getMediaList():List<PreviewItem>
    fun getCurrentIndex():Int
    fun onEmpty()
    fun onPrint(path:String,fid:String)
    fun deleteMedia(url: String, block: (Boolean) -> Unit)
}
