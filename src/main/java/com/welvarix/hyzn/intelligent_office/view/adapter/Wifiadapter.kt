/*
 * Lists Wi-Fi scan results by SSID, one item_project row each, with a drawable background. Taps
 * are passed with their bound position to the listener from setOnItemClickLitener. The scan list
 * and the Activity that resolves the drawable are both fixed at construction.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.app.Activity
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R

class Wifiadapter(tbList: List<ScanResult>, context: Activity) : RecyclerView.Adapter<Wifiadapter.ViewHolder>() {
    /**
     * This is used only to resolve the text_background drawable in onBindViewHolder.
     */
    private val context: Activity
    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var rows1: List<ScanResult>? = null

    init {
        rows1 = tbList
        this.context = context
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (rows1 == null) 0 else rows1!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result: ScanResult = rows1!!.get(position)
        // Only the SSID is shown, so results that share an SSID appear as separate rows that look
        // the same.
        holder.name!!.setText(result.SSID)
        // The background is set again on every bind instead of once in onCreateViewHolder.
        holder.name!!.background = ContextCompat.getDrawable(context, R.drawable.text_background)
        // A listener must be registered first, because it is dereferenced with !! on each tap.
        holder.itemView.setOnClickListener { view -> mOnRvItemClick!!.onItemClick(view, position) }
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: AppCompatTextView? = itemView.findViewById<View>(R.id.txt_name) as AppCompatTextView
    }

    /**
     * 设置监听
     */
    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick?) {
        mOnRvItemClick = mOnItemClickLitener
    }
}
