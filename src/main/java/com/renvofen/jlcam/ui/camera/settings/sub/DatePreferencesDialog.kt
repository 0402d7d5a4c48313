/*
 * Bottom dialog that lets the user pick a date and a time, starting from a given timestamp, and
 * returns the chosen moment in epoch milliseconds. onCreate splits the timestamp into calendar
 * fields, keeps them in dateArray and timeArray as the pickers' starting values, and copies them
 * into valueArray. Each picker callback then overwrites its part of valueArray and redraws its
 * label. getResult rebuilds the moment from valueArray.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DatePreferencesDialog(
    context: Context,
    private val timestamp: Long
) : BottomSettingsDialog<Long>(context) {

    private val calendar = Calendar.getInstance()
    private val dateArray = IntArray(3)
    private val timeArray = IntArray(2)
    private val valueArray = IntArray(5) // 年，月，日，时，分

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.dateTextView).setOnClickListener {
            dateDialog()
        }
        findViewById<TextView>(R.id.timeTextView).setOnClickListener {
            timeDialog()
        }
        // Calendar.MONTH is zero-based, so a March timestamp gives 2 here, which the label shows
        // as "03" through the +1.
        calendar.time = Date(timestamp)
        dateArray[0] = calendar[Calendar.YEAR]
        dateArray[1] = calendar[Calendar.MONTH]
        dateArray[2] = calendar[Calendar.DAY_OF_MONTH]
        valueArray[0] = dateArray[0]
        valueArray[1] = dateArray[1]
        valueArray[2] = dateArray[2]
        findViewById<TextView>(R.id.dateTextView).apply {
            text = String.format("%d.%02d.%02d", dateArray[0], dateArray[1] + 1, dateArray[2])
        }
        timeArray[0] = calendar[Calendar.HOUR_OF_DAY]
        timeArray[1] = calendar[Calendar.MINUTE]
        valueArray[3] = timeArray[0]
        valueArray[4] = timeArray[1]
        findViewById<TextView>(R.id.timeTextView).apply {
            text = String.format("%02d:%02d", timeArray[0], timeArray[1])
        }
    }

    /**
     * Seconds and milliseconds come out as zero, so 10:15:42 returns 10:15:00, read in the default
     * time zone.
     */
    override fun getResult(): Long {
        return GregorianCalendar(
            valueArray[0],
            valueArray[1],
            valueArray[2],
            valueArray[3],
            valueArray[4]
        ).timeInMillis
    }

    /**
     * The picker opens at dateArray, which only onCreate sets, so reopening it starts from the
     * original date, not the last pick.
     */
    private fun dateDialog() {
        DatePickerDialog(
            context, { _, year, monthOfYear, dayOfMonth ->
                valueArray[0] = year
                valueArray[1] = monthOfYear
                valueArray[2] = dayOfMonth
                findViewById<TextView>(R.id.dateTextView).apply {
                    text = String.format("%d.%02d.%02d", year, monthOfYear + 1, dayOfMonth)
                }
            },
            dateArray[0],
            dateArray[1],
            dateArray[2]
        ).show()
    }

    private fun timeDialog() {
        // The false flag asks for a 12-hour picker, while the label prints the 0–23 hour it
        // returns.
        TimePickerDialog(context, { _, hour, minute ->
            valueArray[3] = hour
            valueArray[4] = minute
            findViewById<TextView>(R.id.timeTextView).text =  String.format("%02d:%02d", hour, minute)
        }, timeArray[0], timeArray[1], false).show()
    }

    override fun contentLayout(): Int {
        return R.layout.dialog_date_preferences
    }
}
