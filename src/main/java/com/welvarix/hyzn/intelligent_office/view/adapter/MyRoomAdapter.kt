/*
 * Shows a project's rooms with name and remarks and reports edit and delete taps by position; the
 * row content itself gets no tap handler here. The screen keeps the list in data and replaces it
 * with updateDta. All slide views are bound to one OpenSlideRow, and restoreItemView forwards a
 * touch point to it.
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
 * The rooms of a project: name and remarks, with edit and delete behind a left slide.
 */
class MyRoomAdapter(rows: MutableList<AreaBean.Row>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MyRoomAdapter.ViewHolder>() {
    /**
     * Exposed for reading so a reported position can be turned back into its room; only updateDta
     * replaces the list.
     */
    var data: MutableList<AreaBean.Row> = rows
        private set

    /**
     * Null until set, so edit and delete taps do nothing until then.
     */
    private var mOnRvCompileClick: onRecyclerViewCompileClick? = null
    private var mOnRvDeleteClick: onRecyclerViewDeleteClick? = null
    private val openRow = OpenSlideRow()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_room, parent, false))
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
        val bean = data[position]
        // A null name or remark shows as empty text rather than leaving a recycled row's text in
        // place.
        holder.name.text = bean.name ?: ""
        holder.remarks.text = bean.remarks ?: ""

        openRow.bind(holder.slide)
        // position is the value captured at this bind, not looked up at tap time.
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
        var slide: LeftSlideView = itemView.findViewById(R.id.item_my_room_slide)
        var content: View = itemView.findViewById(R.id.item_my_room_content)
        var name: TextView = itemView.findViewById(R.id.item_my_room_name)
        var remarks: TextView = itemView.findViewById(R.id.item_my_room_remarks)
        var compile: TextView = itemView.findViewById(R.id.item_my_room_compile)
        var delete: TextView = itemView.findViewById(R.id.item_my_room_delete)
    }

    fun setOnCompileClickLitener(mOnCompileClickLitener: onRecyclerViewCompileClick?) {
        mOnRvCompileClick = mOnCompileClickLitener
    }

    fun setOnDeleteClickLitener(mOnDeleteClickLitener: onRecyclerViewDeleteClick?) {
        mOnRvDeleteClick = mOnDeleteClickLitener
    }

    interface onRecyclerViewCompileClick {
        fun onCompileClick(position: Int)
    }

    interface onRecyclerViewDeleteClick {
        fun onDeleteClick(position: Int)
    }
}
