/*
 * Picks the plural delete tip, filled with the count, above one file; otherwise, even for zero,
 * the singular one.
 */
package com.renvofen.jlcam.ui

import android.content.Context
import com.renvofen.jlcam.R

fun getFileDeleteTips(context: Context, count: Int): String {
    return if (count > 1) {
        context.getString(R.string.delete_files_tips, count.toString())
    } else {
        context.getString(R.string.delete_file_tips)
    }
}
