/*
 * Feeds an expandable list from two parallel lists: each entry of the first list is a group header
 * showing its name, and the inner list at the same index in the second list supplies that group's
 * children. Each child row shows a type name, two editable values with a unit, comparison labels
 * chosen by a type code, and a check image. Rows are inflated once and reused through a holder
 * stored in the view's tag. Tapping a child's button flips its status field and image in place.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.List2
import com.welvarix.hyzn.intelligent_office.view.bean.MyGangedControlBean2

/**
 * Both lists are read directly on every call rather than copied, so counts and rows follow
 * whatever the vars hold at that moment.
 */
class DiagnosisAdapter(
    var diagnosisReportDetailFirst: List<MyGangedControlBean2>,
    var diagnosisReportDetailSecond: List<List<com.welvarix.hyzn.intelligent_office.view.bean.List2>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int {
        return diagnosisReportDetailFirst.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Indexes the second list with the group position, so it must have an inner list for every
        // group in the first list or this throws IndexOutOfBoundsException.
        return diagnosisReportDetailSecond[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        return diagnosisReportDetailFirst[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return diagnosisReportDetailSecond[groupPosition][childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return (groupPosition + childPosition).toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Holds the holder of whichever group view was bound last; every getGroupView call overwrites
     * it.
     */
    lateinit var groupViewHolder: GroupViewHolder

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        var convertView = convertView
        // A null convertView means no recycled row is available: inflate the layout, build the
        // holder once and store it in the tag so later binds reuse it without the findViewById
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_my_ganged_control, parent, false)
            groupViewHolder = GroupViewHolder(convertView)
            convertView.tag = groupViewHolder
        } else {
            groupViewHolder = convertView.tag as GroupViewHolder
        }

        val item = diagnosisReportDetailFirst[groupPosition]
        groupViewHolder.name!!.text = item.name
        item.click!!
        return convertView!!
    }

    lateinit var childViewHolder: ChildViewHolder

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(parent?.context).inflate(
                R.layout.item_my_ganged_control2, parent, false
            )
            childViewHolder = ChildViewHolder(convertView)
            convertView.tag = childViewHolder
        } else {
            childViewHolder = convertView.tag as ChildViewHolder
        }
        // Fetches the child for this row; group 0 with child 2 gives the third List2 of the first
        // inner list.
        val childTitle = diagnosisReportDetailSecond[groupPosition][childPosition]!!
        childViewHolder.name!!.text = childTitle.typeName
        childViewHolder.big!!.setText(childTitle.startTem.toString())
        childViewHolder.small!!.setText(childTitle.closeTem.toString())
        // A null typeRecognition throws here, before any comparison label is set.
        var aabigc = childTitle.typeRecognition!!
        childViewHolder.bigc!!.text = childTitle.unit
        childViewHolder.smallc!!.text = childTitle.unit

        // Codes "103" and "101" put the greater-than label on the big row and the less-than label
        // on the small row, while "114" swaps them; any other code leaves both labels as the view
        // already had them.
        if (aabigc == "103") {
            childViewHolder.biga!!.text = "大于"
            childViewHolder.smalla!!.text = "小于"
        } else if (aabigc == "114") {
            childViewHolder.biga!!.text = "小于"
            childViewHolder.smalla!!.text = "大于"
        } else if (aabigc == "101") {
            childViewHolder.biga!!.text = "大于"
            childViewHolder.smalla!!.text = "小于"
        }
        // status 1 means the item is checked
        if (childTitle.status == 1) {
            childViewHolder.img!!.setImageResource(R.mipmap.img_check_yes)
        } else {
            childViewHolder.img!!.setImageResource(R.mipmap.img_check_no)
        }

        // Copies the holder into a local because the next bind reassigns childViewHolder; the
        // listener must change the image of this row, not of the last bound one.
        val holder = childViewHolder
        // The click flips status between 1 and 0 on the bound List2 object itself, so the choice
        // stays with the data and the check above shows it again when the row is rebound.
        childViewHolder.img_bun!!.setOnClickListener {
            if (childTitle.status == 1) {
                holder.img!!.setImageResource(R.mipmap.img_check_no)
                childTitle.status = 0
            } else {
                holder.img!!.setImageResource(R.mipmap.img_check_yes)
                childTitle.status = 1
            }
        }
        return convertView!!
    }

    /**
     * Looks up each view of the group layout once; getGroupView fills only name.
     */
    inner class GroupViewHolder(view: View) {
        var name: TextView? = view.findViewById<View>(R.id.name) as TextView
        var com: TextView? = view.findViewById<View>(R.id.com) as TextView
        var img: ImageView? = view.findViewById<View>(R.id.img) as ImageView
        var recyclerView9: RecyclerView? = view.findViewById<View>(R.id.r9) as RecyclerView
        var img_click: LinearLayout? = view.findViewById<View>(R.id.img_click) as LinearLayout
        var ll3: LinearLayout? = view.findViewById<View>(R.id.ll3) as LinearLayout
    }

    /**
     * Caches the child layout's views: big and small are the editable values, biga and smalla get
     * the comparison labels, and bigc and smallc get the unit.
     */
    inner class ChildViewHolder(itemView: View) {
        var name: TextView? = itemView.findViewById<View>(R.id.tv_name) as TextView
        var bigc: TextView? = itemView.findViewById<View>(R.id.bigc) as TextView
        var smallc: TextView? = itemView.findViewById<View>(R.id.smallc) as TextView
        var smalla: TextView? = itemView.findViewById<View>(R.id.smalla) as TextView
        var biga: TextView? = itemView.findViewById<View>(R.id.biga) as TextView
        var big: EditText? = itemView.findViewById<View>(R.id.big) as EditText
        var small: EditText? = itemView.findViewById<View>(R.id.small) as EditText
        var img_bun: LinearLayout? = itemView.findViewById<View>(R.id.img_bun) as LinearLayout
        var img: ImageView? = itemView.findViewById<View>(R.id.img) as ImageView
    }

    fun uapdata() {

    }

    /**
     * Returning true lets child rows be selected and receive child click events.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    private var tags: Array<IntArray>? = null

    fun setTags(tags: Array<IntArray>?) {
        this.tags = tags
    }
}
