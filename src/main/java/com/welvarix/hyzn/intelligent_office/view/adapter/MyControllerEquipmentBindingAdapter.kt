/*
 * Shows one row per bindable item with its name, a type line and a check image, and reports a tap
 * anywhere on a row as that row's position. The adapter never changes click itself, so the check
 * images change only when the screen changes the flags and the rows are bound again.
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
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentBindingBean

/**
 * Equipment that can be bound to a controller channel, ticked when row.click is true; a tap on a
 * row is reported as an image click and the caller makes the single choice.
 */
class MyControllerEquipmentBindingAdapter(private var rows: List<EquipmentBindingBean.Row>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MyControllerEquipmentBindingAdapter.ViewHolder>() {

    /**
     * Null until setOnImgClickLitener is called, and taps are ignored until then.
     */
    private var mOnRvImgClick: onRecyclerViewImgClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_controller_equipment_binding, parent, false))
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun updateDta(rows1: List<EquipmentBindingBean.Row>) {
        this.rows = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = rows[position]
        holder.name.text = bean.name ?: ""
        // Joins the parts that are not null with two spaces: regionalName "A" with typeName null
        // gives "A", and both null give an empty line.
        holder.type.text = listOfNotNull(bean.regionalName, bean.typeName).joinToString("  ")
        // A null click counts as unchecked.
        holder.check.setImageResource(if (bean.click == true) R.mipmap.img_check_yes else R.mipmap.img_check_no)
        holder.itemView.setOnClickListener {
            mOnRvImgClick?.onImgClick(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var check: ImageView = itemView.findViewById(R.id.item_my_controller_equipment_binding_check)
        var name: TextView = itemView.findViewById(R.id.item_my_controller_equipment_binding_name)
        var type: TextView = itemView.findViewById(R.id.item_my_controller_equipment_binding_type)
    }

    fun setOnImgClickLitener(mOnImgClickLitener: onRecyclerViewImgClick?) {
        mOnRvImgClick = mOnImgClickLitener
    }

    interface onRecyclerViewImgClick {
        fun onImgClick(position: Int)
    }
}
