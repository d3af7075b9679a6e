/*
 * Lists rooms by name and gives each row two buttons that report a move; the adapter never
 * reorders anything itself. data is handed to the listener as the same mutable list, so the caller
 * can move entries in it and then notify the adapter. The reported position is the one captured at
 * bind time, so rows have to be bound again after a move before later taps report their new
 * positions.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean

/**
 * Rooms in their display order, each with a move-up and a move-down button. The buttons only
 * report (row view, position, direction, the list); the caller moves the row in data, which is
 * the list it passed in.
 */
class MyEquipmentSortingAdapter(rows: MutableList<AreaBean.Row>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MyEquipmentSortingAdapter.ViewHolder>() {

    /**
     * Only updateDta replaces this reference, and callers read it to see the current order.
     */
    var data: MutableList<AreaBean.Row> = rows
        private set

    /**
     * Null until set through the matching setter, and a tap before that does nothing.
     */
    private var mOnRvFallingClick: onRecyclerViewFallingClick? = null
    private var mOnRvRisingClick: onRecyclerViewRisingClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_equipment_sorting, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: MutableList<AreaBean.Row>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null name shows as an empty line, so a recycled row never keeps an old name.
        holder.name.text = data[position].name ?: ""
        // type is the direction of the move: 1 down, 2 up.
        holder.falling.setOnClickListener {
            mOnRvFallingClick?.onFallingClick(holder.itemView, position, 1, data)
        }
        holder.rising.setOnClickListener {
            mOnRvRisingClick?.onRisingClick(holder.itemView, position, 2, data)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.item_my_equipment_sorting_name)
        var rising: TextView = itemView.findViewById(R.id.item_my_equipment_sorting_rising)
        var falling: TextView = itemView.findViewById(R.id.item_my_equipment_sorting_falling)
    }

    fun setOnFallingClickLitener(mOnFallingClickLitener: onRecyclerViewFallingClick?) {
        mOnRvFallingClick = mOnFallingClickLitener
    }

    fun setOnRisingClickLitener(mOnRisingClickLitener: onRecyclerViewRisingClick?) {
        mOnRvRisingClick = mOnRisingClickLitener
    }

    interface onRecyclerViewFallingClick {
        fun onFallingClick(view: View, position: Int, type: Int, arr: MutableList<AreaBean.Row>)
    }

    interface onRecyclerViewRisingClick {
        fun onRisingClick(view: View, position: Int, type: Int, arr: MutableList<AreaBean.Row>)
    }
}
