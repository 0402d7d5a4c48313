/*
 * Shows Bluetooth devices by name in a RecyclerView and passes row taps to one listener. add
 * appends a device and redraws the list. hasBlueDevice tells whether an address is already listed.
 */
package com.renvofen.jlcam.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R

class BluetoothAdapter(var list: MutableList<BluetoothBean>) :
    RecyclerView.Adapter<BluetoothAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    var onClick: OnItemClickListener? = null

    fun setOnItemClick(onItemClickListener: OnItemClickListener) {
        onClick = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_view_bluetooth, parent, false)
        // This empty handler is replaced by the one set in onBindViewHolder each time the row is
        // bound.
        itemView.setOnClickListener {

        }
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.itemView.findViewById<TextView>(R.id.tv_name).text = list[position].name

        holder.itemView.setOnClickListener {
            // setOnItemClick must be called before any row is tapped, or the !! throws. The
            // position passed is the one captured when the row was bound.
            onClick!!.onItemClick(holder.itemView, position)
        }
    }

    fun add(bean: BluetoothBean) {
        Log.d("112121->adapter", bean.name + "\n" + bean.address)
        list.add(bean)
        notifyDataSetChanged()
    }

    fun hasBlueDevice(address: String?): Boolean {
        // A null address matches nothing, because every stored address is non-null.
        list.forEach { item -> if (item.address == address) return true }
        return false
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

}
