/*
 * Binds one project row per entry with its name and role label, and reports taps on the content,
 * edit and delete views to separate listeners by position. The screen owns the list: data is the
 * list passed in or last given to updateDta, and the rows match it only after a notify. Every
 * row's slide view is bound to one shared OpenSlideRow, which restoreItemView also uses.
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
import com.welvarix.hyzn.intelligent_office.view.bean.Row
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.LeftSlideView
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.OpenSlideRow

/**
 * The user's projects (houses): name and role (click true for an administrator), with edit and
 * delete behind a left slide.
 */
class MyHouseAdapter(rows: MutableList<Row>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MyHouseAdapter.ViewHolder>() {
    /**
     * Readable from outside so the screen can look up the row behind a reported position; only
     * updateDta replaces it.
     */
    var data: MutableList<Row> = rows
        private set

    /**
     * Each stays null until its setter runs, and taps before that are ignored.
     */
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvCompileClick: onRecyclerViewCompileClick? = null
    private var mOnRvDeleteClick: onRecyclerViewDeleteClick? = null
    private val openRow = OpenSlideRow()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_house, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: MutableList<Row>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        holder.name.text = bean.name ?: ""
        // Only click == true gives the administrator label; both false and null give the member
        // label.
        holder.role.text = if (bean.click == true) "管理员" else "成员"

        // Bound again on every bind because the holder may have shown another row before.
        openRow.bind(holder.slide)
        holder.content.setOnClickListener {
            mOnRvItemClick?.onItemClick(position)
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
        var slide: LeftSlideView = itemView.findViewById(R.id.item_my_house_slide)
        var content: View = itemView.findViewById(R.id.item_my_house_content)
        var name: TextView = itemView.findViewById(R.id.item_my_house_name)
        var role: TextView = itemView.findViewById(R.id.item_my_house_role)
        var compile: TextView = itemView.findViewById(R.id.item_my_house_compile)
        var delete: TextView = itemView.findViewById(R.id.item_my_house_delete)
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
        fun onItemClick(position: Int)
    }

    interface onRecyclerViewCompileClick {
        fun onCompileClick(position: Int)
    }

    interface onRecyclerViewDeleteClick {
        fun onDeleteClick(position: Int)
    }
}
