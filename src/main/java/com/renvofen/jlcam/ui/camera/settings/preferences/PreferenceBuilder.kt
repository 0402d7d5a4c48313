/*
 * Turns a JSON menu description into the list of Preference objects shown on a camera settings
 * screen. build reads the "Menu Description" → "Menu" array and passes each entry to
 * newPreference, which picks a Preference subtype by the entry's "get cmd" string and calls itself
 * again for the time-and-date submenu. Current values come from the PreferenceCurrentValues
 * delegate, and captions go through PreferenceTranslate by their translation index. Every built
 * preference then passes through wrapper, which sets its key to the command and its title.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject

class PreferenceBuilder(
    private val json: String,
    private val currentValueDelegate: PreferenceCurrentValues,
    private val translateDelegate: PreferenceTranslate
) {
    /**
     * Cuts off everything after the last closing brace, so {"a":1}xx becomes {"a":1}; input with
     * no brace is returned unchanged.
     */
    private fun formatJson(input: String): String {
        val lastIndex = input.lastIndexOf("}")
        if (lastIndex == -1) {
            return input
        }
        return input.substring(0, lastIndex + 1)
    }

    /**
     * Entries in the Menu array that are not objects are skipped, and a missing key at either
     * level gives an empty list, while malformed JSON makes the JSONObject constructor throw.
     */
    fun build(): List<Preference> {
        val list = mutableListOf<Preference>()
        JSONObject(json).optJSONObject("Menu Description")?.optJSONArray("Menu")?.let { menu ->
            for (i in 0 until menu.length()) {
                menu.optJSONObject(i)?.let { item ->
                    list.add(newPreference(item))
                }
            }
        }
        return list
    }

    /**
     * Takes two item objects, the first describing the SSID and the second the password; a length
     * key missing from its object reads as 0 through optInt.
     */
    private fun newWifiPreference(ssdiObj: JSONObject, passwordObj: JSONObject): Preference {
        val ssidCmd = ssdiObj.optString("get cmd") ?: ""
        val passwordCmd = passwordObj.optString("get cmd") ?: ""

        val ssdiMinLen = ssdiObj.optInt("min length")
        val passwordMinLen = passwordObj.optInt("min length")

        val ssdiMaxLen = ssdiObj.optInt("max length")
        val passwordMaxLen = passwordObj.optInt("max length")

        //注意，-1 是值为空
        val ssidFixedStart = if (ssdiObj.has("fixed start")) ssdiObj.optInt("fixed start") else -1

        //注意，-1 是值为空
        val ssidFixedEnd = if (ssdiObj.has("fixed end")) ssdiObj.optInt("fixed end") else -1

        val ssidCurrentValue = getCurrentValue(ssidCmd)

        val psdCurrentValue = getCurrentValue(passwordCmd)

        val preference = WifiPreference(
            ssidCurrentValue,
            psdCurrentValue,
            ssdiMinLen,
            ssdiMaxLen,
            passwordMinLen,
            passwordMaxLen,
            ssidFixedStart,
            ssidFixedEnd,
        )
        // The title is the fixed text WIFI rather than a translated caption, and the key is the
        // SSID command, so the password command is only used to read its current value.
        return wrapper(preference, "WIFI", ssidCmd)
    }

    /**
     * Each element of the entry's item array becomes an Entry whose value is its index as a
     * string, so a three-item list gets the values 0, 1 and 2.
     */
    private fun newPreference(obj: JSONObject): Preference {
        val name = getText(obj)
        //指令
        val cmd = obj.optString("get cmd") ?: ""

        //获取值列表项
        val listObj = obj.optJSONArray("item")
        val listItems = listObj?.run {
            Array(length()) { i ->
                val item = optJSONObject(i)
                Entry(
                    name = getText(item),
                    value = i.toString(),
                    caption = item.optString("Caption") ?: "",
                )
            }
        } ?: arrayOf()
        val preference = when (cmd) {

            /*
            定时延迟
             */
            "TimeLapseMode" -> {
                // A value that is absent or not numeric falls back to position 0.
                val timeLapseValue = getCurrentValue(cmd).toIntOrNull() ?: 0
                val timeLapseHHMMSS = getCurrentValue("TimeLapseHHMMSS")

                // Item 0 holds the limits for normal mode and item 1 those for time-lapse mode,
                // while list entries 0, 1 and 2 supply the normal, time-lapse and off titles.
                val obj1 = listObj!!.optJSONObject(0)
                val min1 = if (obj1 != null) formatTime(obj1.optString("minMMSS")) else ""
                val max1 = if (obj1 != null) formatTime(obj1.optString("maxMMSS")) else ""

                val obj2 = listObj.optJSONObject(1)
                val min2 = if (obj2 != null) formatTime(obj2.optString("minMMSS")) else ""
                val max2 = if (obj2 != null) formatTime(obj2.optString("maxMMSS")) else ""

                val menu1 = listItems.getOrNull(0)?.name ?: ""
                val menu1Caption = listItems.getOrNull(0)?.caption ?: ""
                val menu2 = listItems.getOrNull(1)?.name ?: ""
                val menu2Caption = listItems.getOrNull(1)?.caption ?: ""
                val menu3 = listItems.getOrNull(2)?.name ?: ""
                val menu3Caption = listItems.getOrNull(2)?.caption ?: ""
                TimeLapsePreference(
                    normalTitle = menu1,
                    normalTitleCaption = menu1Caption,
                    tlTitle = menu2,
                    tlTitleCaption = menu2Caption,
                    offTitle = menu3,
                    offTitleCaption = menu3Caption,
                    position = timeLapseValue,
                    time = formatTime(timeLapseHHMMSS),
                    tlMin = min2,
                    tlMax = max2,
                    normalMin = min1,
                    normalMax = max1,
                )
            }

            /*
            录音开关
             */
            "AudioRecording",
            /*
            提示音
             */
            "BeepSound",
            /*
             无限录制
             */
            "EndlessCapture",

            /*
            仪表盘
             */
            "SideMotionSensors" -> {
                // The first item gives the off label and the last the on label, so at least one
                // item is needed, since first() and last() throw on an empty array; with a single
                // item both labels are the same.
                SwitchPreference(
                    offText = listItems.first().name,
                    onText = listItems.last().name,
                    isChecked = getBooleanCurrentValue(cmd)
                )
            }

            /*
            子菜单
             */
            "nocmd_time_and_date" -> {
                // Every sub-item is built through newPreference, and copyOfRange then drops the
                // one at index 0, so a four-item array yields three child preferences.
                val preferences = listObj?.run {
                    Array(length()) { i ->
                        val item = listObj.optJSONObject(i)
                        newPreference(item)
                    }.copyOfRange(1, length())
                } ?: arrayOf()
                ScreenPreference(preferences = preferences)
            }

            /*
            wifi设置
             */
            "nocmd_wifi_settings" -> {
                // With fewer than two items this falls back to a plain Preference, which still
                // gets its key and title from wrapper.
                if (listObj != null && listObj.length() >= 2) {
                    val item1 = listObj.optJSONObject(0)
                    val item2 = listObj.optJSONObject(1)
                    newWifiPreference(item1, item2)
                } else
                    Preference()
            }

            "TimeDateYYMMDDhhmm" -> {
                Preference()
            }


            "PasswordProtectionMode",
            "SerialNoEn"
            -> {
                // The toggle reads the mode command itself, while the edited value comes from a
                // companion command: SerialNoSet for SerialNoEn and Password otherwise.
                val dataDesc3Cmd = if ("SerialNoEn" == cmd) "SerialNoSet" else "Password"
                EditValuePreference(
                    offText = listItems.first().name,
                    onText = listItems.last().name,
                    toggle = getBooleanCurrentValue(cmd),
                    value = getCurrentValue(dataDesc3Cmd),
                    hint = getHint(listObj?.optJSONObject(0))
                )
            }

            /*
            重置
             */
            "Reset" -> {
                // Both texts keep only what follows the first colon and drop literal backslash-n
                // sequences, so Title:Line\nmore becomes Linemore; a text without a colon is kept
                // whole.
                ResetPreference(
                    msg = getHint(obj).substringAfter(":").replace("\\n", ""),
                    processingText = findHint(obj).substringAfter(":").replace("\\n", "")
                )
            }
            /*
            格式化
             */
            "Format" -> {
                FormatPreference(
                    msg = getHint(obj).substringAfter(":").replace("\\n", ""),
                    processingText = findHint(obj).substringAfter(":").replace("\\n", "")
                )
            }

            /*
             版本信息
             */
            "StringVersion" -> {
                Preference().apply {
                    this.summary = getCurrentValue(cmd)
                }
            }

            /*
            定距定时
             */
            "TargetRecordingTime" -> {
                // The start and stop commands come from the first item's data description 2 and 3
                // objects; if item 0 is not an object, both stay empty and their current values
                // read as empty.
                var timeStartCmd = ""
                var timeStartTitle = ""
                var timeStopCmd = ""
                var timeStopTitle = ""

                listObj!!.optJSONObject(0)?.also {
                    val obj2 = it.optJSONObject("data description 2")
                    timeStartCmd = obj2.optString("get cmd") ?: ""
                    timeStartTitle = getText(obj2)
                    val obj3 = it.optJSONObject("data description 3")
                    timeStopCmd = obj3.optString("get cmd") ?: ""
                    timeStopTitle = getText(obj3)
                }

                PeriodPreference(
                    offText = listItems.first().name,
                    onText = listItems.last().name,
                    toggle = getBooleanCurrentValue(cmd),
                    timeStartTitle = timeStartTitle,
                    timeStopTitle = timeStopTitle,
                    timeStart = formatTime(getCurrentValue(timeStartCmd)),
                    timeStop = formatTime(getCurrentValue(timeStopCmd)),
                )

            }

            else -> {
                // entryValue holds the device's current value, which is compared against the
                // index-based entry values.
                ListPreference(
                    entries = listItems,
                    entryValue = getCurrentValue(cmd)
                )
            }
        }
        return wrapper(preference, name, cmd)
    }

    /**
     * Inserts a colon after every second character except at the end, so 123045 becomes 12:30:45,
     * an odd-length 12345 becomes 12:34:5, and null gives an empty string.
     */
    private fun formatTime(time: String?): String {
        if (time == null) {
            return ""
        }
        val sb = StringBuilder()
        var lastIndex = time.length - 1

        time.toCharArray().forEachIndexed { i, c ->
            sb.append(c)
            if (i < lastIndex) {
                if ((i + 1) % 2 == 0) {
                    sb.append(":")
                }
            }
        }
        return sb.toString()
    }

    /**
     * Returns the translated caption of the Top hint object, or an empty string when the object or
     * that key is missing.
     */
    private fun getHint(obj: JSONObject?): String {
        if (obj != null) {
            obj.optJSONObject("Top hint")?.also { tipObj ->
                return getText(tipObj)
            }
        }
        return ""
    }

    /**
     * Unlike getHint, falls back to the Data description 1 object of the first item when there is
     * no Top hint key; a Top hint that is not an object gives an empty string.
     */
    private fun findHint(obj: JSONObject?): String {
        if (obj == null) {
            return ""
        }
        println("===findHint:$obj")
        var hitObj: JSONObject? = null
        if (obj.has("Top hint")) {
            hitObj = obj.optJSONObject("Top hint")
        } else if (obj.has("item")) {
            hitObj = obj.optJSONArray("item")?.optJSONObject(0)?.optJSONObject("Data description 1")
        }

        return if (hitObj != null) getText(hitObj) else ""
    }

    /**
     * apply changes and returns the same instance that was passed in.
     */
    private fun wrapper(preference: Preference, title: String, cmd: String): Preference {
        return preference.apply {
            key = cmd
            this.title = title
        }
    }

    //获取当前值
    private fun getCurrentValue(key: String): String {
        return currentValueDelegate.getCurrentValue(key)
    }

    //当前值为0则为true
    private fun getBooleanCurrentValue(key: String): Boolean {
        // A key missing from the current values therefore reads as false.
        return currentValueDelegate.getCurrentValue(key) == "0"
    }

    /**
     * Translates the caption by its Caption Trans Idx, which is 0 when absent, and prefixes the
     * Number value when present, so Number 1. with caption Date gives 1.Date.
     */
    private fun getText(obj: JSONObject): String {
        val caption = getTranslateText(
            caption = obj.optString("Caption") ?: "",
            transId = obj.optInt("Caption Trans Idx")
        )
        return if (obj.has("Number")) {
            "${obj.optString("Number") ?: ""}$caption"
        } else {
            caption
        }
    }

    private fun getTranslateText(caption: String, transId: Int): String {
        return translateDelegate.getTranslateById(transId, caption)
    }

}
