/*
 * Resource helpers for theme attributes, dimensions, colors and strings; each attribute lookup
 * obtains a one-entry TypedArray, reads index 0 and recycles the array before returning.
 */
package com.renvofen.jlcam.ex

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes

/**
 * The block runs before recycle, so it must not keep the array.
 */
inline fun <T> Context.getAttrValue(@AttrRes id: Int,block: TypedArray.() -> T): T {
    val obtainStyledAttributes = theme.obtainStyledAttributes(intArrayOf(id))
    val v = block(obtainStyledAttributes)
    obtainStyledAttributes.recycle()
    return v

}

fun @receiver:AttrRes Int.toDrawableByAttr(context: Context): Drawable? {
    val obtainStyledAttributes = context.theme.obtainStyledAttributes(intArrayOf(this))
    // Index 0 is the single requested attribute; the result is null when no drawable is set.
    val drawable = obtainStyledAttributes.getDrawable(0)
    obtainStyledAttributes.recycle()
    return drawable
}

/**
 * The receiver number itself is treated as dp: for example, 16 at density 2.0 gives 32 px, and any
 * fraction is truncated.
 */
fun @receiver:DimenRes Int.toDp(context: Context): Int =(context.resources.run{ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,toFloat(),displayMetrics)}.toInt())
fun @receiver:DimenRes Int.toDpByAttr(context: Context): Int {
    val obtainStyledAttributes = context.theme.obtainStyledAttributes(intArrayOf(this))
    // Reads the attribute as pixels, with 0 when the theme lacks it.
    val px = obtainStyledAttributes.getDimensionPixelSize(0,0)
    obtainStyledAttributes.recycle()
    return px
}
fun @receiver:ColorRes Int.toColor(context: Context):Int = context.resources.getColor(this)
fun @receiver:ColorRes Int.toColor(view:View):Int = view.context.resources.getColor(this)
fun @receiver:AttrRes Int.toColorByAttr(context: Context):Int {
    val obtainStyledAttributes = context.theme.obtainStyledAttributes(intArrayOf(this))
    // White is returned when the theme has no value.
    val color = obtainStyledAttributes.getColor(0, Color.WHITE)
    obtainStyledAttributes.recycle()
    return color
}


/**
 * The same dp conversion as toDp, with a numeric input.
 */
fun Context.dp(@DimenRes value: Int):Int = (resources.run{ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,value.toFloat(),displayMetrics)}.toInt())
fun View.dp(@DimenRes value: Int):Int = (context.resources.run{ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,value.toFloat(),displayMetrics)}.toInt())
fun @receiver:StringRes
Int.toString(context: Context): String = context.getString(this)
