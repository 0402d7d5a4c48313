/*
 * Standalone extension helpers for UI code; none of them keep state, and every toast uses the long
 * duration.
 */
package com.renvofen.jlcam.ex

import android.content.Context
import android.content.res.Configuration
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.Locale
import kotlin.LazyThreadSafetyMode

/**
 * NONE mode skips locking, so the value should be read from one thread only.
 */
fun <T> lazyFast(block: () -> T): Lazy<T> = lazy(mode = LazyThreadSafetyMode.NONE, initializer = block)

inline fun <T> LiveData<T>.observeS(owner: LifecycleOwner, crossinline block: (T) -> Unit) {
    observe(owner, Observer {
        block(it)
    })
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}

fun Context.toast(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
fun AppCompatActivity.toast(msg: Int) {
    val configuration: Configuration = resources.configuration
    configuration.setLocale(Locale.getDefault())
    // The string is resolved through a context that carries the default locale, so the text
    // follows Locale.getDefault().
    val createConfigurationContext = createConfigurationContext(configuration)
    Toast.makeText(this, createConfigurationContext.getString(msg), Toast.LENGTH_LONG).show()
}

fun Fragment.toast(msg: String) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
}

fun Fragment.toast(msg: Int) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
}

var View.enable: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
        // Disabled views are drawn at half opacity.
        alpha = if (value) 1f else .5f
    }

fun MenuItem.checked(color:Int,check:Int,normal:Int){
    // The toggle happens first, so the icon reflects the new state; mutate keeps the tint from
    // reaching other users of the same drawable.
    this.isChecked = !isChecked
    setIcon(if (isChecked) check else normal)
    DrawableCompat.setTint(icon.mutate(),color)
}
