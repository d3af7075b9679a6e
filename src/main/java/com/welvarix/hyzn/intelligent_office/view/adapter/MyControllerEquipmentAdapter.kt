/*
 * Binds one row per channel entry and resets every part's visibility on each bind, so a recycled
 * holder never keeps another row's parts. Taps on the state icon, the mode icon, edit and delete
 * are reported to listeners that the screen sets through the setters, each as the position
 * captured at bind time. Only the mode tap changes data, and it only marks that row's mode as in
 * use. One OpenSlideRow is bound to every row's slide view, and restoreItemView forwards the
 * screen's touch point to that same instance.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.ControllerPanelBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.LeftSlideView
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.OpenSlideRow

/**
 * The equipment on a controller's channels: each row shows the equipment part (name, channel,
 * on/off state), the regional-mode part, or both, with edit and delete behind a left slide.
 */
class MyControllerEquipmentAdapter(private var data: List<ControllerPanelBean.Row.listRow>, context: Activity, recyclerView: RecyclerView) :
        RecyclerView.Adapter<MyControllerEquipmentAdapter.ViewHolder>() {
    /**
     * Each listener stays null until its setter is called, and the matching tap does nothing until
     * then.
     */
    private var mOnRvEditorClick: onRecyclerViewEditorClick? = null
    private var mOnRvImgClick: onRecyclerViewImgClick? = null
    private var mOnRvModelImgClick: onRecyclerViewModelImgClick? = null
    private var mOnRvDeleteClick: onRecyclerViewDeleteClick? = null
    /**
     * Shared by all rows: onBindViewHolder binds each row's slide view to it, and restoreItemView
     * passes a touch point to it.
     */
    private val openRow = OpenSlideRow()

    /**
     * Returns the list currently shown, which the reported positions index into; after updateDta
     * this is the new list.
     */
    fun getData() = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_controller_equipment, parent, false))
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    fun updateDta(rows1: List<ControllerPanelBean.Row.listRow>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Every view is set on each bind, including hiding the parts a row lacks, because a holder
     * recycled from another row keeps whatever that row left behind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = data[position]

        // A row without a name has only the regional-mode part.
        if ((bean.name ?: "").isNotEmpty()) {
            holder.equipment.visibility = View.VISIBLE
            holder.name.text = bean.name
            holder.channel.text = bean.channel ?: ""
            // Online (state 1): frontEndColor 1 on, 2 off; state 2 (offline) shows the error icon,
            // anything else the second error icon.
            when {
                // With no state the icon is hidden, so a named row without a state shows no icon
                // at all. For example, state 1 with frontEndColor 2 gives img_no, and state 3
                // gives img_eorr2.
                bean.state == null -> holder.img.visibility = View.GONE
                bean.state == 1 -> {
                    holder.img.visibility = View.VISIBLE
                    when (bean.frontEndColor) {
                        1 -> holder.img.setImageResource(R.mipmap.img_yes)
                        2 -> holder.img.setImageResource(R.mipmap.img_no)
                        else -> holder.img.setImageResource(R.mipmap.img_eorr2)
                    }
                }
                else -> {
                    holder.img.visibility = View.VISIBLE
                    holder.img.setImageResource(if (bean.state == 2) R.mipmap.img_eorr else R.mipmap.img_eorr2)
                }
            }
        } else {
            holder.equipment.visibility = View.GONE
        }

        // This part does not depend on the name: a row with both a name and a mode shows both
        // parts, and a row with neither shows neither.
        val mode = bean.regionalMode
        if (mode == null) {
            holder.model.visibility = View.GONE
        } else {
            holder.model.visibility = View.VISIBLE
            holder.modelImg.setImageResource(if (mode.isUse == 1) R.mipmap.img_yes else R.mipmap.img_no)
            holder.modelName.text = mode.modeName ?: ""
            holder.modelNote.text = mode.modeRemarks ?: ""
        }

        openRow.bind(holder.slide)

        // The positions below are the values captured when the row was bound, and a tap reports
        // exactly that value.
        holder.img.setOnClickListener {
            mOnRvImgClick?.onImgClick(position)
        }
        holder.modelImg.setOnClickListener {
            // Shown as in use at once; the listener runs the mode.
            holder.modelImg.setImageResource(R.mipmap.img_yes)
            // Written into the bean and not only into the view, so a later rebind of this row
            // still shows the mode in use; isUse on other rows is left as it was.
            bean.regionalMode!!.isUse = 1
            mOnRvModelImgClick?.onModelImgClick(position)
        }
        holder.compile.setOnClickListener {
            mOnRvEditorClick?.onEditorClick(position)
        }
        holder.delete.setOnClickListener {
            mOnRvDeleteClick?.onDeleteClick(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var slide: LeftSlideView = itemView.findViewById(R.id.item_controller_equipment_slide)
        var equipment: View = itemView.findViewById(R.id.item_controller_equipment_equipment)
        var name: TextView = itemView.findViewById(R.id.item_controller_equipment_name)
        var channel: TextView = itemView.findViewById(R.id.item_controller_equipment_channel)
        var img: ImageView = itemView.findViewById(R.id.item_controller_equipment_img)
        var model: View = itemView.findViewById(R.id.item_controller_equipment_model)
        var modelName: TextView = itemView.findViewById(R.id.item_controller_equipment_model_name)
        var modelNote: TextView = itemView.findViewById(R.id.item_controller_equipment_model_note)
        var modelImg: ImageView = itemView.findViewById(R.id.item_controller_equipment_model_img)
        var compile: TextView = itemView.findViewById(R.id.item_controller_equipment_compile)
        var delete: TextView = itemView.findViewById(R.id.item_controller_equipment_delete)
    }

    fun setOnEditorlickLitener(mOnEditorClickLitener: onRecyclerViewEditorClick?) {
        mOnRvEditorClick = mOnEditorClickLitener
    }

    fun setOnImgClickLitener(mOnImgClickLitener: onRecyclerViewImgClick?) {
        mOnRvImgClick = mOnImgClickLitener
    }

    fun setOnModelImgClickLitener(mOnModelImgClickLitener: onRecyclerViewModelImgClick?) {
        mOnRvModelImgClick = mOnModelImgClickLitener
    }

    fun setOnDeleteClickLitener(mOnDeleteClickLitener: onRecyclerViewDeleteClick?) {
        mOnRvDeleteClick = mOnDeleteClickLitener
    }

    interface onRecyclerViewImgClick {
        fun onImgClick(position: Int)
    }

    interface onRecyclerViewModelImgClick {
        fun onModelImgClick(position: Int)
    }

    interface onRecyclerViewDeleteClick {
        fun onDeleteClick(position: Int)
    }

    interface onRecyclerViewEditorClick {
        fun onEditorClick(position: Int)
    }

    /**
     * Closes the row that is slid open unless point (window coordinates) lies inside it.
     */
    fun restoreItemView(point: Point?) = openRow.restore(point)
}
