/*
 * Finds every layout file in the merged resources' layout folder, using the path that the
 * Robolectric test config gives. It matches the files to R.layout fields and inflates each one
 * into a fresh FrameLayout under AppTheme. Failures are collected as text, so one assertion lists
 * all of them.
 */
package com.renvofen.jlcam

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

/** Issue 3: every layout of src/main/res/layout inflates under the app theme. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflates() {
        // The build's Robolectric config names the manifest beside src/main/res.
        val config = Properties().apply { load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")) }
        // list() returns null when the folder is missing, and the !! turns that into an immediate
        // failure.
        val files = File(File(config.getProperty("android_merged_manifest")).parentFile, "res/layout").list()!!
            .map { it.removeSuffix(".xml") }.sorted()
        val layouts = R.layout::class.java.fields.filter { it.name in files }
        // Fails if a layout file has no R.layout field, so no file is skipped silently.
        assertEquals(files, layouts.map { it.name }.sorted())
        val context = ContextThemeWrapper(TestHost.app, R.style.AppTheme)
        val failed = layouts.mapNotNull { field ->
            val parent = FrameLayout(context)
            runCatching { LayoutInflater.from(context).inflate(field.getInt(null), parent, true) }
                .exceptionOrNull()?.let { "${field.name}: $it" } ?: if (parent.childCount == 0) "${field.name}: empty" else null
        }
        assertEquals(emptyList<String>(), failed)
    }
}
