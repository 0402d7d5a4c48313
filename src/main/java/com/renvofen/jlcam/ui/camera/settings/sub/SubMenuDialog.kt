/*
 * Lists a menu's items as rows and turns a tap into command and value pairs for the caller. A row
 * tap first moves the radio selection when selectEnable is set, then passes the item to
 * subMenuActionHandler, which may open a further picker. Each completed path clears the shared
 * result list, refills it and calls doneButtonClickEvent, while the dialog's own done button stays
 * hidden.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.camera.settings.MenuUIType
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager

class SubMenuDialog(context: Context, private val menu: Menu, private val selectEnable: Boolean) :
    BottomSettingsDialog<List<Pair<String, String>>>(context) {
    override fun contentLayout() = R.layout.dialog_sub_menu

    override fun fullLayout() = FULL_LAYOUT_ALL

    /**
     * Returned by reference, so the caller sees the entries written just before
     * doneButtonClickEvent.
     */
    private val result = mutableListOf<Pair<String, String>>()
    override fun getResult(): List<Pair<String, String>> = result
    private lateinit var adapter:SubMenuAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleByInternal(menu.name)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = NiceLinearLayoutManager(context)
        hideDoneButton()
        // Starts with the menu's current position checked; it must be assigned here because the
        // handler branches read or notify it.
        adapter = SubMenuAdapter(menu.item, menu.currentPositionInt,selectEnable){
            subMenuActionHandler(it)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun subMenuActionHandler(item: Menu.MenuItem) {
        // uiType picks the editor: single choice list, date, time, otherwise plain selection
        when (item.uiType) {
            MenuUIType.List -> {
                AlertDialog.Builder(context)
                    .setTitle(item.name)
                    .setSingleChoiceItems(
                        item.item.map { it.name }.toTypedArray(),
                        item.valueId.toIntOrNull() ?: 0
                    ) { dialog, which ->
                        item.updateValue(which)
                        adapter.notifyDataSetChanged()
                        result.clear()
                        // Picking the third entry yields subCmd paired with "2".
                        result.add(item.subCmd to which.toString())
                        doneButtonClickEvent()
                        dialog.dismiss()
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
            MenuUIType.DateTimeSet -> {
                // Opens the date picker at item.value read as a number, or 0 when it does not
                // parse.
                DatePreferencesDialog(context, item.value.toLongOrNull() ?: 0L)
                    .setDoneButtonClickEvent { _, value ->
                        result.clear()
                        result.add(item.subCmd to value.toString())
                        doneButtonClickEvent()
                    }
                    .show()
            }
            MenuUIType.TimeSet -> {
                TimePreferencesDialog(context, TYPE_HOUR_MIN_SEC)
                    .setDoneButtonClickEvent { _, value ->
                        result.clear()
                        // Sends two pairs: the parent command with the selected row position, then
                        // subCmd with the time minus its colons, so "08:15:30" becomes "081530".
                        result.add(menu.cmd to adapter.selectPosition.toString())
                        result.add(item.subCmd to value.replace(":",""))
                        doneButtonClickEvent()
                    }
                    .show()
            }
            else -> {
                result.clear()
                // When selectEnable is false the adapter never updates selectPosition, so this
                // sends the menu's starting position rather than the tapped row.
                result.add(menu.cmd to adapter.selectPosition.toString())
                doneButtonClickEvent()
            }
        }
    }


    private class SubMenuAdapter(
        private val data: List<Menu.MenuItem>,
        var selectPosition: Int = -1,
        private val selectEnable:Boolean,
        private val itemClickEvent: (Menu.MenuItem) -> Unit
    ) :
        RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.context)

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.view.data = data[position]
            if (selectEnable) {
                holder.view.setCheck(position == selectPosition)
            }
            holder.view.setCheckViewVisible(selectEnable)
            holder.view.setClickEvent {
                if (selectEnable) {
                    // Keeps the old position as this before overwriting it, so the old row (when
                    // one was set) and the new row both rebind; moving from 1 to 3 refreshes rows
                    // 1 and 3.
                    with(selectPosition) {
                        selectPosition = position
                        if (this >= 0) {
                            notifyItemChanged(this)
                        }
                    }
                    notifyItemChanged(selectPosition)
                }
                // Runs after the selection update, so handlers that read selectPosition see the
                // tapped row.
                itemClickEvent(data[position])
            }
        }

    }

    private class ViewHolder(context: Context) : RecyclerView.ViewHolder(
        SubMenuItemView(
            context
        )
    ) {
        val view = itemView as SubMenuItemView
    }
}
