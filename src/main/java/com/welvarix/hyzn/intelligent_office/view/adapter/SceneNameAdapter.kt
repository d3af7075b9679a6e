/*
 * Lists monitoring area rows by name, one item_area view per row. Each tap is forwarded with its
 * bound position to the listener from setOnItemClickLitener. The adapter reads only the list
 * passed to its constructor and never replaces it.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean

class SceneNameAdapter(tbList: List<MonitoringAreaBean.Row>) : RecyclerView.Adapter<SceneNameAdapter.ViewHolder>() {
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    /**
     * This holds the constructor list as given and is never reassigned after init.
     */
    private var rows1: List<MonitoringAreaBean.Row>? = null

    init {
        rows1 = tbList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_area, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (rows1 == null) 0 else rows1!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row: MonitoringAreaBean.Row = rows1!!.get(position)
        holder.name!!.setText(row.name)
        // The reported position is the one captured here. Tapping before setOnItemClickLitener has
        // stored a non-null listener throws, because of the !! dereference.
        holder.itemView.setOnClickListener { view -> mOnRvItemClick!!.onItemClick(view, position) }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: AppCompatTextView?

        init {
            // The holder constructor throws unless txt_name exists in item_area as an
            // AppCompatTextView.
            name = itemView.findViewById<View>(R.id.txt_name) as AppCompatTextView
        }
    }

    /**
     * 设置监听
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

}
