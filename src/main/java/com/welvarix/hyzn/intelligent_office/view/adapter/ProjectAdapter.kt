/*
 * Lists the user's projects by name and colours each name by its click flag, so the current
 * project stands out; a null flag counts as not current. The list is fixed at construction and
 * there is no update method. A change of current project therefore needs the caller to change the
 * flags and call notifyDataSetChanged, or to build a new adapter.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.Row

/**
 * The user's projects in the project-switch popup; the current one (row.click true) is drawn in
 * blue.
 */
class ProjectAdapter(private val rows: List<Row>, context: Activity) : RecyclerView.Adapter<ProjectAdapter.ViewHolder>() {

    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_project_name, parent, false))
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = rows[position]
        holder.name.text = bean.name ?: ""
        holder.name.setTextColor(if (bean.click == true) Color.parseColor("#2F80ED") else Color.parseColor("#333333"))
        holder.itemView.setOnClickListener {
            // Reports only the tapped view and position; what a selection does is left to the
            // listener.
            mOnRvItemClick?.onItemClick(it, position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.item_project_name_name)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View, position: Int)
    }
}
