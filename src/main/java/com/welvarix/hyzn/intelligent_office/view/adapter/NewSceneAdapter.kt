/*
 * Lists equipment rows, each with a check mark drawn from its own click flag, so the selection is
 * kept in the row objects and not in the adapter. A tap flips the flag and swaps the icon on that
 * holder only, with no notify call, then passes the position to the listener. updateDta swaps in a
 * new list and rebinds every row, which redraws each mark from its flag.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean

/**
 * Equipment rows with a check box: a tap flips row.click and then tells the listener, which can
 * recount the selection.
 */
class NewSceneAdapter(private var rows: List<EquipmentByRegionalBean.Row>, context: Activity) :
        RecyclerView.Adapter<NewSceneAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickLitener is called; taps still toggle the mark but report to no one.
     */
    private var mOnRvItemClick: onRecyclerViewItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_new_scene, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: List<EquipmentByRegionalBean.Row>) {
        this.rows = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = rows[position]
        holder.name.text = bean.name ?: ""
        // Joins only the non-null parts with two spaces: regionalName "A" with a null typeName
        // gives "A", and both null gives an empty line.
        holder.room.text = listOfNotNull(bean.regionalName, bean.typeName).joinToString("  ")
        holder.check.setImageResource(if (bean.click == true) R.mipmap.img_check_yes else R.mipmap.img_check_no)
        holder.itemView.setOnClickListener {
            // A null click counts as unchecked, so the first tap on a fresh row sets it to true.
            bean.click = bean.click != true
            holder.check.setImageResource(if (bean.click == true) R.mipmap.img_check_yes else R.mipmap.img_check_no)
            mOnRvItemClick?.onItemClick(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var check: ImageView = itemView.findViewById(R.id.item_new_scene_check)
        var name: TextView = itemView.findViewById(R.id.item_new_scene_name)
        var room: TextView = itemView.findViewById(R.id.item_new_scene_room)
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(position: Int)
    }
}
