/*
 * Shows message rows in a RecyclerView, one item_message cell per entry, filling four text fields
 * from each row and forwarding taps to a registered listener. Each bind reads the list given to
 * the constructor or to updateDta, and data returns that same list.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean

class MessageAdapter(private var rows: List<MessageBean.Row>, private var context: Activity) : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view:View = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return ViewHolder(view)
    }

    val data: List<MessageBean.Row> get() {
        return rows
    }

    /**
     * Swaps in the new list and asks the RecyclerView to rebind every visible row, since no
     * per-item change is reported.
     */
    fun updateDta(rows1: List<MessageBean.Row>) {
        this.rows=rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (rows == null) 0 else rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean= rows[position]
        holder.type!!.text = bean.note
        holder.time!!.text = bean.createTime
        holder.name!!.text = bean.userName
        // The phone field is filled from the row's remark.
        holder.phone!!.text = bean.remark

        // The tap reports the position captured when the row was bound. The listener is
        // dereferenced with !!, so setOnItemClickLitener must be called before any row is tapped
        // or the tap throws.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mOnRvItemClick!!.onItemClick(position)
            }
        })
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick) {
        mOnRvItemClick = mOnItemClickLitener
    }

    fun setOnSwitch1ClickLitener(mOnSwitch1ClickLitener: onRecyclerViewSwitch1Click) {
        mOnRvSwitch1Click = mOnSwitch1ClickLitener
    }

    /**
     * Each lookup is cast at once, so the inflated layout must hold a text view for every id or
     * holder creation throws.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var type: AppCompatTextView? =itemView.findViewById<View>(R.id.item_message_type) as AppCompatTextView
        var name: AppCompatTextView? =itemView.findViewById<View>(R.id.item_message_name) as AppCompatTextView
        var time: AppCompatTextView? =itemView.findViewById<View>(R.id.time) as AppCompatTextView
        var phone: AppCompatTextView? =itemView.findViewById<View>(R.id.item_message_phone) as AppCompatTextView
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }

    interface onRecyclerViewSwitch1Click {
        fun onSwitch1Click(position: Int)
    }

}
