/*
 * Renders one settings row from item_preference: a title, a summary shown only when it is not
 * empty, and a switch shown only for a SwitchPreference. This view is the PreferenceViewDelegate
 * handed to the bound preference. Taps on the row go to that preference's onClick, and the
 * preference can push new state back through updatePreference. The row refreshes only when
 * preference is assigned, so later edits to the preference object show only after it is assigned
 * again.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.TypedArrayUtils
import com.renvofen.jlcam.R

class PreferenceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ConstraintLayout(context
    , attrs, defStyleAttr), PreferenceViewDelegate {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true)
        // Padding is given in dp and converted to pixels for this screen, e.g. 16dp at density 2.0
        // gives 32px.
        val paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
        val paddingBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val paddingH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(paddingH, paddingTop, paddingH, paddingBottom)
        val drawable = TypedArrayUtils.getDrawable(context.theme.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground)), 0, 0)
        setBackground(drawable)
        isClickable = true
        // Clicks are forwarded only while a preference is bound; with none bound, a tap does
        // nothing.
        setOnClickListener {
            preference?.onClick(this@PreferenceView)
        }
    }

    override val view: View
        get() = this
    override fun updatePreference(preference: Preference) {
        this.preference = preference
    }

    var preference: Preference? = null
        set(value) {
            field = value
            // Assigning null leaves the previous title, summary and switch on screen.
            if (field != null) {
                setPreferenceEnable(this, field!!.enable)

                findViewById<TextView>(R.id.titleView).text = field!!.title
                if (field!!.summary.isNotEmpty()) {
                    findViewById<TextView>(R.id.summaryView).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.summaryView).text = field!!.summary
                } else {
                    findViewById<TextView>(R.id.summaryView).visibility = View.GONE
                }

                findViewById<Switch>(R.id.switchView).visibility = if (field is SwitchPreference) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                if (field is SwitchPreference) {
                    findViewById<Switch>(R.id.switchView).isChecked = (field as SwitchPreference).isChecked
                }
            }
        }

    fun setPreferenceEnable(view: View, enable: Boolean) {
        // A disabled row stays visible but is faded to 20% opacity and stops reacting to taps.
        view.alpha = if (enable) 1F else 0.2F
        view.isEnabled = enable
        view.isClickable = enable
    }


}
