/*
 * Lists appointment rows and reports three gestures back to the screen as the row's position: a
 * tap on the row, a tap on the on/off icon, and a long press. The screen registers a listener for
 * each gesture through the setter methods, and a gesture whose listener is unset is ignored. After
 * changing rows, the screen calls updateDta, which swaps the list and rebinds every row. Because
 * of that, the switch icon always follows the status read at bind time.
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
import com.welvarix.hyzn.intelligent_office.view.bean.AppointmentBean

/**
 * Appointment rows: time, name, repeat text (name1) and an on/off switch for status (1 shown as
 * on). The list is held by reference, so the caller's changes show after the next updateDta.
 */
class AppointmentAdapter(private var rows: MutableList<AppointmentBean.Row>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<AppointmentAdapter.ViewHolder>() {

    /**
     * Each listener may stay null. The bind step calls them through ?., so a gesture whose
     * listener is unset is dropped.
     */
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvImgClick: onRecyclerViewImgClick? = null
    private var mOnRvItemLongClick: onRecyclerViewItemLongClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_appointment, parent, false))
    }

    /**
     * Returns the very list the adapter draws from, so a caller's edits to it change what the next
     * bind shows.
     */
    fun getData(): MutableList<AppointmentBean.Row> {
        return rows
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: MutableList<AppointmentBean.Row>) {
        this.rows = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Null text fields show as empty strings. Any status other than 1, null included, draws
        // the off icon: status 0 and status 2 both give img_no.
        val bean = rows[position]
        holder.time.text = bean.homeTime ?: ""
        holder.name.text = bean.name ?: ""
        holder.repeat.text = bean.name1 ?: ""
        holder.onOff.setImageResource(if (bean.status == 1) R.mipmap.img_yes else R.mipmap.img_no)

        holder.itemView.setOnClickListener {
            mOnRvItemClick?.onItemClick(position)
        }
        holder.onOff.setOnClickListener {
            mOnRvImgClick?.onImgClick(position)
        }
        // Returning true marks the long press as consumed, so no ordinary click on the row follows
        // it.
        holder.itemView.setOnLongClickListener {
            mOnRvItemLongClick?.onItemLongClick(position)
            true
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var time: TextView = itemView.findViewById(R.id.item_appointment_time)
        var name: TextView = itemView.findViewById(R.id.item_appointment_name)
        var repeat: TextView = itemView.findViewById(R.id.item_appointment_repeat)
        var onOff: ImageView = itemView.findViewById(R.id.item_appointment_switch)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    /**
     * Listener for the on/off switch of a row.
     */
    fun setOnImgClickLitener(mOnImgClickLitener: onRecyclerViewImgClick?) {
        mOnRvImgClick = mOnImgClickLitener
    }

    fun setOnItemLongClickLitener(mOnItemLongClickLitener: onRecyclerViewItemLongClick?) {
        mOnRvItemLongClick = mOnItemLongClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }

    interface onRecyclerViewImgClick {
        fun onImgClick(position: Int)
    }

    interface onRecyclerViewItemLongClick {
        fun onItemLongClick(position: Int)
    }
}
