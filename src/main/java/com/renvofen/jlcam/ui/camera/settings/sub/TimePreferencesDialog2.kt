/*
 * Lets the user enter a time as hours, minutes and seconds on a digit keypad and returns it as a
 * colon-joined string. Callers chain setHour, setMinute and setSec to preset values and bounds.
 * onCreate then wires the keys to one click listener, picks the starting field for timeType and
 * hides the field that type does not use. Digits go through setValue into the values array, moving
 * from the selected field toward hours as each field reaches two digits, and each entry is capped
 * at its field's maximum. checkBound raises fields to their minimum on touch-down, and getResult
 * reads the text views rather than values, so edits to values are redrawn into them.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import cn.rxt.jlcam.fk.R

import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog

/**
 * These constants index maxValueArray and getValue: 0 second, 1 minute, 2 hour, the reverse of the
 * order values uses.
 */
const val HOUR = 2
const val MIN = 1
const val SEC = 0

/**
 * 時間設定對話框
 */
class TimePreferencesDialog2(context: Context, private val timeType: Int) : BottomSettingsDialog<String>(context) {
    /**
     * A digit key passes its own shown text as the digit. A tap on a field or its label calls
     * select with values order: 0 hour, 1 minute, 2 second.
     */
    private val onClickEvent = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.number0View, R.id.number1View, R.id.number2View, R.id.number3View, R.id.number4View, R.id.number5View,
                R.id.number6View, R.id.number7View, R.id.number8View, R.id.number9View ->
                    setValue((v as TextView).text.toString())

                R.id.backspaceView -> backspace()
                R.id.hourNameTextView, R.id.hourTextView -> select(0)
                R.id.minuteNameTextView, R.id.minuteTextView -> select(
                    1
                )

                R.id.secNameTextView, R.id.secTextView -> select(
                    2
                )
            }
        }
    }

    /**
     * Indexed by SEC, MIN, HOUR: [0] second, [1] minute, [2] hour. The setters write into these
     * arrays.
     */
    private val maxValueArray: IntArray = intArrayOf(59, 59, 23)
    private val minValueArray = intArrayOf(15, 0, 0)
    /**
     * The same bounds indexed like values: 0 hour (0..23), 1 minute (0..59), 2 second (minimum
     * 15) unless the setters change them.
     */
    private val maxValues get() = maxValueArray.reversedArray()
    /**
     * Each read builds a fresh reversed copy, so a bound changed by a setter shows up here at
     * once.
     */
    private val minValues get() = minValueArray.reversedArray()
    /**
     * Typed digits per field as text, with "" meaning nothing entered. setValue keeps each entry
     * to at most two characters.
     */
    private val values = arrayOf("", "", "")
    /**
     * The field the next digit goes into. It starts at 2 (seconds), and setValue lowers it as
     * fields fill, so it can reach -1 after the hour field.
     */
    private var valueIndex = values.size - 1 //HOUR, MIN, SEC

    /**
     * Presets from the setters. onCreate copies them into the text views.
     */
    private var _hour = ""
    private var _minute = ""
    private var _sec = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number0View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number1View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number2View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number3View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number4View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number5View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number6View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number7View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number8View).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.number9View).setOnClickListener(onClickEvent)

        findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.hourNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.minuteNameTextView).setOnClickListener(onClickEvent)
        findViewById<TextView>(com.renvofen.jlcam.R.id.secNameTextView).setOnClickListener(onClickEvent)

        findViewById<ImageButton>(com.renvofen.jlcam.R.id.backspaceView).setOnClickListener(onClickEvent)

        // TYPE_MIN_SEC and TYPE_HOUR_MIN_SEC start typing at seconds (2), and TYPE_HOUR_MIN starts
        // at minutes. Hidden views keep their text, and getResult still reads them but leaves them
        // out of the string.
        when (timeType) {
            TYPE_MIN_SEC -> {
                select(2)
                findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).visibility = View.GONE
                findViewById<TextView>(com.renvofen.jlcam.R.id.hourNameTextView).visibility = View.GONE
            }

            TYPE_HOUR_MIN_SEC -> {
                select(2)
            }

            TYPE_HOUR_MIN -> {
                select(MIN)
                findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).visibility = View.GONE
                findViewById<TextView>(com.renvofen.jlcam.R.id.secNameTextView).visibility = View.GONE
            }
        }

        // Only non-empty presets replace the layout's initial text, so this shows setter values
        // given before the dialog was created.
        if (_hour.isNotEmpty()) {
            findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).text = _hour
        }
        if (_minute.isNotEmpty()) {
            findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).text = _minute
        }
        if (_sec.isNotEmpty()) {
            findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).text = _sec
        }
    }

    override fun doneButtonClickEvent() {
        // The base done handling runs before cancel() dismisses the dialog.
        super.doneButtonClickEvent()
        cancel()
    }

    override fun contentLayout() = com.renvofen.jlcam.R.layout.dialog_time

    fun setHour(hour: Int, min: Int, max: Int): TimePreferencesDialog2 {
        // Stores the new min and max first, so the hour is clamped against the new bound. The
        // preset also goes to values, which typing redraws the fields from.
        minValueArray[2] = min
        maxValueArray[2] = max
        // Only the maximum clamps here: setHour(30, 0, 23) stores "23" and setHour(7, 0, 23)
        // stores "07". The minimum is applied later by checkBound.
        _hour = String.format("%02d", hour.coerceAtMost(maxValueArray[2]))
        values[0] = _hour
        return this
    }

    fun setMinute(min: Int, minV: Int, maxV: Int): TimePreferencesDialog2 {
        // Same order as setHour: store minV and maxV, then clamp with them.
        minValueArray[1] = minV
        maxValueArray[1] = maxV
        _minute = String.format("%02d", min.coerceAtMost(maxValueArray[1]))
        values[1] = _minute
        return this
    }

    fun setSec(sec: Int, min: Int, max: Int): TimePreferencesDialog2 {
        // Same order as setHour: store min and max, then clamp with them.
        minValueArray[0] = min
        maxValueArray[0] = max
        _sec = String.format("%02d", sec.coerceAtMost(maxValueArray[0]))
        values[2] = _sec
        return this
    }

    /**
     * Builds the result from the displayed text. With hour 01, minute 05 and second 30 it returns
     * "01:05:30" for TYPE_HOUR_MIN_SEC, "01:05" for TYPE_HOUR_MIN and "05:30" for TYPE_MIN_SEC.
     */
    override fun getResult(): String {
        val hour = findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).text.toString()
        val minute = findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).text.toString()
        val sec = findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).text.toString()

        return when (timeType) {
            TYPE_HOUR_MIN_SEC -> {
                "$hour:$minute:$sec"
            }

            TYPE_HOUR_MIN -> {
                "$hour:$minute"
            }

            TYPE_MIN_SEC -> {
                "$minute:$sec"
            }

            else -> {
                "$hour:$minute:$sec"
            }
        }
    }

    /**
     * Clears the selected field's text and value. From position 3 or higher, all three fields
     * reset and the cursor goes back to the type's starting field.
     */
    private fun backspace() {
        if (index >= 3) {
            findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).text = "00"
            findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).text = "00"
            findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).text = "00"

            when (timeType) {
                TYPE_HOUR_MIN_SEC -> {
                    select(SEC)
                }

                TYPE_HOUR_MIN -> {
                    select(MIN)
                }

                TYPE_MIN_SEC -> {
                    select(SEC)
                }

                else -> {
                    select(SEC)
                }
            }

        } else {
            // index counts like select(): 0 hour, 1 minute, 2 second, as values does.
            val textView = when (index) {
                // The highlighted field is chosen by index, not valueIndex, so this clears the
                // field that was last tapped.
                2 -> findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView)
                MIN -> findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView)
                else -> findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView)
            }

            // valueIndex is left unchanged, so the next digit goes where typing had reached, which
            // may be a different field from the one just cleared.
            textView.text = "00"
            values[index] = ""
        }
    }

    /**
     * The initializer does not run the setter, so no field is tinted until the first select.
     */
    private var index = SEC // 0
        set(value) {
            field = value
            tintTextView(value)
        }

    private var numberStr = ""

    /**
     * Moves the highlight and the typing cursor to the same field. After that, setValue moves only
     * valueIndex, so the highlight stays on the tapped field while typing moves toward hours.
     */
    private fun select(index: Int) {
        this.index = index
        valueIndex = index
        numberStr = ""
    }

    // Position 0 highlights the hour fields, 1 the minute fields, 2 the second fields
    private fun tintTextView(index: Int) {
        findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).isSelected = index == 2
        // Each label mirrors the selected state of its value view.
        findViewById<TextView>(com.renvofen.jlcam.R.id.secNameTextView).isSelected = findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).isSelected

        findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).isSelected = index == 1
        findViewById<TextView>(com.renvofen.jlcam.R.id.minuteNameTextView).isSelected = findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).isSelected

        findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).isSelected = index == 0
        findViewById<TextView>(com.renvofen.jlcam.R.id.hourNameTextView).isSelected = findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).isSelected
    }

    private fun setValue(value: String) {
        // valueIndex drops to -1 once the hour field fills. Clamping it back to 0 makes later
        // digits keep rewriting the hour.
        if (valueIndex < 0) {
            valueIndex = 0
        }
        if (valueIndex >= values.size) {
            valueIndex = values.size - 1
        }
        var valueStr = values[valueIndex]
        // A field that already has two digits starts over with the new digit instead of growing.
        if (valueStr.length >= 2) {
            valueStr = ""
        }

        // Both parts are digits, so toInt does not fail. For example, minute "7" followed by "5"
        // gives 75, which is above 59, so the field stores "59". Minute "4" followed by "5" stores
        // "45".
        val valueInt = (valueStr + value).toInt()
        values[valueIndex] = if (valueInt > maxValues[valueIndex]) {
            "${maxValues[valueIndex]}"
        } else {
            valueStr + value
        }

        // A full field hands typing to the next lower index: second (2), then minute (1), then
        // hour (0).
        if (values[valueIndex].length >= 2) {
            valueIndex--
        }

        // All three views are redrawn because the digit may have changed a field other than the
        // highlighted one.
        findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).text = getValue(SEC)
        findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).text = getValue(MIN)
        findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).text = getValue(HOUR)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs on every touch-down anywhere in the dialog before the touch is dispatched, so the
        // raise happens before any button, done included, acts on that touch's click.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            checkBound()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A field is raised to its minimum only when the field before it in values order equals that
     * field's own minimum. With the defaults (0, 0, 15), "00:00:05" and "01:00:05" both become
     * second 15, because the hour is never checked and seconds depend only on minutes.
     */
    private fun checkBound() {
        var result = false
        var raised = false
        values.forEachIndexed { index, it ->
            if (result) {
                if ((it.toIntOrNull() ?: 0) < minValues[index]) {
                    values[index] = "${minValues[index]}"
                    raised = true
                }
            }
            println("==========checkBound [${minValues[index]} , ${(it.toIntOrNull() ?: 0)}]")
            // This compares the value as read at the start of this step, not one just raised.
            result = minValues[index] == (it.toIntOrNull() ?: 0)
        }
        println("==========checkBound ${result}")

        // Redraws when a field was raised, so the shown text, which getResult reads, follows.
        if (raised) {
            findViewById<TextView>(com.renvofen.jlcam.R.id.secTextView).text = getValue(SEC)
            findViewById<TextView>(com.renvofen.jlcam.R.id.minuteTextView).text = getValue(MIN)
            findViewById<TextView>(com.renvofen.jlcam.R.id.hourTextView).text = getValue(HOUR)
        }
    }

    // values holds hour, minute, second at indices 0, 1, 2
    private fun getValue(type: Int): String {
        // Maps SEC, MIN and HOUR to values indices 2, 1 and 0.
        return when (type) {
            SEC -> getFormatValue(2)
            MIN -> getFormatValue(1)
            else -> getFormatValue(0)
        }
    }

    /**
     * Pads for display: "" becomes "00" and "7" becomes "07". Two-character values pass through
     * unchanged.
     */
    private fun getFormatValue(index: Int): String {
        var value = values[index]

        when (value.length) {
            0 -> {
                value = "00"
            }

            1 -> {
                value = "0$value"
            }
        }

        return value
    }
}
