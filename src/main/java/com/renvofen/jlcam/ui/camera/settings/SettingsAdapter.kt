/*
 * Shows Preference items in a RecyclerView, one PreferenceView per row; submitList replaces the
 * list and redraws every row, and clear empties it.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceView

class SettingsAdapter(private val event: Preference.PreferenceChangeEvent? = null) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {
    private var data = listOf<Preference>()
    class ViewHolder(context: Context) : RecyclerView.ViewHolder(PreferenceView(context)) {
        val view = itemView as PreferenceView
    }

    fun clear() {
        data = listOf()
        notifyDataSetChanged()
    }

    fun submitList(list: List<Preference>) {
        data = list
        // Every item's changeEvent is overwritten, so an event set earlier is replaced, with null
        // if the adapter was built without one.
        data.forEach {
            it.changeEvent = event
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context)
    }


    override fun getItemCount() = data.size

    /**
     * Rows are reused, so assigning the preference is the whole bind, and the view renders it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.view.preference = item
    }
}
