/*
 * Lists type rows by name in item_area views and relays each tap, with the position from its bind,
 * to the listener from setOnItemClickLitener. The adapter keeps the constructor's list and offers
 * no way to swap it.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.Row

class TypeNameAdapter(tbList: List<Row>) : RecyclerView.Adapter<TypeNameAdapter.ViewHolder>() {
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var rows1: List<Row>? = null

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
        // The position comes from RecyclerView within getItemCount, so this index is in range
        // while the list stays the same.
        val row = rows1!![position]
        holder.name!!.setText(row.name)
        // A tap before a listener is set throws, because of the !! dereference. The position
        // reported is the one captured in this bind.
        holder.itemView.setOnClickListener { view -> mOnRvItemClick!!.onItemClick(view, position) }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The lookup and cast run once per holder at construction and throw if item_area has no
         * txt_name AppCompatTextView.
         */
        var name: AppCompatTextView? = itemView.findViewById<View>(R.id.txt_name) as AppCompatTextView
    }

    /**
     * 设置监听
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }
}
