/*
 * Shows one tile per subsystem row, with the row's name and an icon and background chosen from the
 * row's id or name. Each tile is a quarter of a width given at construction. onCreateViewHolder
 * sets the width of every inflated tile, and onBindViewHolder fills in its text and images. A tap
 * passes its bound position to the listener from setOnItemClickLitener.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.Row

class SubsystemListAdapter(rows: List<Row>, leftWidth1: Int) : RecyclerView.Adapter<SubsystemListAdapter.ViewHolder>() {
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var rows: List<Row>? = null
    /**
     * This is the total width in pixels shared by four tiles placed side by side.
     */
    private var leftWidth: Int = 0

    init {
        this.rows = rows
        leftWidth = leftWidth1
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subsystem, parent, false)
        // The division is integer division, so 1000 gives 250 per tile and 1002 also gives 250,
        // dropping the leftover pixels. This value overrides whatever width item_subsystem
        // declares.
        view.layoutParams.width = leftWidth / 4
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (rows == null) 0 else rows!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row: Row = rows!!.get(position)
        holder.textView!!.setText(row.name)
        // The id check runs first, so this row gets the burner images whatever its name is. The
        // later cases compare the name exactly against fixed labels, and only the first match
        // applies.
        if ("D06B0C8F502C4CCF8BBB9B6D00FF9A75" == row.id) {
            holder.img_bg!!.setImageResource(R.mipmap.img_burner_bg)
            holder.img!!.setImageResource(R.mipmap.img_burner)
        } else if ("新风" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_xinfen_bg)
            holder.img!!.setImageResource(R.mipmap.img_xinfen)
        } else if ("窗帘" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_curtain_bg)
            holder.img!!.setImageResource(R.mipmap.img_curtain)
        } else if ("空调" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_air_conditioner_bg)
            holder.img!!.setImageResource(R.mipmap.img_air_conditioner)
        } else if ("门禁" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_door_bg)
            holder.img!!.setImageResource(R.mipmap.img_door)
        } else if ("显示屏" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_display_bg)
            holder.img!!.setImageResource(R.mipmap.img_display)
        } else if ("音响" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_sound_bg)
            holder.img!!.setImageResource(R.mipmap.img_sound)
        }else if ("地暖" == row.name) {
            holder.img_bg!!.setImageResource(R.mipmap.img_burner_bg)
            holder.img!!.setImageResource(R.mipmap.img_floor_heating)
        }
        // A row that matches no case sets neither image, so a recycled holder still shows the
        // previous row's icons. A listener must already be set, because it is dereferenced with
        // !!.
        holder.itemView.setOnClickListener { view -> mOnRvItemClick!!.onItemClick(view, position) }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: ImageView?
        var img_bg: ImageView?
        var textView: AppCompatTextView?

        init {
            // Each lookup must find a view of the cast type in item_subsystem, or the holder
            // constructor throws.
            img = itemView.findViewById<View>(R.id.imageView) as ImageView
            img_bg = itemView.findViewById<View>(R.id.img_bg) as ImageView
            textView = itemView.findViewById<View>(R.id.textView) as AppCompatTextView
        }
    }

    /**
     * 设置监听
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }
}
