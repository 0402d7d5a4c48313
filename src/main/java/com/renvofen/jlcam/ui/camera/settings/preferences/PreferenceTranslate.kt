/*
 * Builds a list of translated captions from a JSON dictionary and serves them by index to
 * PreferenceBuilder. It picks the column that matches the default locale's language. The list is
 * filled once in the constructor, with element i of the Dic array giving the text for translation
 * index i.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import java.util.Locale
import org.json.JSONObject

class PreferenceTranslate(private val jsonText: String) {
    private val translateList = mutableListOf<String>()

    init {
        start()
    }

    /**
     * Codes not listed, including Chinese locales other than zhCN and zhTW, map to the English2
     * column.
     */
    private fun getKeyByLCode(lCode: String): String {
        return when (lCode) {
            "en" -> "English2"
            "cs" -> "Czech"
            "da" -> "Danish"
            "de" -> "German"
            "es" -> "Spanish"
            "fi" -> "Finnish"
            "fr" -> "French"
            "it" -> "Italian"
            "ja" -> "Japanese"
            "nl" -> "Dutch"
            "pl" -> "Polish"
            "pt" -> "Portuguese"
            "sv" -> "Swedish"
            "zhCN" -> "Chinese"
            "zhTW" -> "Taiwan"
            else -> {
                "English2"
            }
        }
    }

    private fun formatJson(input: String): String {
        val lastIndex = input.lastIndexOf("}")
        if (lastIndex == -1) {
            return input
        }
        return input.substring(0, lastIndex + 1)
    }

    private fun start() {
        val lCode = Locale.getDefault().language.lowercase().trim()
        // Only Chinese appends the country code, so language zh with country TW becomes zhTW.
        val lCodeResult = if (lCode == "zh") {
            "$lCode${Locale.getDefault().country}"
        } else lCode

        try {

            getKeyByLCode(lCodeResult).also { key ->
                JSONObject(formatJson(jsonText)).optJSONArray("Dic")?.run {
                    repeat(length()) { i ->
                        optJSONObject(i)?.let { item ->
                            val value = if (item.has(key)) item.optString(key) ?: ""
                            else {
                                if (item.has("English2")) item.optString("English2")
                                else item.optString("English")
                            }
                            translateList.add(value)
                        }
                    }
                }

            }
        } catch (e: Exception) {
            // Errors are only printed, so translateList keeps whatever entries were added before
            // the failure, possibly none.
            e.printStackTrace()
        }
    }

    /**
     * Newlines are stripped from the result, and an empty list or an out-of-range id returns the
     * given default caption instead.
     */
    fun getTranslateById(id: Int, default: String): String {
        if (translateList.isEmpty()) return default.replace("\n", "")
        return (translateList.getOrNull(id) ?: default).replace("\n", "")
    }
}
