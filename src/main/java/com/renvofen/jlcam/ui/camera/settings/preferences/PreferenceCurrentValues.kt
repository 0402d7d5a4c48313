/*
 * Loads a flat JSON object of current device setting values into a map from command to string,
 * which PreferenceBuilder reads; a key that is absent reads as an empty string.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject
import unnamed.MLog

class PreferenceCurrentValues(json: String) {
    private val values = mutableMapOf<String, String>()

    init {
        JSONObject(json).also {
            val keys = it.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                values[key] = it.optString(key) ?: ""
            }
        }
    }

    fun getCurrentValue(key: String): String {
        MLog.d("getCurrentValue:${key}=${values[key]}")
        return values[key] ?: ""
    }
}
