/*
 * An image view that shows one of four battery icons chosen by level, starting on the level-3
 * icon.
 */
package com.renvofen.jlcam.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.renvofen.jlcam.R

class BatteryLevelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * 设置电池电量
     * @param level 0-3 电池电量等级
     */
    fun setLevel(level: Int) {
        // Levels 0 to 2 each get their own icon; any other value, including negatives or numbers
        // above 3, falls to the level-3 icon, so -1 and 7 both look like 3.
        val resourceId = when (level) {
            0 -> R.drawable.icon_battery_state_0
            1 -> R.drawable.icon_battery_state_1
            2 -> R.drawable.icon_battery_state_2
            else -> R.drawable.icon_battery_state_3
        }
        setImageResource(resourceId)
    }

    /**
     * Runs during construction, so a newly inflated view shows the level-3 icon before anyone
     * calls setLevel.
     */
    init {
        setLevel(3)
    }
}
