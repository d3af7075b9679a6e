/*
 * RecyclerView adapter that shows one row per detector, with its region, name, a colored online or
 * offline label and up to four sensor readings. The readings are picked by key from the row's
 * equipWorkVal list. The constructor supplies the first list, and updateDta swaps in a new list
 * and redraws everything. onBindViewHolder first clears the reading views, then scans the reading
 * list once per key, filling each matching view and a summary StringBuffer together.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.easysocket.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.DetectorBean

class DetectorAdapter(tbList:List<DetectorBean.Row>, private var context: Context) : RecyclerView.Adapter<DetectorAdapter.ViewHolder>() {
    private var rows1= tbList
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detector, parent, false)
        return ViewHolder(view)
    }

    /**
     * The count follows the current list, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {

        return if(rows1==null){
            0
        }else{
            rows1!!.size
        }
    }
    /**
     * Replaces the list reference wholesale and calls notifyDataSetChanged, so every visible row
     * rebinds with no per-item change animation; like any RecyclerView adapter change this belongs
     * on the main thread.
     */
    fun updateDta(rows2:List<DetectorBean.Row>){
        this.rows1=rows2

        notifyDataSetChanged()

    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null regionName or name shows as an empty label rather than the text "null".
        holder!!.name1.text =rows1!!.get(position).regionName?:""
        holder.name.text =rows1!!.get(position).name?:""
        // Only state 1 counts as online and shows in blue; every other value falls to the offline
        // branch in red.
        when(rows1!!.get(position).state) {
            1 -> {
                holder.name13!!.text = "在线"
                holder.name13!!.setTextColor(context.resources.getColor(R.color.button_blue))
            }
            else -> {
                holder.name13!!.text = "离线"
                holder.name13!!.setTextColor(context.resources.getColor(R.color.red))
            }
        }

        LogUtil.e("-------------------------------------"+rows1!!.get(position).TMP)

        // Clearing first matters because ViewHolders are recycled: without it, a row whose data
        // lacks a key would keep the reading from whichever row last used this holder.
        holder.tmp!!.text =""
        holder.hmt!!.text =""
        holder.co2!!.text =""
        holder.lit!!.text =""

        // Summary text of the sensor readings; each pass handles one sensor key
        var buffer:StringBuffer= StringBuffer().also {
            it.append(rows1!!.get(position).name)
            it.append(" | ")
            // A key that appears more than once is appended once per match, and the matching view
            // ends up showing the last match's value. A key that is absent leaves that view's text
            // blank, since every reading view is cleared before these passes.
            for (i in 0 until rows1!!.get(position).equipWorkVal!!.size){
                // equipWorkVal must be non-null here or the !! throws during binding. Example: key
                // TMP with jobInfo 23 appends "温度:23℃ | " and the tmp view shows "23℃"; a null
                // jobInfo appends "温度: | " and leaves the view blank.
                if ("TMP"==rows1!!.get(position).equipWorkVal!!.get(i).mqKey) {
                    if(rows1!!.get(position).equipWorkVal!!.get(i).jobInfo==null){
                        it.append("温度:")
                        it.append(" | ")
                        holder.tmp!!.text =""
                    }else{
                        it.append("温度:${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}℃")
                        it.append(" | ")
                        holder.tmp!!.text ="${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}℃"
                    }
                }
            }
            for (i in 0 until rows1!!.get(position).equipWorkVal!!.size){
                if ("HMT"==rows1!!.get(position).equipWorkVal!!.get(i).mqKey) {
                    if(rows1!!.get(position).equipWorkVal!!.get(i).jobInfo==null){
                        it.append("湿度:")
                        it.append(" | ")
                        holder.hmt!!.text =""
                    }else{
                        it.append("湿度:${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}(%rh)")
                        it.append(" | ")
                        holder.hmt!!.text ="${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}(%rh)"
                    }
                }
            }
            for (i in 0 until rows1!!.get(position).equipWorkVal!!.size){
                if ("CO2"==rows1!!.get(position).equipWorkVal!!.get(i).mqKey) {
                    if(rows1!!.get(position).equipWorkVal!!.get(i).jobInfo==null){
                        it.append("二氧化碳:")
                        it.append(" | ")
                        holder.co2!!.text =""
                    }else{
                        it.append("二氧化碳:${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}(ppm)")
                        it.append(" | ")
                        holder.co2!!.text ="${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}(ppm)"
                    }
                }
            }
            // Unlike the other passes, the LIT pass appends no trailing separator. For a row named
            // A with TMP 23 and LIT 300, the summary ends as "A | 温度:23℃ | 光照:300(lux)".
            for (i in 0 until rows1!!.get(position).equipWorkVal!!.size){
                if ("LIT"==rows1!!.get(position).equipWorkVal!!.get(i).mqKey) {
                    if(rows1!!.get(position).equipWorkVal!!.get(i).jobInfo==null){
                        it.append("光照:")
                        holder.lit!!.text =""
                    }else{
                        it.append("光照:${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}(lux)")
                        holder.lit!!.text ="${rows1!!.get(position).equipWorkVal!!.get(i).jobInfo}(lux)"
                    }
                }
            }
        }


    }
    /**
     * Stores the listener in mOnRvItemClick; passing null clears any earlier one.
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }




    /**
     * Each view is looked up once, when the item is inflated. The casts throw if item_detector
     * lacks one of these ids or uses a different view type for it.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name1: TextView = itemView.findViewById(R.id.name11)
        var name: TextView = itemView.findViewById(R.id.name)
        var lit: TextView? = itemView.findViewById<View>(R.id.lit) as TextView
        var hmt: TextView? = itemView.findViewById<View>(R.id.hmt) as TextView
        var co2: TextView? = itemView.findViewById<View>(R.id.co2) as TextView
        var tmp: TextView? = itemView.findViewById<View>(R.id.tmp) as TextView


        var name13: AppCompatTextView? = itemView.findViewById<View>(R.id.name13) as AppCompatTextView
    }

    /**
     * Callback contract: the clicked view, which may be null, and the adapter position of its row.
     */
    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }
}
