/*
 * Lists scene modes with name, remarks and a state label whose text and background come from
 * isUse. Every row with isUse 1 gets the in-use look, and every other value, null included, gets
 * the run look. Taps go to the listener as a view and position. The adapter changes no state
 * itself, so the marker moves only after the caller supplies fresh rows through updateDta.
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
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean

/**
 * The recommended modes on the home tab; a tap runs the mode, and the one in use is marked.
 */
class ScenarioAdapter(rows: List<SceneModeBean.Row>, context: Activity) : RecyclerView.Adapter<ScenarioAdapter.ViewHolder>() {

    /**
     * Readable by callers so a reported position can be mapped back to its mode; only updateDta
     * replaces it.
     */
    var data: List<SceneModeBean.Row> = rows
        private set

    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_scenario, parent, false))
    }

    /**
     * Replaces the list and redraws every mode.
     */
    fun updateDta(rows1: List<SceneModeBean.Row>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]
        holder.name.text = bean.name ?: ""
        holder.remarks.text = bean.remarks ?: ""
        // isUse 1: the mode is the one in use.
        if (bean.isUse == 1) {
            // Both branches set the text and the background, so a recycled holder never keeps the
            // look of its previous row.
            holder.state.text = "使用中"
            holder.state.setBackgroundColor(Color.parseColor("#43A047"))
        } else {
            holder.state.text = "执行"
            holder.state.setBackgroundColor(Color.parseColor("#2F80ED"))
        }
        holder.itemView.setOnClickListener {
            mOnRvItemClick?.onItemClick(it, position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.item_scenario_name)
        var remarks: TextView = itemView.findViewById(R.id.item_scenario_remarks)
        var state: TextView = itemView.findViewById(R.id.item_scenario_state)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View, position: Int)
    }
}
