/*
 * Each room row builds a new MyEquipment2Adapter for its device list on every bind and forwards
 * that adapter's device taps with the room position added. Expansion is kept in the row's click
 * field and not in the holder, so it survives recycling. A tap on the header flips that flag and
 * rebinds only that one room.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.MyEquipmentBean

/**
 * Rooms with their equipment. A room whose click is true is expanded and lists its equipment
 * through MyEquipment2Adapter; tapping the room header expands or collapses it, and tapping a
 * device reports (room position, device position).
 */
class MyEquipmentAdapter(private var rows: List<MyEquipmentBean.Row>, private var context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MyEquipmentAdapter.ViewHolder>() {

    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_equipment, parent, false))
        // Set once per holder here, because onBindViewHolder only swaps the adapter of this nested
        // list.
        holder.list.layoutManager = LinearLayoutManager(context)
        return holder
    }

    /**
     * Replaces the list and redraws every room.
     */
    fun updateDta(rows1: List<MyEquipmentBean.Row>) {
        this.rows = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = rows[position]
        // A null equipmentInfos becomes an empty list, so the room shows a count of 0 and an empty
        // inner list.
        val equipment = (bean.equipmentInfos ?: ArrayList()) as List<MyEquipmentBean.Row.EquipmentInfo>
        val expanded = bean.click == true
        holder.name.text = bean.name ?: ""
        holder.count.text = "${equipment.size}个设备"
        holder.arrow.text = if (expanded) "收起" else "展开"
        holder.list.visibility = if (expanded) View.VISIBLE else View.GONE

        // Copied because the inner listener's own parameter is also named position; room keeps the
        // outer row's index.
        val room = position
        val adapter = MyEquipment2Adapter(equipment, context)
        adapter.setOnItemClickLitener(object : MyEquipment2Adapter.onRecyclerViewItemClick {
            override fun onItemClick(position: Int) {
                mOnRvItemClick?.onItemClick(room, position)
            }
        })
        holder.list.adapter = adapter

        holder.header.setOnClickListener {
            // expanded holds the value read at this bind. notifyItemChanged rebinds the row, which
            // reads the new click value and so flips both the arrow text and the list's
            // visibility.
            bean.click = !expanded
            notifyItemChanged(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: View = itemView.findViewById(R.id.item_my_equipment_header)
        var name: TextView = itemView.findViewById(R.id.item_my_equipment_name)
        var count: TextView = itemView.findViewById(R.id.item_my_equipment_count)
        var arrow: TextView = itemView.findViewById(R.id.item_my_equipment_arrow)
        var list: RecyclerView = itemView.findViewById(R.id.item_my_equipment_list)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int, position2: Int)
    }
}
