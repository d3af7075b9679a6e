/*
 * Shows camera feeds for the user's monitoring areas. Each resume reads the token and piid saved
 * under login_info and fetches the area list. The first area is then selected and its cameras
 * fetched, and tapping a camera tile fetches that camera's RTSP address and plays it in the tile.
 * Areas fill a one-row horizontal grid and cameras a one-column vertical grid, and videoList keeps
 * one NodePlayer per camera tile at the adapter position's index. After a stream starts, a
 * background thread waits the server's heartbeat interval and posts a time refresh, each success
 * scheduling the next wait, while stop bumps heartGen to end every pending cycle.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerView
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseFragment
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.StatusBarUtil
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MonitoringAreaAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.MonitoringAreaVideoAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.WiidBean
import okhttp3.Call
import org.json.JSONObject
import java.io.IOException

/**
 * 监控tab
 */
class MonitoringFragment() : BaseFragment() {
    /**
     * Sets the host activity before attachment. onAttach overwrites it, and a fragment rebuilt by
     * the system through the no-argument constructor gets it only from onAttach.
     */
    constructor(context: MainActivity) : this() {
        this.context = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        this.context = context as MainActivity
    }
    private lateinit var context: MainActivity
    private var token: String? = null
    private var piid: String? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * True between onResume and onPause; lazyLoad reloads only while it is set.
     */
    private var ishand = false
    /**
     * Holds one player per camera tile of the selected area, indexed like the video adapter's
     * positions. Entries are replaced in place or released and cleared all together.
     */
    private var videoList: MutableList<NodePlayer> = ArrayList()
    /**
     * Generation of the heartbeat cycles. Each cycle captures the value when it starts and
     * refreshes only while it is unchanged, and stop increments it. It is volatile because the
     * sleeping heartbeat thread reads it while the UI code changes it.
     */
    @Volatile
    private var heartGen = 0
    
    /**
     * Reloads the area list from the saved login values only while resumed. It depends on initView
     * having set sharedPreferencesLogin, otherwise the !! throws.
     */
    override fun lazyLoad() {
        LogUtil.e("---------------"+ishand)
          if(ishand){
              token = sharedPreferencesLogin!!.getString("token", "") //存储
              piid = sharedPreferencesLogin!!.getString("piid", "")
              httpRequest()
        }
    }
    override fun initView() {
        //更改为深色主题 文字为深色
        StatusBarUtil.StatusBarLightMode(context)
        // Both token and piid come from this private file, with an empty string when a key is
        // missing.
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
    }

    override fun onResume() {
        super.onResume()
        ishand = true
        // Values are read again on every resume, so a token saved after this fragment was created
        // is picked up.
        token = sharedPreferencesLogin!!.getString("token", "") //存储
        piid = sharedPreferencesLogin!!.getString("piid", "")
          httpRequest()
    }

    //获取本机区域节点
    private fun httpRequest() {
        // Posts piid as a form field with the token header. The response goes to hqhttp, and any
        // exception thrown while parsing or building the views goes to p401 instead of succeed.
        val url2 =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryJKRegional").toString()
        LogUtil.e(url2)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
        val baseCall = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url2)
            .tag("1")
            .build()
        baseCall.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                val data = t.toString()
                LogUtil.e(data)
                try {
                    hqhttp(t)
                    succeed()
                } catch (e: Exception) {
                    p401(t, e)
                }
            }

            // onError and onFailure both end in a toast and the no-data panel, through error and
            // failure.
            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    private fun hqhttp(t: String) {
        val gs = Gson()
        val bean: MonitoringAreaBean = gs.fromJson(t, MonitoringAreaBean::class.java)
        val row: List<MonitoringAreaBean.Row> = bean.rows!!
        if (row.isNotEmpty()) {
            for (i in row.indices) {
                row[i].click = false
            }
            // Stops the players, which also ends all heartbeat cycles. It then releases and drops
            // the previous area's players, so the new camera list fills videoList from index 0.
            stop()
            releasePlayers()
            videoList.clear()
            // The first area is selected and its cameras are loaded without a tap.
            row[0].click = true
            httpRequest2(row[0].regionalId)
            // A one-row horizontal grid, so the areas scroll sideways as tabs.
            requireView().findViewById<RecyclerView>(R.id.recyclerView2).layoutManager = GridLayoutManager(
                context,
                1,
                GridLayoutManager.HORIZONTAL,
                false
            )
            //初始化适配器
            var adapter = MonitoringAreaAdapter(row, context)
            requireView().findViewById<RecyclerView>(R.id.recyclerView2).adapter = adapter
            adapter.setOnItemClickLitener(object :
                MonitoringAreaAdapter.onRecyclerViewItemClick {
                // Moves the selection flag to the tapped area and redraws the tabs. It then tears
                // down the current players as on first load and loads the tapped area's cameras.
                override fun onItemClick(v: View?, position: Int) {
                    val row: List<MonitoringAreaBean.Row> = adapter.data
                    for (i in row.indices) {
                        row[i].click = false
                    }
                    row[position].click = true
                    adapter.updateDta(row)
                        stop()
                        releasePlayers()
                        // 已加载的视频都停止
                    videoList.clear()
                    httpRequest2(row[position].regionalId)
                }
            })
        } else {
            // With no areas, only the no-data panel is shown; players and lists are left as they
            // were.
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility =
                View.VISIBLE
        }
    }

    //获取本期区域下的监控列表
    private fun httpRequest2(regionalId: String?) {
        val url2 =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryJK").toString()
        LogUtil.e(url2)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
        // regionalId!! throws NullPointerException for an area without an id, before any request
        // is sent.
        list.add(RequestParameter("regionalId", regionalId!!))
        val baseCall = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url2)
            .tag("1")
            .build()
        baseCall.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                val data = t.toString()
                LogUtil.e(data)
                try {
                    hqhttp2(t)
                    succeed()
                } catch (e: Exception) {
                    p401(t, e)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    private fun hqhttp2(t: String) {
        val gs = Gson()
        val bean: MonitoringAreaBean = gs.fromJson(t, MonitoringAreaBean::class.java)
        val row: List<MonitoringAreaBean.Row> = bean.rows!!
        if (row.isNotEmpty()) {
            // Creates an idle player per camera so a tap at any position finds an entry. With
            // three rows, entries land at indexes 0, 1 and 2, matching the adapter positions, as
            // long as videoList was cleared first.
            for (i in row.indices) {
                row[i].click = false
                videoList.add(i, NodePlayer(context))
            }
            val recyclerView: RecyclerView =
                requireView().findViewById<RecyclerView>(R.id.recyclerView3)
            val layoutManager: GridLayoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
            recyclerView.layoutManager = layoutManager
            //初始化适配器
            val adapter = MonitoringAreaVideoAdapter(row, context)
            requireView().findViewById<RecyclerView>(R.id.recyclerView3).adapter = adapter
            adapter.setOnItemClickLitener(object :
                MonitoringAreaVideoAdapter.onRecyclerViewItemClick {
                // The tapped row's click flag chooses the action: when set, that tile's player is
                // stopped; otherwise the stream address is fetched and played in the tapped view.
                // A view that is not a NodePlayerView, a null flag or an out-of-range position is
                // caught and shown as a data-error toast.
                override fun onItemClick(v: View?, position: Int) {
                    try {
                        val video = v as NodePlayerView
                        val row: List<MonitoringAreaBean.Row> = adapter.data
                        val click: Boolean = row[position].click!!
                        if (click) {
                            if (videoList.get(position) != null) {
                                videoList.get(position).stop()
                            }
                        } else {
                            httpRequest3(row, position, video)
                        }
                    } catch (e: Exception) {
                        Toast.makeText(context, "数据错误", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            // Hides the no-data panel once cameras are listed.
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility =
                View.GONE

        } else {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility =
                View.VISIBLE
        }
    }

    /**
     * Shows the no-data panel and is reached from every failure path.
     */
    private fun showNoData() {
        // a late callback may come after the view is gone
        if (view?.findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility =
                View.VISIBLE
        }
    }

    //获取本期区域下的监控视频
    private fun httpRequest3(
        row: List<MonitoringAreaBean.Row>,
        position: Int,
        video: NodePlayerView
    ) {
        // Asks for the stream of the camera at position, sending its equipmentId as wiid and
        // videoStreamMode fixed at 0. The heartbeat refresh sends the same three fields.
        val url2 =
            StringBuffer().append(HttpUrl.Http(context)).append("rtsp/getByWiid").toString()
        LogUtil.e(url2)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("wiid", row[position].equipmentId))
        list.add(RequestParameter("videoStreamMode", "0"))
        val baseCall = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url2)
            .tag("1")
            .build()
        baseCall.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                val data = t.toString()
                LogUtil.e(data)
                try {
                    hqhttp3(t, video, position, row)
                    succeed()
                } catch (e: Exception) {
                    p401(t, e)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    private fun hqhttp3(
        t: String, video: NodePlayerView, position: Int,
        row: List<MonitoringAreaBean.Row>
    ) {
        val gs = Gson()
        val bean: WiidBean = gs.fromJson(t, WiidBean::class.java)
        // The tapped view renders through a SurfaceView and stretches the picture to fill the
        // tile.
        video.setRenderType(NodePlayerView.RenderType.SURFACEVIEW)
        video.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill)
        val player = NodePlayer(context)
        player.setPlayerView(video) //获取RTSP流用player
        // Replaces the idle entry at position, so a later tap on this tile stops this player.
        videoList[position].release()
        videoList[position] = player
        // Forces RTSP over TCP. The address comes from vUrl, and its !! throws when the field is
        // absent, which p401 then handles.
        player.setRtspTransport("tcp") // 标准协议
        player.setInputUrl(bean.vUrl!!)
        // Plays video only, with audio off.
        player.setAudioEnable(false)
        player.setVideoEnable(true)
        player.start()
        //按心跳间隔刷新服务器端的视频流时间
        update(bean, row, position, video)
    }

    //等待心跳间隔后刷新视频流
    private fun update(
        bean: WiidBean,
        row: List<MonitoringAreaBean.Row>,
        position: Int,
        video: NodePlayerView
    ) {
        // Captures the generation now. For example, with heartGen at 4, a pause during the sleep
        // raises it to 5, the check below skips the refresh, and the cycle ends.
        val gen = heartGen
        val thread = Thread(Runnable {
            try {
                // Sleeps for the heartbeat interval the server sent with the stream, in
                // milliseconds. For example, an rtspHeartTime of 30000 waits 30 s before the
                // refresh call. A null heartbeat ends the cycle without a refresh.
                val heartTime = bean.rtspHeartTime ?: return@Runnable
                Thread.sleep(heartTime.toLong())
                // The loop only matches while position is still inside videoList, so a list
                // cleared and not yet refilled also ends the cycle.
                for (i in videoList.indices) {
                    if (i == position && videoList.get(i) != null && gen == heartGen) {
                        // Runs on this background thread, which only builds and enqueues the
                        // request.
                        httpRequest4(row, position, video,bean)
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        })
        thread.start()
    }

       /**
        * Tells the server the stream is still being watched, using the same fields as the stream
        * request. The generation is captured again here, so a stop between sending and the
        * response also ends the cycle.
        */
       private fun httpRequest4(
           row: List<MonitoringAreaBean.Row>,
           position: Int,
           video: NodePlayerView,
           bean: WiidBean
       ) {
        val url2 =
            StringBuffer().append(HttpUrl.Http(context)).append("rtsp/updateTimeByWiid").toString()
        val gen = heartGen
        LogUtil.e(url2)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("wiid", row[position].equipmentId))
        list.add(RequestParameter("videoStreamMode", "0"))
        val baseCall = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url2)
            .tag("1")
            .build()
        baseCall.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                val data = t.toString()
                LogUtil.e(data)
                try {
                    // Each successful refresh schedules the next wait. The heartbeat keeps
                    // repeating every rtspHeartTime until the check in update finds no entry at
                    // position, until the players are stopped, or until a request fails.
                    if (gen == heartGen) {
                        update(bean, row, position, video)
                    }
                    succeed()
                } catch (e: Exception) {
                    p401(t, e)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }
    /**
     * Handles a response that failed in its handler. It reads the code field and sends the user to
     * login for 401. Any other code, or a body that is not JSON with a numeric code, is reported
     * as a data error.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val s = jsonObject.getString("code")
            val i = Integer.parseInt(s)
            if (i == 401) {
                goLoginActivity()
            } else {
                // Resolves to the private Exception function below rather than the exception class
                // constructor, because member functions take precedence; nothing is thrown.
                Exception(t, e)
            }
        } catch (e1: Exception) {
            Exception(t, e1)
        }
    }

    /**
     * Hides the progress dialog, shows the no-data panel and a data-error toast, and prints the
     * cause's stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Runs when the request could not reach the server.
     */
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Runs for an error status code, which is logged after the network_request_exception string.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Opens the login screen and finishes the host activity, so back does not return to it.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        val data = resources.getString(R.string.data_exception)
        LogUtil.e(data)
    }

    /**
     * Only dismisses the progress dialog, after a success handler returns without throwing.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    override fun getContentViewID(): Int {
        return R.layout.fragment_monitoring
    }

    /**
     * Pausing stops every player and ends all heartbeat cycles, but keeps the players; the next
     * area list releases them.
     */
    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        ishand = false
        stop()
        super.onPause()
    }

    /**
     * Increments heartGen even when no player exists, so any earlier cycle is cancelled anyway.
     */
    private fun stop() {
        heartGen++
        if (videoList.size > 0) {
            for (i in videoList.indices) {
                videoList[i].stop()
            }
        }
    }

    private fun releasePlayers() {
        for (i in videoList.indices) {
            videoList[i].release()
        }
    }


    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()

    }

    /**
     * Players are released only here and when a new area list or a tapped area replaces them.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayers()
        videoList.clear()
        LogUtil.e("--------------onDestroy----")
    }
}
