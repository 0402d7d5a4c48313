package com.renvofen.jlcam.ui.home.album

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R

/**
 * Rows of the phone album. A long press goes to [block] as (true, item); a click goes there as
 * (false, item) outside selection mode and toggles the item's selection inside it.
 */
class AlbumListAdapter(private val block: (longClick: Boolean, item: AlbumItemView.AlbumItem) -> Unit) :
    RecyclerView.Adapter<AlbumListAdapter.ViewHolder>() {

    var data = listOf<AlbumItemView.AlbumItem>()
        private set
    private var selectView = false

    /**
     * Worked out from the items' flags on each read, so it follows checkbox toggles without any
     * notify.
     */
    val selectItems: List<AlbumItemView.AlbumItem>
        get() = data.filter { it.select }

    class ViewHolder(context: Context) : RecyclerView.ViewHolder(AlbumItemView(context)) {
        val view = itemView as AlbumItemView
    }

    /**
     * Each item's itemPosition becomes its index in the list, as the preview screen expects.
     */
    fun submitList(list: List<AlbumItemView.AlbumItem>?) {
        // A null list empties the adapter instead of keeping the old rows.
        data = list ?: listOf()
        data.forEachIndexed { index, item -> item.itemPosition = index }
        notifyDataSetChanged()
    }

    /**
     * Shows or hides the checkboxes; leaving selection mode clears the selection.
     */
    fun setSelectView(enable: Boolean) {
        selectView = enable
        if (!enable) data.forEach { it.select = false }
        notifyDataSetChanged()
    }

    fun selectAll(select: Boolean) {
        data.forEach { it.select = select }
        notifyDataSetChanged()
    }

    fun removeItem(paths: Array<String>) {
        // Goes through submitList so the remaining items get consecutive itemPositions again;
        // paths not in data are ignored.
        submitList(data.filter { it.filePath !in paths })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(parent.context)
        // The row toggles its checkbox itself on a click in selection mode; the item follows it.
        holder.view.findViewById<CheckBox>(R.id.checkboxView).setOnCheckedChangeListener { _, isChecked ->
            holder.view.data?.select = isChecked
        }
        // In selection mode a click is left to the row's own checkbox toggle; long presses always
        // reach block.
        holder.view.clickEventListener = { longClick, item ->
            if (longClick || !selectView) block(longClick, item)
        }
        return holder
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.checkView = selectView
        holder.view.data = data[position]
    }
}
