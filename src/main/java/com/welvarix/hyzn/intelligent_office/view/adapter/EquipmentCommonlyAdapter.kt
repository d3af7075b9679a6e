/*
 * Shows RowX items in item_equipment_commonly with a type icon picked from typeRecognition, the
 * remarks text, and a status icon in the close view. Rows whose state is 1 act as toggles: a tap
 * flips frontEndColor between 1 and 2 on the bean itself, swaps the icon right away and then
 * reports the position to the switch listener. Rows in any other state show an error icon and have
 * their click handler removed. Because the toggle writes into the bean, a later rebind of the same
 * row shows the flipped value.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.RowX

/**
 * RecyclerADapter
 */
class EquipmentCommonlyAdapter(private var rows: List<RowX>): RecyclerView.Adapter<EquipmentCommonlyAdapter.ViewHolder>() {



    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //这里的布局是我自定义的item布局

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_equipment_commonly, parent, false)
        return ViewHolder(view)
    }
    public val data: List<RowX> get() {
        return rows
    }
    public fun updateDta(rows1: List<RowX>) {
        this.rows = rows1
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int { //用于告诉列表要显示多少个item
        return if (rows == null) 0 else rows!!.size
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) { //用于对recycleview的子项赋值
        //将数据源中数据放入用于显示的控件中

        val bean =  rows!![position]
        // Each listed code picks its own icon, with 105 and 107 sharing img_burner2; a code not
        // listed sets nothing, so the holder keeps the icon it already had.
        when(bean.typeRecognition!!){
            101->{
                holder.imageView!!.setImageResource(R.mipmap.img_xinfen2)
            }
            102->{
                holder.imageView!!.setImageResource(R.mipmap.img_door2)
            }
            103->{
                holder.imageView!!.setImageResource(R.mipmap.img_air_conditioner2)
            }
            105->{
                holder.imageView!!.setImageResource(R.mipmap.img_burner2)
            }
            106->{
                holder.imageView!!.setImageResource(R.mipmap.img_curtain2)
            }
            107->{
                holder.imageView!!.setImageResource(R.mipmap.img_burner2)
            }
            110->{
                holder.imageView!!.setImageResource(R.mipmap.img_sound2)
            }
            109->{
                holder.imageView!!.setImageResource(R.mipmap.img_display2)
            }
            114->{
                holder.imageView!!.setImageResource(R.mipmap.img_floor_heating2)
            }
        }

        var state=bean.state //当前状态1 是成功 2失败
        var frontEndColor=bean.frontEndColor

        holder.name!!.text=bean.remarks
        // For state 1, frontEndColor 1 shows img_yes and 2 shows img_no; any other value leaves
        // the close icon as it was.
        if (state==1){
            when(frontEndColor){
                1->{//使用中
                    holder.close!!.setImageResource(R.mipmap.img_yes)
                }
                2->{
                    holder.close!!.setImageResource(R.mipmap.img_no)
                }
            }
            // Toggling edits the bean in the list, so the new value persists: frontEndColor 1
            // becomes 2 with img_no, and any other value, such as 2 or 0, becomes 1 with img_yes.
            // The switch listener must be registered before the first tap.
            holder.itemView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (bean.frontEndColor==1){
                        bean.frontEndColor=2
                        holder.close!!.setImageResource(R.mipmap.img_no)
                    }else{
                        bean.frontEndColor=1
                        holder.close!!.setImageResource(R.mipmap.img_yes)
                    }
                    mOnRvSwitch1Click!!.onSwitch1Click(position)
                }

            })
        }else{
            // Clearing the listener stops a holder reused from a state-1 row from still toggling
            // this row.
            holder.itemView!!.setOnClickListener(null)
            // State 2 shows img_eorr; every other non-1 state, for example 0 or 3, shows
            // img_eorr2.
            when(state){
                2->{
                    holder.close!!.setImageResource(R.mipmap.img_eorr)
                }
                else->{
                    holder.close!!.setImageResource(R.mipmap.img_eorr2)
                }
            }
        }



    }

    /**
     * The name field reads the appCompatTextView3 id and close reads appCompatImageView3; the
     * casts require those views in the layout.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView:ImageView?=null
        var name:TextView?=null
        var close:ImageView?=null
        init {
            imageView=itemView.findViewById<View>(R.id.imageView) as ImageView
            name=itemView.findViewById<View>(R.id.appCompatTextView3) as TextView
            close=itemView.findViewById<View>(R.id.appCompatImageView3) as ImageView
        }
    }

    /**
     * Declares a callback taking the tapped view and its position.
     */
    interface onRecyclerViewItemClick {
        fun onItemClick(v:View, position: Int)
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
