/*
 * Binds controller panel rows into RecyclerView items. Each item has an equipment section (name,
 * channel and state icon) and an optional regional mode section (mode name, remarks and on/off
 * icon). The activity passes the first list in and replaces it through updateDta, which redraws
 * every row. Taps on the state icon, mode icon, edit view and delete view go by position to
 * callbacks set through the four setters. restoreItemView closes a held LeftSlideView when a touch
 * point falls outside it.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.annotation.SuppressLint
import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.bean.ControllerPanelBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.LeftSlideView

class MyControllerPanelEquipmentAdapter(data: List<ControllerPanelBean.Row.listRow>, private var context: MyControllerPanelEquipmentActivity, recyclerView7: RecyclerView) :
        RecyclerView.Adapter<MyControllerPanelEquipmentAdapter.ViewHolder>() {
    private var mOnRvEditorClick: onRecyclerViewEditorClick? = null
    private var mOnRvImgClick: onRecyclerViewImgClick? = null
    private var mOnRvModelImgClick: onRecyclerViewModelImgClick? = null
    private var mOnRvDeleteClick: onRecyclerViewDeleteClick? = null
    /**
     * This is the slid-open row that restoreItemView may close; while it is null, restoreItemView
     * does nothing.
     */
    private var mLeftSlideView: LeftSlideView? = null
    private var mRecyclerView: RecyclerView = recyclerView7

    /**
     * Assigning this directly does not notify the RecyclerView; updateDta assigns it and also
     * triggers a redraw.
     */
    var data: List<ControllerPanelBean.Row.listRow> = data

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_controller_equipment, parent, false))
    }

    /**
     * Replaces the whole list and calls notifyDataSetChanged, so every visible row is rebound at
     * once instead of animating single changes.
     */
    fun updateDta(rows1: List<ControllerPanelBean.Row.listRow>) {
        data = rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val bean = data[position]

        // A null name counts as empty, and either one hides the equipment section.
        if ((bean.name
                    ?: "").isNotEmpty()
        ) {
            holder.rl_equipment.visibility = View.VISIBLE

            holder.name.text = bean.name
            holder.number.text = bean.channel
            // The state picks the icon. Null hides it. A state of 1 defers to frontEndColor: 2
            // gives img_no, 1 gives img_yes and anything else gives img_eorr2. A state of 2 gives
            // img_eorr, and any other value gives img_eorr2. For example, state 1 with
            // frontEndColor 2 shows img_no.
            if (null == bean.state) {
                holder.img.visibility = View.GONE
            } else {
                holder.img.visibility = View.VISIBLE
                if (null != bean.state && 1 == bean.state) {
                    if (null != bean.frontEndColor && (2 == bean.frontEndColor)) {
                        holder.img.setImageResource(R.mipmap.img_no)
                    } else if (null != bean.frontEndColor && (1 == bean.frontEndColor)) {
                        holder.img.setImageResource(R.mipmap.img_yes)
                    } else {
                        holder.img.setImageResource(R.mipmap.img_eorr2)
                    }
                } else if (null != bean.state && 2 == bean.state) {
                    holder.img.setImageResource(R.mipmap.img_eorr)

                } else {
                    holder.img.setImageResource(R.mipmap.img_eorr2)

                }
            }
        } else {
            holder.rl_equipment.visibility = View.GONE
        }

        // The mode section appears only when regionalMode is present.
        if (null == bean.regionalMode) {
            holder.rl_model.visibility = View.GONE
        } else {
            holder.rl_model.visibility = View.VISIBLE
            // The icon changes only when isUse is a non-null Int: 0 shows img_no and 1 shows
            // img_yes. For any other value the recycled view keeps its previous icon.
            if ((bean.regionalMode!!.isUse ?: "") is Int) {
                if (0 == bean.regionalMode!!.isUse) {
                    holder.model_img.setImageResource(R.mipmap.img_no)
                } else {
                    if (null != bean.regionalMode!!.isUse && 1 == bean.regionalMode!!.isUse) {
                        holder.model_img.setImageResource(R.mipmap.img_yes)
                    }
                }
            }
            // A missing mode name or missing remarks show as blank text.
            holder.model_name.text = bean.regionalMode!!.modeName ?: ""
            holder.model_note.text = bean.regionalMode!!.modeRemarks ?: ""
        }

        // Sizes the delete and edit buttons to the root's height as it is measured at bind time.
        holder.delete.height = holder.root.height
        holder.compile.height = holder.root.height


        // Each bind replaces the listeners and passes this bind's position to the callback. A tap
        // before the matching setter has run throws at the !! dereference.
        holder.img.setOnClickListener {
            mOnRvImgClick!!.onImgClick(position)


        }
        // The icon and the isUse flag are set on locally first, so the row shows as selected right
        // away without a rebind. Only then is the callback told which position was chosen.
        holder.model_img.setOnClickListener {
            holder.model_img.setImageResource(R.mipmap.img_yes)
            bean.regionalMode!!.isUse = 1

            mOnRvModelImgClick!!.onModelImgClick(position)


        }
        holder.compile.setOnClickListener {
            mOnRvEditorClick!!.onEditorClick(position)


        }
        holder.delete.setOnClickListener {
            mOnRvDeleteClick!!.onDeleteClick(position)


        }
    }


    //声明条目中子控件
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var number: TextView = itemView.findViewById(R.id.number)
        var img: ImageView = itemView.findViewById(R.id.img)
        var delete: AppCompatTextView = itemView.findViewById(R.id.delete)
        var compile: AppCompatTextView = itemView.findViewById(R.id.compile)

        var model_name: TextView = itemView.findViewById(R.id.model_name)
        var model_note: TextView = itemView.findViewById(R.id.model_note)
        var model_img: ImageView = itemView.findViewById(R.id.model_img)

        /**
         * These two containers are shown or hidden per row by onBindViewHolder.
         */
        var rl_equipment: RelativeLayout = itemView.findViewById(R.id.rl_equipment)
        var rl_model: RelativeLayout = itemView.findViewById(R.id.rl_model)

        /**
         * Its height is copied to delete and compile during binding.
         */
        var root: LinearLayout = itemView.findViewById(R.id.root)
    }


    /**
     * 设置编辑监听
     * @param mOnEditorClickLitener
     */
    fun setOnEditorlickLitener(mOnEditorClickLitener: onRecyclerViewEditorClick?) {
        mOnRvEditorClick = mOnEditorClickLitener
    }

    /**
     * 状态图片点击监听
     * @param mOnImgClickLitener
     */
    fun setOnImgClickLitener(mOnImgClickLitener: onRecyclerViewImgClick?) {
        mOnRvImgClick = mOnImgClickLitener
    }

    /**
     * 模式监听
     * @param mOnModelImgClickLitener
     */
    fun setOnModelImgClickLitener(mOnModelImgClickLitener: onRecyclerViewModelImgClick) {
        // Unlike the other setters, this one accepts only a non-null listener.
        mOnRvModelImgClick = mOnModelImgClickLitener
    }

    /**
     * 设置删除监听
     * @param mOnDeleteClickLitener
     */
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
     * Compares the point, in window coordinates, with the slide view's window bounds, edges
     * included. A point inside leaves the view open; a point outside calls resetDelStatus. For
     * example, a view at (0,300) sized 1080×200 stays open for (500,450) but resets for (500,520).
     */
    fun restoreItemView(point: Point) {
        if (mLeftSlideView != null) {
            //点击位置在LeftSlideView范围内时不复位
            val location = IntArray(2)
            mLeftSlideView!!.getLocationInWindow(location)
            val mRvWidth = mLeftSlideView!!.width
            val mRvHeight = mLeftSlideView!!.height
            if (point.x >= location[0] && point.y >= location[1] &&
                    point.x <= location[0] + mRvWidth &&
                    point.y <= location[1] + mRvHeight) {
                return
            } else {
                mLeftSlideView!!.resetDelStatus()
            }
        }
    }
}
