/*
 * Lists EquipmentByRegionalBean.Row items in item_equipment_by_regional, each as a single text
 * view that shows the row's name. Selection comes from each row's click flag, which sets both the
 * text color and the background of that one view. The list is set by the constructor or replaced
 * by updateDta, which rebinds everything. A tap passes the bound text view and the row position to
 * the listener set through setOnItemClickLitener, and that listener has to exist before any tap.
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
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean

/**
 * RecyclerADapter
 */
class EquipmentByRegionalAdapter(private var rows: List<EquipmentByRegionalBean.Row>,private var context:Activity): RecyclerView.Adapter<EquipmentByRegionalAdapter.ViewHolder>() {



    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //这里的布局是我自定义的item布局

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_equipment_by_regional, parent, false)
        return ViewHolder(view)
    }
    /**
     * Returns the adapter's own list reference, not a copy.
     */
    public fun getData():List<EquipmentByRegionalBean.Row>{
        return rows
    }
    public fun updateDta(rows1: List<EquipmentByRegionalBean.Row>) {
        this.rows = rows1
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int { //用于告诉列表要显示多少个item
        return if (rows == null) 0 else rows!!.size
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) { //用于对recycleview的子项赋值
        //将数据源中数据放入用于显示的控件中

        val bean =  rows!![position]
        // Logs each row's click flag on every bind, so scrolling produces one log line per bound
        // row.
        LogUtil.e("-----------------"+ bean.click)

        // Selected rows get blue text on the blue border drawable, others the hint color on
        // text_background_bg; both branches reset the style because holders are recycled.
        if (bean.click!!){
            holder.appCompatTextView3!!.setTextColor(ContextCompat.getColor(context, R.color.button_blue))
            holder.appCompatTextView3!!.background=context.getDrawable(R.drawable.textview_border_blue);
        }else{
            holder.appCompatTextView3!!.setTextColor(ContextCompat.getColor(context, R.color.text_hint_color))
            holder.appCompatTextView3!!.background=context.getDrawable(R.drawable.text_background_bg);
        }
        holder.appCompatTextView3!!.text=bean.name

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Passes the text view so the listener can restyle it directly, along with the
                // position captured at bind time.
                mOnRvItemClick!!.onItemClick(holder.appCompatTextView3,position)
            }

        })
    }

   /**
    * Holds the single text view looked up once when the row is inflated.
    */
   class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var appCompatTextView3: AppCompatTextView? = null
        init {
            appCompatTextView3 = itemView.findViewById<View>(R.id.appCompatTextView3) as AppCompatTextView
        }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v:View?, position: Int)
    }
    interface onRecyclerViewSwitch1Click {
        fun onSwitch1Click(position: Int)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick) {
        mOnRvItemClick = mOnItemClickLitener
    }
    fun setOnSwitch1ClickLitener(mOnSwitch1ClickLitener: onRecyclerViewSwitch1Click) {
        mOnRvSwitch1Click = mOnSwitch1ClickLitener
    }
}
