/*
 * Binds a list of EquipmentByRegionalBean.Row to item_equipment rows, showing each row's name, a
 * highlight that follows its click flag and a status icon chosen from state and frontEndColor.
 * Rows come from the constructor or from updateDta, whose notifyDataSetChanged makes RecyclerView
 * create and bind holders again. Each bind reads only the current row, so every visual property is
 * set on both branches to overwrite what a recycled holder last showed. Taps go to the listener
 * given to setOnItemClickLitener, which has to be registered before the first tap because the call
 * forces it non-null.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean

/**
 * RecyclerADapter
 */
class EquipmentAdapter(private var rows: List<EquipmentByRegionalBean.Row>,private var context:Activity): RecyclerView.Adapter<EquipmentAdapter.ViewHolder>() {



    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //这里的布局是我自定义的item布局

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_equipment, parent, false)
        return ViewHolder(view)
    }
    /**
     * Hands back the same list object the adapter reads, viewed as mutable, so edits made through
     * it reach the screen only after a notify call.
     */
    public val data: MutableList<EquipmentByRegionalBean.Row> get() {
        return rows as MutableList<EquipmentByRegionalBean.Row>
    }
    /**
     * Swaps in the new list and rebinds every visible row at once; no per-item change events are
     * sent.
     */
    public fun updateDta(rows1: List<EquipmentByRegionalBean.Row>) {
        this.rows = rows1
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int { //用于告诉列表要显示多少个item
        return if (rows == null) 0 else rows!!.size
    }

    /**
     * The row's click flag is forced non-null here, so a row with a null flag cannot be bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) { //用于对recycleview的子项赋值
        //将数据源中数据放入用于显示的控件中
        val bean =  rows!![position]

        bean.typeId


        // Selected rows get blue text and a blue border, others the hint color and plain border;
        // both branches run because holders are reused.
        if (bean.click!!){
            holder.appCompatTextView3!!.setTextColor(ContextCompat.getColor(context, R.color.button_blue))
            holder.relativeLayout4!!.background=context.getDrawable(R.drawable.textview_border_blue);
        }else{
            holder.appCompatTextView3!!.setTextColor(ContextCompat.getColor(context, R.color.text_hint_color))
            holder.relativeLayout4!!.background=context.getDrawable(R.drawable.textview_border);
        }
        // With state 1, frontEndColor 1 shows the open icon, 2 hides the icon and any other value
        // shows the error icon; any state other than 1 shows the error icon, so state 0 with
        // frontEndColor 1 still shows an error.
        if (bean.state==1){
            when(bean.frontEndColor){
                1->{
                    holder.appCompatImageView4!!.visibility=View.VISIBLE
                    holder.appCompatImageView4!!.setImageResource(R.mipmap.img_state_open)
                }
                2->{
                    holder.appCompatImageView4!!.visibility=View.GONE
                }
                else->{
                    holder.appCompatImageView4!!.visibility=View.VISIBLE
                    holder.appCompatImageView4!!.setImageResource(R.mipmap.img_state_error)
                }
            }
        }else{
            holder.appCompatImageView4!!.visibility=View.VISIBLE
            holder.appCompatImageView4!!.setImageResource(R.mipmap.img_state_error)
        }

        holder.appCompatTextView3!!.text=bean.name

        // A new listener is attached on every bind and reports the position captured at that bind.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mOnRvItemClick!!.onItemClick(position)
            }

        })
    }

    /**
     * Looks up the three views once per inflated row; the casts expect item_equipment to hold
     * these ids with these view types.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var appCompatTextView3: AppCompatTextView? = null
        var appCompatImageView4:AppCompatImageView?=null
        var relativeLayout4:RelativeLayout?=null
        init {
            appCompatTextView3 = itemView.findViewById<View>(R.id.appCompatTextView3) as AppCompatTextView
            appCompatImageView4 = itemView.findViewById<View>(R.id.appCompatImageView4) as AppCompatImageView
            relativeLayout4 = itemView.findViewById<View>(R.id.relativeLayout4) as RelativeLayout
        }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }
    interface onRecyclerViewSwitch1Click {
        fun onSwitch1Click(position: Int)
    }
    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick) {
        mOnRvItemClick = mOnItemClickLitener
    }
    fun setOnSwitch1ClickLitener(mOnSwitch1ClickLitener: onRecyclerViewSwitch1Click) {
        mOnRvSwitch1Click = mOnSwitch1ClickLitener
    }
}
