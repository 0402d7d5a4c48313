/*
 * Shows a bottom dialog with a digit keypad for entering a time as hh:mm:ss, hh:mm or mm:ss,
 * depending on timeType. Callers chain setHour, setMinute and setSec before the dialog is created;
 * these preset the values and the bounds of each field, and onCreate copies the presets into the
 * views. Each digit press fills the selected field, clamps it to that field's maximum and moves on
 * after two digits, going from seconds to minutes to hours. When done is pressed, getValue can
 * raise too-small seconds and keep the dialog open, and getResult joins the displayed fields into
 * the returned string.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import cn.rxt.jlcam.fk.R

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

/**
 * Values for timeType. They decide which fields are shown, which field starts selected and the
 * format of the result.
 */
const val TYPE_HOUR_MIN = 2
const val TYPE_HOUR_MIN_SEC = 1
const val TYPE_MIN_SEC = 3

/**
 * index also reaches 3 once the hour field is filled; setValue then ignores digits, and the next
 * backspace clears every field.
 */
class TimePreferencesDialog(context: Context, private val timeType: Int) : BottomSettingsDialog<String>(context) {
    //当前输入位置：0= 秒  1= 分   2= 时
    private var index = 0
    /**
     * Holds the digits typed into the current field, at most two. It is cleared by select, by
     * backspace and after the second digit.
     */
    private var numberStr: String = ""

    /**
     * Preset texts built by the setters and already formatted with two digits. An empty string
     * leaves the layout's own text in place.
     */
    private var _hour: String = ""
    private var _minute: String = ""
    private var _sec: String = ""

    //秒、分、时 的最大值。
    private val maxValueArray = intArrayOf(59, 59, 23)
    //秒、分、时 的最小值。
    private val minValueArray = intArrayOf(0, 0, 0)

    /**
     * A value view and its name label both select the same field, so tapping either one moves
     * input there.
     */
    private val onClickEvent = View.OnClickListener { v ->
        when (v?.id) {
            R.id.number0View, R.id.number1View, R.id.number2View, R.id.number3View, R.id.number4View,
            R.id.number5View, R.id.number6View, R.id.number7View, R.id.number8View, R.id.number9View -> {
                // The digit comes from the view's own text, so each number view must show a single
                // digit for numberStr.toInt() in setValue to parse.
                val value = (v as TextView).text.toString()
                setValue(value)
            }

            R.id.secTextView, R.id.secNameTextView -> select(0)

            R.id.minuteTextView, R.id.minuteNameTextView -> select(1)

            R.id.hourTextView, R.id.hourNameTextView -> select(2)

            R.id.backspaceView -> backspace()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.number0View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number1View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number2View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number3View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number4View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number5View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number6View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number7View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number8View).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.number9View).setOnClickListener(onClickEvent)

        findViewById<TextView>(R.id.hourTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secTextView).setOnClickListener(onClickEvent)

        findViewById<TextView>(R.id.hourNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.minuteNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(R.id.secNameTextView).setOnClickListener(onClickEvent)

        findViewById<ImageButton>(R.id.backspaceView).setOnClickListener(onClickEvent)

        // TYPE_HOUR_MIN_SEC shows hh:mm:ss, TYPE_HOUR_MIN hides seconds and starts at minutes,
        // TYPE_MIN_SEC hides hours. Any other value selects no field, and digits then go to
        // seconds.
        when (timeType) {
            TYPE_HOUR_MIN_SEC -> select(0)
            TYPE_HOUR_MIN -> {
                select(1)
                findViewById<TextView>(R.id.secTextView).visibility = View.GONE
                findViewById<TextView>(R.id.secNameTextView).visibility = View.GONE
            }
            TYPE_MIN_SEC -> {
                select(0)
                findViewById<TextView>(R.id.hourTextView).visibility = View.GONE
                findViewById<TextView>(R.id.hourNameTextView).visibility = View.GONE
            }
        }

        // Presets are applied only if a setter ran before onCreate; later setter calls do not
        // reach the views.
        if (_hour.isNotEmpty()) {
            findViewById<TextView>(R.id.hourTextView).text = _hour
        }

        if (_minute.isNotEmpty()) {
            findViewById<TextView>(R.id.minuteTextView).text = _minute
        }

        if (_sec.isNotEmpty()) {
            findViewById<TextView>(R.id.secTextView).text = _sec
        }
    }

    override fun contentLayout(): Int {
        return R.layout.dialog_time
    }

    /**
     * When getValue rejects the input, the dialog stays open and shows the corrected seconds, so
     * the user must press done again.
     */
    override fun doneButtonClickEvent() {
        if (getValue()) {
            super.doneButtonClickEvent()
            this.cancel()
        }
    }

    /**
     * Returns this so calls can be chained; only the upper bound is clamped, not the minimum.
     */
    fun setHour(h: Int, min: Int, max: Int): TimePreferencesDialog {
        // The new min and max are stored first, so the clamp uses the new maximum.
        minValueArray[2] = min
        maxValueArray[2] = max
        _hour = "%02d".format(h.coerceAtMost(maxValueArray[2]))
        return this
    }

    fun setMinute(m: Int, min: Int, max: Int): TimePreferencesDialog {
        // Clamps with the maximum held before this call, then stores the new range: the time-lapse
        // dialog's per-field bounds come from a whole mm:ss maximum.
        _minute = "%02d".format(m.coerceAtMost(maxValueArray[1]))
        minValueArray[1] = min
        maxValueArray[1] = max
        return this
    }

    fun setSec(s: Int, min: Int, max: Int): TimePreferencesDialog {
        // Same order as setMinute: with a maximum of 10:00 the seconds' bound is 0, which must not
        // clamp the preset.
        _sec = "%02d".format(s.coerceAtMost(maxValueArray[0]))
        minValueArray[0] = min
        maxValueArray[0] = max
        return this
    }

    /**
     * Text that does not parse counts as 0. Of the minimums, only the one for seconds is checked,
     * and only when hours and minutes are both zero. For example, with a seconds minimum of 5 and
     * 00:00:03 shown, the field becomes 05 and false is returned.
     */
    private fun getValue(): Boolean {
        val hour = findViewById<TextView>(R.id.hourTextView).text.toString().toIntOrNull() ?: 0
        val minute = findViewById<TextView>(R.id.minuteTextView).text.toString().toIntOrNull() ?: 0
        val sec = findViewById<TextView>(R.id.secTextView).text.toString().toIntOrNull() ?: 0

        if (hour == 0 && minute == 0 && sec < minValueArray[0]) {
            findViewById<TextView>(R.id.secTextView).text = "%02d".format(minValueArray[0])
            return false
        }
        return true
    }

    /**
     * Hidden fields are left out; for example, TYPE_MIN_SEC with 05 and 30 shown gives "05:30".
     */
    override fun getResult(): String {
        val hh = findViewById<TextView>(R.id.hourTextView).text.toString()
        val mm = findViewById<TextView>(R.id.minuteTextView).text.toString()
        val ss = findViewById<TextView>(R.id.secTextView).text.toString()
        return when (timeType) {
            TYPE_HOUR_MIN -> "$hh:$mm"
            TYPE_MIN_SEC -> "$mm:$ss"
            else -> "$hh:$mm:$ss"
        }
    }

    /**
     * 退格
     */
    private fun backspace() {
        // When all fields are filled, backspace clears everything and returns to the first field
        // for this timeType. TYPE_HOUR_MIN starts at minutes because seconds are hidden.
        if (index >= 3) {
            findViewById<TextView>(R.id.secTextView).text = "00"
            findViewById<TextView>(R.id.minuteTextView).text = "00"
            findViewById<TextView>(R.id.hourTextView).text = "00"
            when (timeType) {
                TYPE_HOUR_MIN -> select(1)
                else -> select(0)
            }
        } else {
            val timeTextView = when (index) {
                0 -> findViewById<TextView>(R.id.secTextView)
                1 -> findViewById<TextView>(R.id.minuteTextView)
                else -> findViewById<TextView>(R.id.hourTextView)
            }
            // Backspace zeroes the current field and drops its typed digits, so a following digit
            // starts the field fresh.
            timeTextView.text = "00"
            numberStr = ""
        }
    }

    /**
     * 输入选择  (秒、分、时)
     */
    private fun select(index: Int) {
        // Clearing numberStr makes the first digit typed in the newly chosen field start that
        // field fresh.
        this.index = index
        numberStr = ""
        tintTextView(index)
    }

    /**
     * 染色
     */
    private fun tintTextView(index: Int) {
        // Each label follows its value view's selected state; an index of 3 deselects all six
        // views.
        findViewById<TextView>(R.id.secTextView).isSelected = index == 0
        findViewById<TextView>(R.id.secNameTextView).isSelected = findViewById<TextView>(R.id.secTextView).isSelected

        findViewById<TextView>(R.id.minuteTextView).isSelected = index == 1
        findViewById<TextView>(R.id.minuteNameTextView).isSelected = findViewById<TextView>(R.id.minuteTextView).isSelected

        findViewById<TextView>(R.id.hourTextView).isSelected = index == 2
        findViewById<TextView>(R.id.hourNameTextView).isSelected = findViewById<TextView>(R.id.hourTextView).isSelected

    }

    private fun setValue(value: String) {
        Log.d("123->", "index=$index  value=$value")
        // Besides ignoring input once every field is filled, this guard keeps index inside the
        // three-element bound arrays.
        if (index >= 3) return
        numberStr += value
        tintTextView(index)
        Log.d("123->", "numberStr=$numberStr  minValueArray[index]=${minValueArray[index]}  maxValueArray[index]=${maxValueArray[index]}")

        // numberStr never holds more than two digits here, so the parse cannot overflow.
        val numberValue = numberStr.toInt()
        // Only the maximum is applied while typing. For example, with index 0, typing 7 shows 07,
        // then typing 5 gives 75, which is clamped to 59.
        val timeStr = "%02d".format(numberValue.coerceAtMost(maxValueArray[index]))

        val timeTextView = when (index) {
            0 -> findViewById<TextView>(R.id.secTextView)
            1 -> findViewById<TextView>(R.id.minuteTextView)
            else -> findViewById<TextView>(R.id.hourTextView)
        }

        Log.d("123->", "timeStr=$timeStr")
        timeTextView.text = timeStr

        // After two digits, input advances to the next field up: seconds, then minutes, then
        // hours, then 3, where input stops.
        if (numberStr.length >= 2) {
            index++
            tintTextView(index)
            numberStr = ""
        }
    }
}
