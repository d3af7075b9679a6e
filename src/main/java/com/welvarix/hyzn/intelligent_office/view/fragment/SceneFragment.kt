/*
 * Shows regions as horizontal tabs and the selected region's scene modes as a vertical list, and
 * runs a scene when its row is tapped. On resume it reads token and piid from the login_info
 * preferences, posts for the region list, prepends a 全部 tab with an empty id and at once requests
 * scenes for it. Each scene response replaces rows, rebuilds the scene adapter and posts the scene
 * ids over EventBus as a type 13 message, and type 10 events later update isUse on matching rows.
 * Every request funnels into shared handlers: a 401 code opens LoginActivity, and other failures
 * dismiss the progress, show the empty view and toast.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseFragment
import com.welvarix.hyzn.cengtry_ipad.view.event.PrintMsgEvent
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.StatusBarUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MonitoringAreaAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.SceneModeAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList

/**
 * 情景模式
 */
class SceneFragment() : BaseFragment(){
    /**
     * Sets context directly, but onAttach overwrites it with the host activity once the fragment
     * is attached.
     */
    constructor(context: MainActivity) : this() {
        this.context = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        this.context = context as MainActivity
    }
    private lateinit var context: MainActivity
    /**
     * True only between onResume and onPause; lazyLoad and the reconnect branch of eventBus do
     * nothing while it is false.
     */
    private var ishand=false
    private var token: String? = null
    private var piid:String?=null
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var adapter: SceneModeAdapter? = null
    /**
     * Scene rows currently shown; hqhttp2 replaces the whole list, type 10 events change isUse in
     * place, and sendHomeMessage reads their ids.
     */
    private var rows: MutableList<SceneModeBean.Row> = mutableListOf<SceneModeBean.Row>()
    private var isPrepared = false
    override fun getContentViewID(): Int {
        return R.layout.fragment_scene
    }

    /**
     * Fetches only while resumed, rereading token and piid first so a new login is picked up.
     */
    override fun lazyLoad() {
        if (ishand){
            // The "" default means a missing key yields an empty string rather than null, so
            // token!! in the requests does not throw.
            token=sharedPreferencesLogin!!.getString("token","")
            piid=sharedPreferencesLogin!!.getString("piid","")
            LogUtil.e("----------------------------------")
            httpRequest()
        }

    }

    override fun initView() {
        StatusBarUtil.StatusBarLightMode(context)
        // The isRegistered check stops a second register when the view is rebuilt, so the single
        // unregister in onDestroy is enough.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // onResume and lazyLoad dereference this with !!, so initView must run before either of
        // them.
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
        edit = sharedPreferencesLogin!!.edit()
        requireView().findViewById<AppCompatImageView>(R.id.add).visibility=View.GONE

    }

    /**
     * Every return to the foreground refetches the regions, which rebuilds both lists and resets
     * the selection to 全部.
     */
    override fun onResume() {
        super.onResume()
        ishand=true
        token=sharedPreferencesLogin!!.getString("token","")
        piid=sharedPreferencesLogin!!.getString("piid","")
        LogUtil.e("----------------------------------")
        httpRequest()
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        if (msg.type == 10) {
            for (i in 0 until rows.size) {
                // The elvis binds tighter than ==, so each row id is compared with the event id or
                // "". For example, bean id "7" with jobInfo "1" sets isUse to 1 on the row whose
                // id is "7". A null bean or jobInfo, or a non-numeric jobInfo, throws.
                if (rows[i].id == msg.bean!!.id?:"") {
                    rows[i].isUse=msg.bean!!.jobInfo!!.toInt()
                }
            }
            adapter?.updateDta(rows)
        } else if (msg.type == 15 && ishand) {
            // the socket reconnected: subscribe again while the tab is showing
            sendHomeMessage()
        }
    }

    /**
     * 请求1
     */
    private fun httpRequest() {
        // The URL is the base from HttpUrl.Http plus the path; like the other two requests it is a
        // form POST with the token header and tag "1".
        val url=StringBuffer().append(HttpUrl.Http(context)).append("projectRegional/selectProjectRegionalList")
        LogUtil.e(url.toString())
        val requestParameters = ArrayList<RequestParameter>()
        requestParameters.add(RequestParameter("piid",piid))
        val builder = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(requestParameters).formPost().url(url.toString()).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    // Any exception from parsing or building the views lands in p401 with the raw
                    // body, so succeed runs only after hqhttp completes.
                    hqhttp(t)
                    succeed()
                } catch (ex: Exception) {
                    p401(t, ex)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call?, e: IOException?) {
                failure(e!!)
            }
        })
    }

    private fun hqhttp(t: String?) {
        // A body without rows makes rows!! throw, which the caller routes to p401.
        val data = Gson().fromJson(t, MonitoringAreaBean::class.java)
        val rows = data.rows!!
        if (rows.isNotEmpty()){
            for (i in 0 until rows.size){
                // Clearing every fetched region leaves the prepended 全部 entry, built with click
                // true, as the only selected tab.
                rows[i].click=false
            }
            val ls = mutableListOf<MonitoringAreaBean.Row>()
            // The empty id of this entry is sent as regionalId and makes hqhttp2 mark every scene
            // row clicked.
            ls.add(0, MonitoringAreaBean.Row("", "全部", "", "", "",""
                ,"",true,""))
            ls.addAll(rows)
                httpRequest2(ls[0].id)
            // One span with horizontal orientation lays the tabs out as a single scrolling row.
            requireView().findViewById<RecyclerView>(R.id.recyclerView2).layoutManager =GridLayoutManager(context, 1, LinearLayoutManager.HORIZONTAL, false)

            val adapter = MonitoringAreaAdapter(ls,context)
            requireView().findViewById<RecyclerView>(R.id.recyclerView2).adapter=adapter
            adapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick{
                override fun onItemClick(v: View?, position: Int) {
                    // Selection moves to the tapped tab: all flags are cleared, the tapped one is
                    // set, the adapter is refreshed, and then scenes are refetched for that
                    // region's id.
                    val list = adapter.data
                    for (i in 0 until list.size) {
                        list[i].click=false
                    }
                    list[position].click=true
                    adapter.updateDta(list)
                    httpRequest2(list[position].id)
                }

            })
        }else{
            // With no regions only the empty view is shown; no scene request is made and the scene
            // list is left as it was.
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility=View.VISIBLE
        }

    }
    /**
     * 请求2
     */
    private fun httpRequest2(id: String?) {
        val url=StringBuffer().append(HttpUrl.Http(context)).append("regionalModeInfo/list")
        LogUtil.e(url.toString())
        val requestParameters = ArrayList<RequestParameter>()
        requestParameters.add(RequestParameter("piid",piid))
        // A null id throws here, before the request is built and outside any callback's try.
        requestParameters.add(RequestParameter("regionalId",id!!))
        val builder = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(requestParameters).formPost().url(url.toString()).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    hqhttp2(t,id!!)
                    succeed()
                } catch (ex: Exception) {
                    p401(t, ex)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call?, e: IOException?) {
                failure(e!!)
            }
        })
    }

    private fun hqhttp2(t: String?,id:String?) {
        val data = Gson().fromJson(t, SceneModeBean::class.java)
        // Replacing the shared list here is what sendHomeMessage and later type 10 events act on.
        rows= data.rows!!
        if (rows.isNotEmpty()){
            // For 全部 (empty id) every row starts clicked; for a specific region every row starts
            // unclicked.
            if (id==null||id.isEmpty()){
                for (i in 0 until rows.size){
                    rows[i].click=true
                }
            }else{
                for (i in 0 until rows.size){
                    rows[i].click=false
                }
            }
            // The id subscription is posted only when the list has rows; an empty result shows the
            // empty view instead.
            sendHomeMessage()
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility=View.GONE
        }else{
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility=View.VISIBLE

        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView3).layoutManager =GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL, false)

        // A fresh adapter is built on every response, so its click listener is set again each
        // time.
        adapter = SceneModeAdapter(rows,context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView3).adapter=adapter
        adapter!!.setOnItemClickLitener(object : SceneModeAdapter.onRecyclerViewItemClick{
            override fun onItemClick(v: View?, position: Int) {
                val row = adapter!!.data[position]
                // The progress shown here is dismissed by succeed or by any of the error handlers
                // once httpRequest5 answers.
                LogUtil.showProgress(context)
                httpRequest5(row)
            }
        })
    }

    /**
     * Builds {"clientId": URL_ID, "data": [{"type": "fore", "ids": [...]}]} from rows and posts it
     * as a type 13 PrintMsgEvent; for example, rows with ids a and b give ids ["a","b"]. With
     * empty rows the ids array is empty but the message is still posted, and a null row id throws.
     */
    private fun sendHomeMessage() {
        LogUtil.e("sendHomeMessage")
        val mOpenArray = JSONObject()
        val mDarray = JSONArray()
        if (rows!=null) {
            val mSceneSettingAttributeObject = JSONObject()
            val listOpcs = ArrayList<String>()
            for (j in 0 until rows.size) {
                listOpcs.add(rows[j].id!!)
            }
            val ids = JSONArray()
            for (item in listOpcs.toArray()) {
                ids.put(item)
            }
            mSceneSettingAttributeObject.put("type","fore")
            mSceneSettingAttributeObject.put("ids",ids)
            mDarray.put(mSceneSettingAttributeObject)
        }
        if (!mDarray.isNull(0)) {
            mOpenArray.put("clientId", HttpUrl.URL_ID)
            mOpenArray.put("data", mDarray)
            LogUtil.e(mOpenArray.toString())
            EventBus.getDefault().post(PrintMsgEvent(13, mOpenArray.toString(), null))
        }
    }
    /**
     * 请求执行情景模式
     */
    private fun httpRequest5(row: SceneModeBean.Row) {
        val url=StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/regionalModeControl")
        LogUtil.e(url.toString())
        val requestParameters = ArrayList<RequestParameter>()
        requestParameters.add(RequestParameter("piid",piid))
        requestParameters.add(RequestParameter("regionalModeId",row.id))
        val builder = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(requestParameters).formPost().url(url.toString()).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    val json = JSONObject(t.toString())
                    // code is read but not checked: the server msg is toasted for any code, while
                    // a body lacking code or msg throws into p401.
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                    succeed()
                } catch (ex: Exception) {
                    p401(t, ex)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            override fun onFailure(call: Call?, e: IOException?) {
                failure(e!!)
            }
        })
    }


    /**
     * Checks the view first because a callback can arrive after the view is gone, when requireView
     * would throw.
     */
    private fun showNoData() {
        if (view?.findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).visibility=View.VISIBLE
        }
    }
    /**
     * A code of 401, given as a string or a number since getString coerces it, opens login; any
     * other code, or a body that is not JSON with a code, goes to the Exception helper.
     */
    private fun p401(
        t: String,
        ex: java.lang.Exception
    ) {
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, ex)
            }
        } catch (ex2: java.lang.Exception) {
            Exception(t, ex2)
        }

    }

    /**
     * Shared handling for bad data: dismiss the progress, show the empty view, toast through
     * exception and print the trace.
     */
    private fun Exception(
        t: String?,
        ex2: java.lang.Exception
    ) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        ex2.printStackTrace()
    }

    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Server errors and connection failures both show the empty view and dismiss the progress,
     * differing only in toast and log text.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        // Finishing the host stops Back from returning to this screen with the rejected token.
        context.finish()
    }

    private fun exception(t: String?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    /**
     * 系统
     */
    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        // Cleared before super so events and lazyLoad arriving while paused do not start requests.
        ishand=false
        super.onPause()
    }

    /**
     * 系统
     */
    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()
    }

    /**
     * 系统
     */
    override fun onDestroy() {
        // Unregistering here, not in onPause, keeps type 10 updates reaching rows while the
        // fragment is paused.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        LogUtil.e("--------------onDestroy----")
    }

}
