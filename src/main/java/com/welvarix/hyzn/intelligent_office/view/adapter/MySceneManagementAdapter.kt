/*
 * Binds rooms with their name and remarks and reports three taps by position: the row content,
 * edit and delete. The content tap also passes the tapped view, which the other two callbacks do
 * not. The list is held as a read-only List, exposed through getData and replaced only by
 * updateDta, so the screen changes rows by supplying a new list. Every row's slide view is bound
 * to one OpenSlideRow, which restoreItemView also uses.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.LeftSlideView
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.OpenSlideRow

/**
 * Rooms whose modes can be managed (the caller puts a "全局" row first): name and remarks, with edit
 * and delete behind a left slide; tapping a row opens its modes.
 */
class MySceneManagementAdapter(private var data: List<AreaBean.Row>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MySceneManagementAdapter.ViewHolder>() {

    /**
     * Null until set, and each tap is ignored while its listener is null.
     */
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvCompileClick: onRecyclerViewCompileClick? = null
    private var mOnRvDeleteClick: onRecyclerViewDeleteClick? = null
    private val openRow = OpenSlideRow()

    /**
     * Returns the current list, whose indices match the positions the listeners report.
     */
    fun getData() = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_scene_management, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: List<AreaBean.Row>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        // Empty text is written for null fields so a recycled holder never shows another room's
        // name or remarks.
        holder.name.text = bean.name ?: ""
        holder.remarks.text = bean.remarks ?: ""

        openRow.bind(holder.slide)
        holder.content.setOnClickListener {
            // it is the content view that was tapped, passed on as v.
            mOnRvItemClick?.onItemClick(it, position)
        }
        holder.compile.setOnClickListener {
            mOnRvCompileClick?.onCompileClick(position)
        }
        holder.delete.setOnClickListener {
            mOnRvDeleteClick?.onDeleteClick(position)
        }
    }

    /**
     * Closes the row that is slid open unless point (window coordinates) lies inside it.
     */
    fun restoreItemView(point: Point?) = openRow.restore(point)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var slide: LeftSlideView = itemView.findViewById(R.id.item_my_scene_management_slide)
        var content: View = itemView.findViewById(R.id.item_my_scene_management_content)
        var name: TextView = itemView.findViewById(R.id.item_my_scene_management_name)
        var remarks: TextView = itemView.findViewById(R.id.item_my_scene_management_remarks)
        var compile: TextView = itemView.findViewById(R.id.item_my_scene_management_compile)
        var delete: TextView = itemView.findViewById(R.id.item_my_scene_management_delete)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    fun setOnCompileClickLitener(mOnCompileClickLitener: onRecyclerViewCompileClick?) {
        mOnRvCompileClick = mOnCompileClickLitener
    }

    fun setOnDeleteClickLitener(mOnDeleteClickLitener: onRecyclerViewDeleteClick?) {
        mOnRvDeleteClick = mOnDeleteClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    interface onRecyclerViewCompileClick {
        fun onCompileClick(position: Int)
    }

    interface onRecyclerViewDeleteClick {
        fun onDeleteClick(position: Int)
    }
}
