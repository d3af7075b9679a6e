/*
 * Lists equipment entries in a RecyclerView, showing each entry's name and passing taps on its row
 * layout to an item-click callback by position. The activity supplies the first rows, can read
 * them back through getData and replaces them with updateDta, which rebinds every row. A switch
 * callback can also be stored, but binding wires only the row tap.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.MyEquipmentBean

class MyEquipment2Adapter(private var rows: List<MyEquipmentBean.Row.EquipmentInfo>, private var context: Activity) :
        RecyclerView.Adapter<MyEquipment2Adapter.ViewHolder>() {
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    /**
     * Returns the list currently bound, so a position from the click callback can be mapped back
     * to its entry.
     */
    fun getData() = rows

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_equipment2, parent, false))
    }

    /**
     * Replaces the whole list and redraws every row through notifyDataSetChanged.
     */
    fun updateDta(rows1: List<MyEquipmentBean.Row.EquipmentInfo>) {
        this.rows = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ss = rows[position]
        // Each entry must have a non-null name; a null name throws when its row is bound.
        holder.name.text = ss.name!!

        // Passes the position captured at bind time. A tap before setOnItemClickLitener has
        // supplied a listener throws at the !! dereference.
        holder.relativeLayout4.setOnClickListener {
            mOnRvItemClick!!.onItemClick(position)
        }

    }


    //声明条目中子控件
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var relativeLayout4: RelativeLayout = itemView.findViewById(R.id.relativeLayout4)

    }


    /**
     * 设置Item点击监听
     * @param mOnItemClickLitener
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    fun setOnSwitch1ClickLitener(mOnSwitch1ClickLitener: onRecyclerViewSwitch1Click?) {
        mOnRvSwitch1Click = mOnSwitch1ClickLitener
    }


    interface onRecyclerViewSwitch1Click {
        fun onSwitch1Click(position: Int)
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }
}
