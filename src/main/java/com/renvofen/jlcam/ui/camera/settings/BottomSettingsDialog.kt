/*
 * Base for bottom sheet settings dialogs that produce a typed result T. Subclasses supply a
 * content layout id and getResult. onCreate inflates that layout into a shared frame with a title,
 * close and done buttons. fullLayout can optionally stretch the sheet to full height. Tapping done
 * computes the result at that moment and hands it to the callback together with the dialog. The
 * base class never dismisses the dialog on done, so the callback or subclass must do that.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvofen.jlcam.R

abstract class BottomSettingsDialog<T>(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    /**
     * Values for fullLayout(); 0 leaves the sheet at its default size.
     */
    protected val FULL_LAYOUT_HALF = 1
    protected val FULL_LAYOUT_ALL = 2

    private var doneClickEvent: ((dialog: BottomSettingsDialog<*>, result: T) -> Unit)? = null
    protected var _title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_bottom_settings)

        // The subclass content goes into contentView before super.onCreate, so subclass views
        // exist once the base setup runs.
        val contentLayout = contentLayout()
        if (contentLayout == -1) {
            throw IllegalArgumentException("contentLayout 不可用")
        }
        LayoutInflater
            .from(context)
            .inflate(
                contentLayout,
                findViewById<LinearLayout>(R.id.contentView),
                true
            )

        super.onCreate(savedInstanceState)
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            // Closing goes through onBackPressed, so a subclass override of back handling also
            // applies to the close button.
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.doneButton).setOnClickListener {
            doneButtonClickEvent()
        }

        // The title is read only here; a setTitle call after the dialog is created has no effect,
        // so setTitleByInternal exists for updates.
        findViewById<TextView>(R.id.titleView).text = _title
        val setLayout = fullLayout()
        // Any non-zero value sets the Material sheet container to MATCH_PARENT height; only
        // FULL_LAYOUT_ALL also forces the expanded state, so 1 keeps the default peek behaviour.
        if (setLayout != 0) {
            findViewById<View>(R.id.design_bottom_sheet)?.apply {
                layoutParams = layoutParams.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                if (setLayout == FULL_LAYOUT_ALL) {
                    BottomSheetBehavior
                        .from(this)
                        .state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    protected open fun fullLayout(): Int = 0

    protected fun hideDoneButton() {
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        findViewById<ImageButton>(R.id.doneButton)?.visibility = View.INVISIBLE
    }

    /**
     * 内部修改 title
     */
    protected open fun setTitleByInternal(string: String) {
        findViewById<TextView>(R.id.titleView).text = string
    }

    abstract fun contentLayout(): Int

    abstract fun getResult(): T

    fun setTitle(title: String): BottomSettingsDialog<*> = apply {
        this._title = title
    }

    fun setDoneButtonClickEvent(event: (dialog: BottomSettingsDialog<*>, result: T) -> Unit): BottomSettingsDialog<*> = apply {
        this.doneClickEvent = event
    }

    open fun doneButtonClickEvent() {
        // getResult() is evaluated at tap time, not when the callback is set.
        doneClickEvent?.invoke(this, getResult())
    }
}
