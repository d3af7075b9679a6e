/*
 * Shows one video tile per monitoring area row, with a caption from remarks and two image overlays
 * whose visibility follows the row's click flag. A tap first hands the tile's NodePlayerView and
 * position to the registered listener. It then flips click on the row object itself and updates
 * the overlays in place, so the new state survives later rebinds without any notify call.
 * updateDta swaps the whole list and rebinds from the new rows' flags.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean

class MonitoringAreaVideoAdapter(private var rows: List<MonitoringAreaBean.Row>, private var context: MainActivity) : RecyclerView.Adapter<MonitoringAreaVideoAdapter.ViewHolder>() {

    private var mOnRvItemClick: onRecyclerViewItemClick? = null
    private var mOnRvSwitch1Click: onRecyclerViewSwitch1Click? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view:View = LayoutInflater.from(parent.context).inflate(R.layout.item_monitoring_area_video, parent, false)
        return ViewHolder(view)
    }

    val data: List<MonitoringAreaBean.Row> get() {
        return rows
    }

    fun updateDta(rows1: List<MonitoringAreaBean.Row>) {
        this.rows=rows1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (rows == null) 0 else rows.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean= rows[position]

        // When click is true, the background and stop overlays are hidden, leaving the video view
        // uncovered. When click is false, both overlays are shown. click must be non-null on every
        // row.
        if (bean.click!!){
            holder.bg!!.visibility= View.GONE
            holder.stop1!!.visibility= View.GONE
        }else{
            holder.bg!!.visibility= View.VISIBLE
            holder.stop1!!.visibility= View.VISIBLE
        }

        // The caption comes from remarks, not from name or regionalName.
        holder.full!!.text = bean.remarks

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener runs before the flip, so it still sees the old value. For example,
                // a tile with click false is reported while bean.click is still false, and only
                // then becomes true. setOnItemClickLitener must be called before any tap.
                mOnRvItemClick!!.onItemClick(holder.video, position)
                bean.click=!bean.click!!

                // Repeats the bind logic so the tapped tile changes at once instead of waiting for
                // a rebind.
                if (bean.click!!){
                    holder.bg!!.visibility= View.GONE
                    holder.stop1!!.visibility= View.GONE
                }else{
                    holder.bg!!.visibility= View.VISIBLE
                    holder.stop1!!.visibility= View.VISIBLE
                }
            }
        })
    }

    private fun initNodePlayer(rtsp: String, video: NodePlayerView?, type: Boolean) {
        video!!.setRenderType(NodePlayerView.RenderType.SURFACEVIEW)
        video.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill)//设置View的显示模式
        val player = NodePlayer(context)
        player.setPlayerView(video)

        player.setRtspTransport("tcp")
        player.setInputUrl(rtsp)
        player.setAudioEnable(false)
        player.setVideoEnable(true)
        //start/stop播放
        if (type){
            player.start()
        }else{
            player.stop()
        }
    }

    fun setOnItemClickLitener(mOnItemClickLitener: onRecyclerViewItemClick) {
        mOnRvItemClick = mOnItemClickLitener
    }

    fun setOnSwitch1ClickLitener(mOnSwitch1ClickLitener: onRecyclerViewSwitch1Click) {
        mOnRvSwitch1Click = mOnSwitch1ClickLitener
    }

    /**
     * video is the view handed to the click listener. Every lookup is cast during construction, so
     * the layout must hold all four ids with these view types.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var video: NodePlayerView? =itemView.findViewById<View>(R.id.video) as NodePlayerView
        var full: TextView? =itemView.findViewById<View>(R.id.full) as TextView
        var bg: ImageView? =itemView.findViewById<View>(R.id.bg) as ImageView
        var stop1: ImageView? =itemView.findViewById<View>(R.id.stop1) as ImageView
    }

    interface onRecyclerViewItemClick {
        fun onItemClick(v: View?, position: Int)
    }

    interface onRecyclerViewSwitch1Click {
        fun onSwitch1Click(position: Int)
    }

}
