/*
 * Shows the name of each scene mode row in an item_area view and passes taps to one listener set
 * through setOnItemClickLitener. The list given to the constructor is the only data source.
 * getItemCount reports its size, and onBindViewHolder reads the row at each position.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean

class SceneModeNameAdapter(tbList: List<SceneModeBean.Row>) : RecyclerView.Adapter<SceneModeNameAdapter.ViewHolder>() {
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    /**
     * This is assigned a non-null list in init, so the null check in getItemCount only satisfies
     * the nullable type.
     */
    private var rows1: List<SceneModeBean.Row>? = null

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
        val row: SceneModeBean.Row = rows1!!.get(position)
        holder.name!!.setText(row.name)
        // The lambda keeps the position from this bind. A listener must be set before the first
        // tap, because it is dereferenced with !!.
        holder.itemView.setOnClickListener { view -> mOnRvItemClick!!.onItemClick(view, position) }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: AppCompatTextView?

        init {
            // item_area must contain a txt_name AppCompatTextView, or the cast throws when the
            // holder is built.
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
