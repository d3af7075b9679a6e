/*
 * Draws the selectable modes for an appointment, each with its name, remarks and a check icon, and
 * passes taps on to the screen as row positions. The adapter keeps no selection of its own. The
 * screen sets click on the rows and calls updateDta, which swaps the list and rebinds every row so
 * the icons match.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean

/**
 * Mode rows for an appointment, each ticked when row.click is true; the caller decides what a tap
 * selects.
 */
class AppointmentTypeAdapter(private var rows: List<SceneModeBean.Row>, context: Activity) :
        RecyclerView.Adapter<AppointmentTypeAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickLitener is called. Taps are ignored while it is null.
     */
    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_appointment_type, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: List<SceneModeBean.Row>) {
        this.rows = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = rows[position]
        holder.name.text = bean.name ?: ""
        holder.remarks.text = bean.remarks ?: ""
        // click is a nullable flag, so only an explicit true ticks the row. False and null both
        // show img_check_no.
        holder.check.setImageResource(if (bean.click == true) R.mipmap.img_check_yes else R.mipmap.img_check_no)
        holder.itemView.setOnClickListener {
            mOnRvItemClick?.onItemClick(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var check: ImageView = itemView.findViewById(R.id.item_appointment_type_check)
        var name: TextView = itemView.findViewById(R.id.item_appointment_type_name)
        var remarks: TextView = itemView.findViewById(R.id.item_appointment_type_remarks)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }
}
