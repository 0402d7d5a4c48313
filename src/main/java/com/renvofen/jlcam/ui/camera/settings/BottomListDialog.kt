/*
 * Shows a bottom sheet with a title, a scrollable single-choice list of strings and close and done
 * buttons. Callers chain setItems, setTitle and setDoneButtonClickEvent before showing it, because
 * onCreate reads those fields once to build the views. ListAdapter holds the selected index, and
 * each ItemView reports taps back to it through a shared lambda. The done button passes that index
 * to the callback and dismisses the sheet. The close button and back press dismiss it without
 * calling the callback.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvofen.jlcam.R

class BottomListDialog(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    private var _items = listOf<String>()
    private var _title = ""
    /**
     * -1 means no preselected row: no item starts checked and no initial scroll happens.
     */
    private var _currentItemPosition = -1
    private var _doneButtonClickEvent: ((itemPosition: Int) -> Unit)? = null

    /**
     * current is an index into items; it is also what the done callback receives if the user taps
     * nothing.
     */
    fun setItems(items: List<String>, current: Int) = apply {
        this._items = items
        this._currentItemPosition = current
    }

    fun setTitle(title: String) = apply {
        this._title = title
    }

    fun setDoneButtonClickEvent(event: (itemPosition: Int) -> Unit) = apply {
        this._doneButtonClickEvent = event
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be in place before any findViewById call below.
        setContentView(R.layout.dialog_bottom_list)
        super.onCreate(savedInstanceState)

        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.titleView).text = _title

        // The adapter gets its own mutable copy of the items, so later changes to the caller's
        // list do not reach the rows.
        val listAdapter = ListAdapter(
            _items.toMutableList(),
            _currentItemPosition
        )
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = FullLinearLayoutManager(this@BottomListDialog.context)
            adapter = listAdapter
        }
        // For example, current = 7 scrolls so that row 7 sits at the top of the list.
        if (_currentItemPosition >= 0) {
            findViewById<RecyclerView>(R.id.recyclerView).also {
                moveToPosition(it, _currentItemPosition)
            }
        }
        findViewById<ImageButton>(R.id.doneButton).setOnClickListener {
            // selectPosition is still the initial index, which may be -1, if no row was tapped.
            _doneButtonClickEvent?.invoke(listAdapter.selectPosition)
            dismiss()
        }
        // With the dialog not cancelable, outside taps do not close it.
        setCancelable(false)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Because the dialog is not cancelable, super.onBackPressed does not close it; this
        // explicit cancel() does.
        cancel()
    }

    private fun moveToPosition(recyclerView: RecyclerView, position: Int) {
        val mLinearLayoutManager: LinearLayoutManager? =
            recyclerView.layoutManager as? LinearLayoutManager
        mLinearLayoutManager?.scrollToPositionWithOffset(position, 0)
    }

    private class FullLinearLayoutManager(context: Context) :
        LinearLayoutManager(context) {
        /**
         * ItemView rows are created without layout params, so they get these: full width and their
         * own height.
         */
        override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
            return RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private class ViewHolder(
        context: Context,
        click: (view: ItemView) -> Unit
    ) : RecyclerView.ViewHolder(
        ItemView(context, click)
    ) {
        val contentView = itemView as ItemView
    }

    private class ListAdapter(
        private val data: MutableList<String>,
        var selectPosition: Int
    ) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * The view of the currently checked row, kept so it can be unchecked when another row is
         * tapped.
         */
        private var lastItemView: ItemView? = null

        /**
         * Only one row stays checked: the previously checked view is cleared before the new one is
         * recorded. Tapping the same row again leaves its toggled state alone, but it stays
         * selected.
         */
        private val click = { view: ItemView ->
            if (lastItemView != view) {
                lastItemView?.reset()
            }
            lastItemView = view
            selectPosition = view.position
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.context, click)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.contentView.setTitle(data[position], position)
            holder.contentView.setCheck(selectPosition == position)
            // The preselected row's view is recorded too, so a tap on another row clears it.
            if (selectPosition == position) lastItemView = holder.contentView
        }
    }

    private class ItemView(context: Context, click: (view: ItemView) -> Unit) :
        FrameLayout(context) {
        /**
         * Set on every bind, so a recycled view always reports the index it currently shows.
         */
        var position = 0

        init {
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_botton_dialog, this, true)

            // The whole row is the tap target; it flips the radio button itself and then notifies
            // the adapter.
            findViewById<LinearLayout>(R.id.itemView).setOnClickListener {
                findViewById<RadioButton>(R.id.checkboxView).apply {
                    isChecked = !findViewById<RadioButton>(R.id.checkboxView).isChecked
                }
                click.invoke(this)
            }
        }

        fun reset() {
            findViewById<RadioButton>(R.id.checkboxView).apply {
                isChecked = false
            }
        }

        fun setCheck(check: Boolean) {
            findViewById<RadioButton>(R.id.checkboxView).apply {
                isChecked = check
            }
        }

        fun setTitle(str: String, position: Int) {
            findViewById<TextView>(R.id.titleView).text = str
            this@ItemView.position = position
        }
    }

}
