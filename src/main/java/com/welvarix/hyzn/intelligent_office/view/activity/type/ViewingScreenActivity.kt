/*
 * Shows the devices of one device type, grouped by region, and lets the user switch the selected
 * device on or off. On start it reads the token and project id from shared preferences and the
 * type id and name from the launching intent. It then requests the regions for that type, and
 * after that the devices of the first region or of a tapped one. The device list in rows, the
 * selected index current and the flag isOnline are shared by the render, toggle and push paths.
 * Each device load posts the device ids on EventBus, a type 11 push patches rows and re-renders
 * the selected device, and a type 15 push posts the ids again. Every request sends its outcome to
 * the shared success, error, failure and response-error handlers.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.cengtry_ipad.view.event.PrintMsgEvent
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.EquipmentAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.MonitoringAreaAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 设备类型观影
 * */
class ViewingScreenActivity: BaseActivity() {

    /**
     * Holds this activity itself; it is cast to Context, AppCompatActivity or FragmentActivity
     * wherever a helper needs one of those types.
     */
    private var context: ViewingScreenActivity = this@ViewingScreenActivity
    /**
     * Device type id from the "id" extra, sent as typeId in the region and device requests; both
     * read it with !!, so the screen must be launched with this extra.
     */
    private var id_2: String? = null
    /**
     * Device type name from the "type" extra, used as the toolbar title; initView dereferences it
     * with !!, so it must be present.
     */
    private var type1: String? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    /**
     * Sent as the "token" header on every request; it defaults to an empty string when no login
     * has been stored.
     */
    private var token: String? = null
    /**
     * Project id sent as piid in all three requests; it defaults to an empty string.
     */
    private var piid: String? = null
    private var edit: SharedPreferences.Editor? = null
    private var adapter: EquipmentAdapter? = null

    /**
     * Index into rows of the device shown in the detail panel. It is reset to 0 on each device
     * load, and pushes compare against it to decide whether to re-render.
     */
    private var current = 0//设备开关当前选中位置
    /**
     * Devices of the selected region from the last device response. It is null until the first
     * response arrives and is replaced on every region change.
     */
    private var rows: MutableList<EquipmentByRegionalBean.Row>? = null
    private var ishand = false//界面是否可见
    /**
     * Written by initViewingScreen and by the empty-list branch of hqhttp2. The toggle listener
     * reads it at click time to choose between sending a command and showing a toast.
     */
    private var isOnline = false //判断设备是否在线
    /**
     * A single instance that hqhttp2 attaches to recyclerView5 on every non-empty load.
     */
    private var manager = AutoFixLayoutManager()

    /**
     * The EventBus registration, stored credentials and intent extras must all be set before
     * httpRequest runs, because it reads piid, id_2 and token.
     */
    override fun initView() {
        // Paired with the unregister call in onDestroy; push events reach eventBus only between
        // these two calls.
        EventBus.getDefault().register(context)

        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token =  sharedPreferencesLogin!!.getString("token", "")
        piid =  sharedPreferencesLogin!!.getString("piid", "")
        id_2 = intent.getStringExtra("id")//设备类型id
        type1 = intent.getStringExtra("type")//设备类型名称

        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.text = type1!!
        val relativeLayout = findViewById<RelativeLayout>(R.id.relativeLayout3)
        // relativeLayout3 stays visible until hqhttp2 receives a non-empty device list and hides
        // it.
        relativeLayout.visibility = View.VISIBLE

        val back = findViewById<AppCompatImageView>(R.id.back)
        back.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // Dismissed by succeed or by any of the error handlers once the region request completes.
        LogUtil.showProgress(context as AppCompatActivity)
        httpRequest()//初始化区域数据
    }

    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }

    //获取短连接推送过来的数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent){
        // Only types 11 and 15 are handled. Every other type falls through, including type 13,
        // which this same activity posts from sedMsg and therefore also receives here.
        when(msg.type){
            11->{ // 短连接推送发送走来的数据
                // The !! means a type 11 event must carry a bean; a null bean throws here outside
                // any try.
                val bean = msg.bean!!
                // A push can arrive before the device request has filled rows; it is then ignored.
                if (rows == null) return
                // Every row whose id matches is patched, so duplicate ids all update, and a null
                // field in the push keeps the old value. Example: a push for the current device
                // with state 2 and no frontEndColor sets state to 2 and re-renders the device as
                // offline.
                for (l in 0 until rows!!.size){
                    if (rows!![l].id == bean.id){
                        rows!![l].frontEndColor = bean.frontEndColor ?: rows!![l].frontEndColor
                        rows!![l].state = bean.state ?: rows!![l].state
                        // Only the selected device is re-rendered; a change to any other device
                        // reaches the screen only through the list refresh below.
                        if (current == l){
                            initViewingScreen(rows!!, l)
                        }
                    }
                }
                //更新adapter
                adapter?.updateDta(rows!!)
            }
            15-> { // 长连接重连发送的数据
                try {
                    LogUtil.e("长连接重新连接发送数据")
                    // Before the first device list arrives, rows!! throws; the catch only logs, so
                    // nothing is sent.
                    sedMsg(rows!!)//重新发送设备id列表
                }catch (e : Exception){
                    LogUtil.e("长连接重新连接发送数据异常")
                }
            }
        }
    }

    //请求区域信息
    private fun httpRequest() {
        // The endpoint path is appended to the base address that HttpUrl.Http returns for this
        // context.
        val Url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentTypeRegional").toString()
        LogUtil.e(Url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(
            RequestParameter(
                "piid",
                piid!!
            )
        )//项目id
        params.add(
            RequestParameter(
                "typeId",
                id_2!!
            )
        )//设备类型id

        // Form POST with the token header; all three requests use the same tag "1".
        val okHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!)
            .addParamList(params).formPost().url(Url).tag("1").build()
        okHttpClient.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    // Parsing and view setup run inside the try, so any exception, a missing rows
                    // field included, goes to handleResponseError. succeed then dismisses the
                    // progress shown in initView just after hqhttp has enqueued the device
                    // request, so the first device load runs without a progress indicator.
                    hqhttp(t)
                    succeed()//网络请求成功
                } catch (e: Exception) {
                    handleResponseError(t, e)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            @Throws(IOException::class)
            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * Fills the region strip from the region response and starts the device request for the first
     * region. An empty region list shows no strip and starts no further request.
     */
    private fun hqhttp(t: String) {
                        val monitoringAreaBean = Gson().fromJson(t, MonitoringAreaBean::class.java)
                        val rows = monitoringAreaBean.rows
                        if (rows!!.isNotEmpty()) {
                            for (i in 0 until rows!!.size) {
                                rows[i].click = false
                            }
                            // The first region is flagged so the strip highlights the same region
                            // whose devices are requested below.
                            rows[0].click = true
                            val  recyclerView1 = findViewById<RecyclerView>(R.id.recyclerView4)
                            // A horizontal grid with a span count of 1 lays the regions out in one
                            // scrolling row.
                            recyclerView1.layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
                            val monitoringAreaAdapter = MonitoringAreaAdapter(rows!!, context)
                            val  recyclerView2 = findViewById<RecyclerView>(R.id.recyclerView4)
                            recyclerView2.adapter = monitoringAreaAdapter
                            val id1 = rows!![0].id
                            httpRequest2(id1!!)//初始化设备数据

                            monitoringAreaAdapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick{
                                override fun onItemClick(v: View?, position: Int) {
                                    // The handler works on the adapter's own list, so the flags
                                    // set here are the ones the strip redraws, and exactly one
                                    // region ends up flagged.
                                    val rows = monitoringAreaAdapter.data
                                    for (i in 0 until rows.size) {
                                        rows[i].click = false
                                    }
                                    rows[position].click = true
                                    monitoringAreaAdapter.updateDta(rows)
                                    // Shown again for each region switch and dismissed by the
                                    // device request's handlers.
                                    LogUtil.showProgress(context as AppCompatActivity)
                                    val id1 = rows[position].id
                                    httpRequest2(id1!!)//初始化设备数据
                                }
                            })
                        }
    }

    //请求设备数据
    private fun httpRequest2(id: String) {
        // Loads the devices of one region for this device type; the response replaces rows through
        // hqhttp2.
        val Url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentBy").toString()
        LogUtil.e(Url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(
            RequestParameter(
                "piid",
                piid!!
            )
        )//项目id
        params.add(
            RequestParameter(
                "regionalId",
                id
            )
        )//区域id
        params.add(
            RequestParameter(
                "typeId",
                id_2!!
            )
        )//设备类型id

        val okHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!)
            .addParamList(params).formPost().url(Url).tag("1").build()
        okHttpClient.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    hqhttp2(t)
                    succeed()//网络请求成功
                } catch (e: Exception) {
                    handleResponseError(t, e)
                }
            }

            override fun onError(code: Int) {
                error(code)
            }

            @Throws(IOException::class)
            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    @Throws(JSONException::class)
    private fun hqhttp2(t: String) {
        // Replaces the device list, selects its first device, posts the ids and binds the device
        // grid. For an empty region it clears the grid and disables the toggle.
        val equipmentByRegionalBean = Gson().fromJson(t, EquipmentByRegionalBean::class.java)
        // A response without rows throws here and is treated as a response error.
        rows = equipmentByRegionalBean.rows!!
        if (rows!!.isNotEmpty()) {
            current = 0
            // The ids are posted before rendering, so the push channel is told about exactly this
            // list.
            sedMsg(rows!!)//发送设备id列表
            initViewingScreen(rows!!, 0)

            manager.isAutoMeasureEnabled = true
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView5)
            recyclerView.layoutManager = manager
            adapter = EquipmentAdapter(rows!!, context)
            val  recyclerView1 = findViewById<RecyclerView>(R.id.recyclerView5)
            recyclerView1.adapter = adapter
            val relativeLayout = findViewById<RelativeLayout>(R.id.relativeLayout3)
            // relativeLayout3 is hidden only once a region with devices has loaded.
            relativeLayout.visibility = View.GONE

            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick{
                override fun onItemClick(position: Int) {
                    current = position//设备开关当前选中位置
                    // The handler renders from adapter.data and passes the same list to updateDta,
                    // so the click flag that initViewingScreen sets shows in the grid.
                    val rows1 = adapter!!.data
                    initViewingScreen(rows1, position)
                    adapter!!.updateDta(rows1)
                }
            })
        } else {
            // With no devices, the grid gets the empty list, isOnline is cleared and the toggle's
            // listener is removed, so the previous region's device can no longer be switched from
            // this panel.
            current = 0
            isOnline = false
            adapter = EquipmentAdapter(rows!!, context)
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = adapter
            findViewById<ImageView>(R.id.button).setOnClickListener(null)
        }
    }
    //通过EventBus发送设备id列表
    @Throws(JSONException::class)
    private fun sedMsg(rows: MutableList<EquipmentByRegionalBean.Row>) {
        // Builds {"clientId": HttpUrl.URL_ID, "data": [{"type": "six", "ids": [...]}]} and posts
        // it as event type 13. Example: rows with ids a and b give "ids": ["a","b"]. An empty list
        // posts nothing.
        if (rows!!.isNotEmpty()) {
            val jsonArray = JSONArray()
            val jsonArray1 = JSONArray()
            val json_text = JSONObject()
            for (i in 0 until rows!!.size) {
                jsonArray.put(rows!![i].id)
            }
            val but = JSONObject()
            but.put("type", "six")
            but.put("ids", jsonArray)
            jsonArray1.put(but)
            if (!jsonArray1.isNull(0)) {
                json_text.put("clientId", HttpUrl.URL_ID)
                json_text.put("data", jsonArray1)
                EventBus.getDefault().post(PrintMsgEvent(13, json_text.toString(), null))
            }
        }
    }

    /**
     * Renders the detail panel for rows[position] and rebinds the toggle; all other rows lose
     * their click flag, so only this row is selected.
     */
    private fun initViewingScreen(rows: MutableList<EquipmentByRegionalBean.Row>, position: Int) {
        //初始化渲染
        indice(rows)
        rows[position].click = true
        // State 1 counts as online, 2 as offline, and anything else, null included, as abnormal.
        // isOnline ends true only for state 1 with frontEndColor 1 or 2; state 1 with
        // frontEndColor 3, for example, shows the error icon and "异常".
        when(rows[position].state){
            1 -> {//在线
                isOnline = true
                when(rows[position].frontEndColor){
                    1 -> {
                        open()
                    }
                    2 -> {
                        guan()
                    }
                    else -> {//异常数据
                        isOnline = false
                        val button = findViewById<ImageView>(R.id.button)
                        button.setImageResource(R.mipmap.img_type_error)
                        val type = findViewById<TextView>(R.id.type)
                        type.text = "异常"
                    }
                }
            }
            2 ->{ //离线
                isOnline = false
                val button = findViewById<ImageView>(R.id.button)
                button.setImageResource(R.mipmap.img_type_error)
                val type = findViewById<TextView>(R.id.type)
                type.setTextColor(resources.getColor(R.color.text_hint_color))
                type.text = "离线"
            }
            else ->{//异常
                isOnline = false
                val button = findViewById<ImageView>(R.id.button)
                button.setImageResource(R.mipmap.img_type_error)
                val type = findViewById<TextView>(R.id.type)
                type.setTextColor(resources.getColor(R.color.red))
                type.text = "异常"
            }
        }
        //点击效果
        setonCline(rows, position)
    }
    //点击效果
    private fun setonCline(rows: MutableList<EquipmentByRegionalBean.Row>, position: Int) {
        // Each call replaces the toggle's listener. The closure keeps this rows list and position,
        // while isOnline is read at the moment of the click.
        val toggle = findViewById<ImageView>(R.id.button)
        toggle.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                if (isOnline) {
                    val type = rows[position].frontEndColor as Int//判断设备是否开关
                    val id = rows[position].id as String//设备id
                    val json_text = JSONObject()
                    var value = 1
                    // Example: frontEndColor 1 (on) shows the off display, sends value 0 and
                    // stores 2; frontEndColor 2 shows on, sends 1 and stores 1; any other value is
                    // switched off like 1.
                    when (type) {
                        1 -> {//关
                            guan()
                            value = 0
                            rows[position].frontEndColor = 2
                        }
                        2 -> {//开
                            open()
                            value = 1
                            rows[position].frontEndColor = 1
                        }
                        else -> {//异常
                            guan()
                            value = 0
                            rows[position].frontEndColor = 2
                        }
                    }
                    //更新adapter
                    adapter!!.updateDta(rows)
                    // The row and the display change before the command is sent. The reply only
                    // produces a toast, and a later type 11 push overwrites frontEndColor with the
                    // value the device reports.
                    json_text.put("value", value);
                    httpRequest3(json_text.toString(), id)
                }else{
                    // Shown for offline and abnormal devices alike, because both leave isOnline
                    // false.
                    Toast.makeText(context as Context,"设备不在线哦，亲！",Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    /**
     * Clears the click flag on every row, so the caller can then flag exactly one.
     */
    private fun indice(rows: MutableList<EquipmentByRegionalBean.Row>) {
        for (i in 0 until rows!!.size) {
            rows!![i].click = false
        }
    }

    /**
     * Puts the detail panel in the off state: a static image, the off button icon and the text
     * "关".
     */
    private fun guan() {
        val img = findViewById<ImageView>(R.id.img_equipment_display)
        Glide.with(context as FragmentActivity).load(R.mipmap.img_equipment_display_no).into(img)
        val button = findViewById<ImageView>(R.id.button)
        button.setImageResource(R.mipmap.img_type_no)
        val type = findViewById<TextView>(R.id.type)
        type.setTextColor(resources.getColor(R.color.text_color))
        type.text = "关"
    }

    /**
     * Puts the detail panel in the on state, loading the animated GIF with the memory cache
     * skipped, then sets the on icon and the text "开".
     */
    private fun open() {
        val imageView = findViewById<ImageView>(R.id.img_equipment_display)
        val requestOptions = RequestOptions()
            .skipMemoryCache(true)
        Glide.with(context as FragmentActivity).asGif()
            .apply(requestOptions)//SkipMemory
            .load(R.mipmap.img_equipment_display_yes)//资源文件
            .listener(object : RequestListener<GifDrawable> {//监听请求数据
                // Returning false lets Glide handle the failure on the target as usual.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                // Returning false lets Glide set the loaded GIF on the image view itself.
                override fun onResourceReady(
                    resource: GifDrawable,
                    model: Any,
                    target: Target<GifDrawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(imageView)
        val button = findViewById<ImageView>(R.id.button)
        button.setImageResource(R.mipmap.img_type_yes)
        val type = findViewById<TextView>(R.id.type)
        type.setTextColor(resources.getColor(R.color.text_color))
        type.text = "开"
    }

    //控制设备开关
    private fun httpRequest3(toString: String, id: String) {
        // Sends the control command: eiid is the device id and param is the JSON built in
        // setonCline, such as {"value":0}.
        val Url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/contral").toString()
        LogUtil.e(Url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(
            RequestParameter(
                "piid",
                piid!!
            )
        )//项目id
        params.add(
            RequestParameter(
                "eiid",
                id
            )
        )//设备id
        params.add(
            RequestParameter(
                "param",
                toString
            )
        )//状态
        // Shown before enqueueing and dismissed by succeed or by one of the error handlers.
        LogUtil.showProgress(context as AppCompatActivity)
        val okHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!)
            .addParamList(params).formPost().url(Url).tag("1").build()
        okHttpClient.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t)
                try {
                    // Both "code" and "msg" must be present; a missing field throws and goes to
                    // handleResponseError. The server's msg is shown whatever code comes with it.
                    val json_text = JSONObject(t.toString())
                    val code = json_text.getInt("code")
                    val msg = json_text.getString("msg")
                    ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                    succeed()//网络请求成功
                } catch (e: Exception) {
                    handleResponseError(t, e)
                }
            }

            @Throws(IOException::class)
            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }

            override fun onError(code: Int) {
                error(code)
            }
        })
    }

    /**
     * 处理网络响应错误
     * @param t 响应内容
     * @param e 异常
     */
    private fun handleResponseError(t: String, e: Exception) {
        // Only code 401 opens the login page and ends this screen. Any other code is reported with
        // the original exception, and a body that is not JSON or has no numeric code is reported
        // with the parse exception. Example: Android's org.json reads {"code":401} as the string
        // "401", which parses to 401 and goes to login; {"code":500} is reported as a data error.
        try {
            val text = JSONObject(t)
            val code = text.getString("code")
            val i = Integer.parseInt(code)
            if (i == 401){
                goLoginActivity()// token失效，跳转登录页面
            }else{
                reportException(t, e)// 处理其他异常
            }
        } catch (e1: Exception) {
            reportException(t, e1)// 处理 JSON 解析异常
        }
    }

    /**
     * 报告异常并处理
     * @param t 异常相关的响应内容
     * @param e 异常
     */
    private fun reportException(t: Any, e: Exception) {
        // Hides the progress, shows the data-error toast and prints the stack trace.
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(t)//数据异常
        e.printStackTrace()
    }

    /**
     * 前往登录页面
     */
    private fun goLoginActivity() {
        // finish removes this screen, so going back from the login page does not return here.
        startActivity(Intent(context as Context, LoginActivity::class.java))
        context.finish()//结束当前页面
    }

    /**
     * 处理网络请求失败
     * @param e 异常
     */
    private fun failure(e: IOException) {
        // Handles a failed connection: hides the progress, toasts that the server could not be
        // reached and logs the exception.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context as Context,"链接服务器失败",Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")//网络请求失败
    }

    /**
     * 处理网络请求错误
     * @param code 错误码
     */
    private fun error(code: Int) {
        // Handles onError: hides the progress, toasts a generic failure and logs the code after
        // the network_request_exception text.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context as Context,"网络请求失败",Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception)+code)//网络请求异常
    }

    /**
     * 处理数据异常
     * @param t 异常相关的响应内容
     */
    private fun exception(t: Any) {
        // Hides the progress, toasts "数据异常" and logs the data_exception text; the response content
        // t is not used.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context as Context,"数据异常",Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * 网络请求成功
     */
    private fun succeed() {
        // The only step on success; each success path calls it after its parsing and view work.
        LogUtil.dismissProgress(context as AppCompatActivity)
    }

    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        ishand = false
        super.onPause()
    }

    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()
    }

    override fun onDestroy() {
        // After this call no further push events reach eventBus.
        EventBus.getDefault().unregister(context)
        LogUtil.e("--------------onDestroy----")
        super.onDestroy()
    }

    override fun getContentViewID(): Int {
        // Layout resource for this screen, provided to BaseActivity.
        return R.layout.activity_viewing_screen
    }
}
