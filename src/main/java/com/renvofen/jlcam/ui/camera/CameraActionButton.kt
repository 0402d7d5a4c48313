/*
 * Image button whose icon follows its action mode: the capture icon for CAPTURE, the video
 * selector for any other value.
 */
package com.renvofen.jlcam.ui.camera

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.renvofen.jlcam.R

class CameraActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageButton(context, attrs, defStyleAttr) {

    var action: Int = CameraAction.VIDEO
        set(value) {
            field = value
            if (value == CameraAction.CAPTURE) {
                setImageResource(R.drawable.ic_action_capture)
            } else {
                setImageResource(R.drawable.selector_action_video)
            }
        }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Assigning through the setter loads the video icon at construction; the property
        // initializer alone would leave no image.
        action = CameraAction.VIDEO
    }

}
