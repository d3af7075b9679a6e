/*
 * Lists monitoring areas as selectable text chips, one item_monitoring_area cell per row, styled
 * by each row's click flag and labelled by name, with regionalName as the fallback. Taps pass the
 * chip view and its position to the registered listener. The adapter never changes click itself,
 * so a caller that changes the selection must update the rows and then call updateDta or a notify
 * method to restyle the chips.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean

class MonitoringAreaAdapter(private var rows: List<MonitoringAreaBean.Row>, private var context: Activity) : RecyclerView.Adapter<MonitoringAreaAdapter.ViewHolder>() {

    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view:View = LayoutInflater.from(parent.context).inflate(R.layout.item_monitoring_area, parent, false)
        return ViewHolder(view)
    }

    val data: List<MonitoringAreaBean.Row> get() {
        return rows
    }

    /**
     * Replaces the list and rebinds every visible chip, so styles and labels follow the new rows'
     * click and name values.
     */
    fun updateDta(rows1: List<MonitoringAreaBean.Row>) {
        this.rows=rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (rows == null) 0 else rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean= rows[position]

        // Every row's click must be non-null. True gives white text on the blue button drawable,
        // and false gives hint-coloured text on the plain text background.
        if (bean.click!!){
            holder.appCompatTextView3!!.setTextColor(ContextCompat.getColor(context,R.color.white))
            holder.appCompatTextView3!!.background= context.getDrawable(R.drawable.button_click_blue)
        }else{
            holder.appCompatTextView3!!.setTextColor(ContextCompat.getColor(context,R.color.text_hint_color))
            holder.appCompatTextView3!!.background= context.getDrawable(R.drawable.text_background_bg)
        }

        // A row whose name is null or empty falls back to regionalName; for example, name "" and
        // regionalName "Hall" shows Hall.
        if (bean.name.isNullOrEmpty()){
            holder.appCompatTextView3!!.text = bean.regionalName
        }else{
            holder.appCompatTextView3!!.text = bean.name
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // setOnItemClickLitener must have been called first. The position is the one
                // captured when the row was bound.
                mOnRvItemClick!!.onItemClick(holder.appCompatTextView3, position)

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
     * Only appCompatTextView3 is looked up, and the cast throws if the layout lacks that view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var appCompatTextView3: AppCompatTextView? =itemView.findViewById<View>(R.id.appCompatTextView3) as AppCompatTextView
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    interface onRecyclerViewSwitch1Click {
        fun onSwitch1Click(position: Int)
    }

}
