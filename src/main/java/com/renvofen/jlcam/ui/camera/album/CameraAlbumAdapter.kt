package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.camera.AlbumItem
import com.renvofen.jlcam.ex.logD

/**
 * Rows of one camera album page. Pages are appended by submitList; binding the last row asks for
 * the next page until loadEnd.
 */
class CameraAlbumAdapter(
    private val clickEvent: AlbumItemView.ClickEvent<AlbumItem>,
    private val onItemClick: (AlbumItem) -> Unit
) : RecyclerView.Adapter<CameraAlbumAdapter.ViewHolder>() {

    class ViewHolder(context: Context) : RecyclerView.ViewHolder(AlbumItemView(context)) {
        /**
         * The constructor always passes an AlbumItemView, so the cast holds.
         */
        val view = itemView as AlbumItemView
    }

    /**
     * After every append or removal, each item's itemPosition equals its index here.
     */
    val data = mutableListOf<AlbumItem>()

    private var selectView = false
    /**
     * Null until setLoadMoreEvent; until then the last row asks for nothing.
     */
    private var loadMoreEvent: (() -> Unit)? = null
    /**
     * Set only by loadEnd and never cleared here, so paging stops for the adapter's life.
     */
    private var loadEnd = false
    /**
     * Set while a requested page has not arrived, so rebinding the last row asks only once.
     */
    private var loading = false
    /**
     * The items handed out by getSelectItems; closing the select view clears the marks before a
     * delete finishes, so removeSelectItem removes these.
     */
    private var selectItems = listOf<AlbumItem>()

    /**
     * A tap while selecting toggles the mark, otherwise it opens the item; a long press goes to
     * the view model, which opens the select view.
     */
    private val itemClickEvent = object : AlbumItemView.ClickEvent<AlbumItemView.ItemData> {
        override fun onClick(longClick: Boolean, item: AlbumItemView.ItemData?) {
            // Items other than AlbumItem are ignored.
            val albumItem = item as? AlbumItem ?: return
            if (longClick) {
                clickEvent.onClick(true, albumItem)
            } else if (selectView) {
                // The mark is toggled before the event, so the view model sees the new state.
                albumItem.select = !albumItem.select
                clickEvent.onClick(false, albumItem)
            } else {
                onItemClick(albumItem)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context).apply {
            // Rows span the full width and take their own height.
            view.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            view.clickEventListener = itemClickEvent
        }
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.data = data[position]
        holder.view.selectView = selectView
        // Example: with 20 rows, binding row 19 asks for the next page once; loading blocks
        // repeats until submitList or loadEnd.
        if (position == data.size - 1 && !loadEnd && !loading && loadMoreEvent != null) {
            loading = true
            loadMoreEvent?.invoke()
        }
    }

    /**
     * A download-state payload only refreshes the mark, without reloading the cover.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any bind without this payload does a full bind.
        if (payloads.contains(PAYLOAD_DOWNLOAD)) {
            holder.view.updateDownloadState()
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Appends one page.
     */
    fun submitList(list: List<AlbumItem>) {
        loading = false
        val start = data.size
        data.addAll(list)
        updatePositions()
        // Only the new rows are inserted: 20 rows plus 10 inserts from 20, count 10.
        notifyItemRangeInserted(start, list.size)
    }

    fun loadEnd() {
        logD("CameraAlbumAdapter loadEnd: ${data.size}")
        loading = false
        loadEnd = true
    }

    fun setLoadMoreEvent(block: () -> Unit) {
        loadMoreEvent = block
    }

    fun selectAll(select: Boolean) {
        data.forEach { it.select = select }
        notifyDataSetChanged()
    }

    /**
     * Closing the select view clears every mark.
     */
    fun setSelectView(open: Boolean) {
        selectView = open
        // Marks cleared here are not redrawn until notifyDataSetChanged below.
        if (!open) data.forEach { it.select = false }
        notifyDataSetChanged()
    }

    fun getSelectItems(): List<AlbumItem> {
        // Kept so removeSelectItem still finds them after the marks are cleared.
        selectItems = data.filter { it.select }
        return selectItems
    }

    /**
     * Marks the item shown by the preview, found by its camera URL or its downloaded file.
     */
    fun updateSelectItem(url: String) {
        // Only the first match is marked, and nothing is notified: the row shows it on its next
        // bind.
        data.firstOrNull { it.fileUrl == url || it.filePath == url }?.select = true
    }

    fun removeSelectItem() {
        // Removes both marked items and the kept selection, so a delete finishing after the select
        // view closed still removes them.
        data.removeAll { it.select || selectItems.contains(it) }
        selectItems = listOf()
        updatePositions()
        notifyDataSetChanged()
    }

    fun updateDownloadState() {
        // The payload makes every row refresh only its download mark.
        notifyItemRangeChanged(0, data.size, PAYLOAD_DOWNLOAD)
    }

    /**
     * itemPosition is the index the preview opens at.
     */
    private fun updatePositions() {
        // Renumbered from 0 after each change, e.g. removing row 2 of 5 makes rows 3 and 4 become
        // 2 and 3.
        data.forEachIndexed { index, item -> item.itemPosition = index }
    }

    companion object {
        private const val PAYLOAD_DOWNLOAD = "download"
    }
}
