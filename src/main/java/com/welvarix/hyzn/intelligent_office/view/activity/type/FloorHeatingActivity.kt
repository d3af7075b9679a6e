/*
 * Shows the regions for one device type, loads the devices of the selected region, and displays
 * and controls the selected floor-heating device. initView reads the login token and piid, then
 * calls httpRequest. Its reply goes to hqhttp, which builds the region list and asks httpRequest2
 * for the first region's devices. hqhttp2 stores them in rows, selects index 0 through initLamp
 * and setCo2, and posts the device ids over EventBus with sedMsg. setLamp sets isOnline, which
 * setCo2 and the switch tap read, so setLamp must run before either. EventBus pushes patch rows in
 * place, and temperature taps are debounced through comCount and handler before httpRequest4 saves
 * them.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.cengtry_ipad.view.event.MsgBean
import com.welvarix.hyzn.cengtry_ipad.view.event.PrintMsgEvent
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.EquipmentAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.MonitoringAreaAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean.Row
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException

import kotlinx.android.synthetic.main.activity_floor_heating.*

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 地暖
 */
class FloorHeatingActivity : BaseActivity() {
    /**
     * Preferences named "login_info", opened in initView; token and piid are read from them once
     * and default to empty strings when absent.
     */
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var token: String? = null
    private var piid: String? = null
    /**
     * A single layout manager instance, reassigned to recyclerView5 on every device load.
     */
    private var manager:AutoFixLayoutManager = AutoFixLayoutManager()
    /**
     * Devices of the region on screen; null until the first successful hqhttp2 and replaced on
     * each region change. setCo2 and the EventBus handler index it with current.
     */
    private var rows: List<Row>? = null
    private var adapter: EquipmentAdapter? = null
    /**
     * Index of the selected device in rows; reset to 0 on each load and set from the tapped
     * position.
     */
    private var current = 0
    private var typeId:String? = null
    private var isTline:Boolean = false
    /**
     * True between onResume and onPause.
     */
    private var ishand: Boolean = false
    /**
     * Written only by setLamp: true when state is 1 and frontEndColor is 1 or 2. It gates the
     * temperature panel and the switch tap.
     */
    private var isOnline:Boolean = false
    private var context: FloorHeatingActivity = this
    /**
     * Number of temperature taps whose one-second delay has not yet ended. Each tap adds 1 and
     * each delayed callback removes 1; only the callback that brings it to 0 submits.
     */
    private var comCount:Int = 0
    private var isLinkage: Boolean = false
    /**
     *   温度调节停止后延时提交设置的handler
     */
    private val handler: Handler = object : Handler() {
        // Runs on the looper of the thread that built the activity, so the request and its
        // progress dialog run on the main thread.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // what 1 is the only message handled, and stats is its only sender.
            when (msg.what) {
                1 -> {
                    // Submits the temperature, with status 1, for the device of the last tap,
                    // whichever device is selected when the debounce ends.
                    httpRequest4(msg.obj as Row,1)
                }
            }
        }
    }
    override fun initView() {
        // Registered before the first request so pushes are not missed; onDestroy unregisters.
        EventBus.getDefault().register(this)
        sharedPreferencesLogin = context.getSharedPreferences("login_info", MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        // Both the "id" and "type" extras are required: typeId!! in the requests and type!! here
        // throw if they are missing.
        typeId = intent.getStringExtra("id")
        var type: String? = intent.getStringExtra("type")
        toolbar_title.text = type!!
        // This view stays visible until a region load returns at least one device.
        relativeLayout3.visibility = View.VISIBLE
        back.setOnClickListener { finish() }
        // The dialog is dismissed by succeed, error, failure or exception, whichever ends the
        // request.
        LogUtil.showProgress(context)
        httpRequest()
    }
    override fun getContentViewID(): Int {
        return R.layout.activity_floor_heating
    }

    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent){
        when(msg.type){
            // Type 11 carries a device status update; null fields in the message keep the row's
            // current value.
            11->{
                var bean:MsgBean = msg.bean!!
                // Every row with a matching id is updated; rows are loaded only after hqhttp2 has
                // succeeded, and a message arriving before that is ignored.
                if (rows == null) return
                for (i in rows!!.indices){
                    if (rows!![i].id == bean.id){
                        rows!![i].frontEndColor= bean.frontEndColor?:rows!![i].frontEndColor
                        rows!![i].jobInfo= bean.jobInfo?:rows!![i].jobInfo
                        // Only the selected device's panel is redrawn; the other rows change only
                        // in the list.
                        if (current ==i){
                            setLamp(rows!!,i)
                        }
                    }
                }
                adapter?.updateDta(rows!!)
            }
            // Type 15 means the long connection reconnected, so the current ids are sent again.
            // Before any load, rows!! throws, and the catch only logs it.
            15->{
                try {
                    LogUtil.e("长连接重新连接发送数据")
                    sedMsg(rows!!)
                }catch (e:Exception){
                    LogUtil.e("长连接重新连接发送数据异常")
                }
            }
        }
    }

    /**
     * 获取监控区域
     */
    private fun httpRequest() {
        val path: String = StringBuffer().append(HttpUrl.Http(context))
            .append("equipmentInfo/queryEquipmentTypeRegional").toString()
        LogUtil.e(path)
        val paramList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid!!))
        paramList.add(RequestParameter("typeId", typeId!!))
        // Every request here uses tag "1" and sends the token as a header.
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList).formPost().url(path).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        // Any exception from hqhttp, including malformed JSON or missing rows,
                        // goes to p401, which tells a 401 reply apart from bad data.
                        hqhttp(t)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call?, e: IOException) {
                    failure(e)
                }
            })
    }
    /*
    监控区域
     */
    private fun hqhttp(t: String?) {
        val bean: MonitoringAreaBean = Gson().fromJson(t, MonitoringAreaBean::class.java)
        // A null rows field throws here and ends in the onSuccess catch.
        val rows = bean.rows!!
        // With no regions nothing is drawn and no device request is made; succeed still dismisses
        // the dialog.
        if (rows.isNotEmpty()){
            for (i in rows.indices){
                rows[i].click = false
            }
            val first = rows.first()
            first.click = true
            isTline = true
            // One row spanning horizontally, so the regions scroll sideways.
            recyclerView4.layoutManager = GridLayoutManager(context,1,RecyclerView.HORIZONTAL,false)
            val adapter = MonitoringAreaAdapter(rows,context)
            recyclerView4.adapter = adapter
            val t1 = rows.first().id!!
            // The first region is loaded without a tap; its name becomes the panel title in
            // setCo2.
            httpRequest2(t1, rows[0].name)
            adapter.setOnItemClickLitener(object :MonitoringAreaAdapter.onRecyclerViewItemClick{
                override fun onItemClick(v: View?, position: Int) {
                    val beans = adapter.data
                    for (i in beans.indices){
                        beans[i].click = false
                    }
                    beans[position].click = true
                    adapter.updateDta(beans)
                    isTline = false
                    // Only a tap shows the dialog here; the first load reuses the one opened in
                    // initView.
                    LogUtil.showProgress(context as AppCompatActivity?)
                    httpRequest2(beans[position].id!!, rows[position].name)
                }
            })
        }
    }
    /**
     * 获取地暖设备信息
     */
    private fun httpRequest2(regionalId: String, name: String?) {
        val path: String = StringBuffer().append(HttpUrl.Http(context))
            .append("equipmentInfo/queryEquipmentBy").toString()
        LogUtil.e(path)
        val paramList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid!!))
        paramList.add(RequestParameter("regionalId", regionalId))
        paramList.add(RequestParameter("typeId", typeId!!))
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList).formPost().url(path).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())
                    try {
                        // The name is passed through so setCo2 can label the panel with the region
                        // it belongs to.
                        hqhttp2(t, name)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call?, e: IOException) {
                    failure(e)
                }
            })
    }
    /*
    设备数据
     */
    private fun hqhttp2(t: String?, name: String?) {
        val bean: EquipmentByRegionalBean = Gson().fromJson(t, EquipmentByRegionalBean::class.java)
        // Replacing rows discards the previous region's selection and any pending local edits.
        rows = bean.rows!!
        if (rows!!.isNotEmpty()) {
            current = 0
            // initLamp runs before setCo2 because it calls setLamp, which sets the isOnline flag
            // that setCo2 checks.
            initLamp(rows!!, 0)
            setCo2(name)
            // Tells the long connection which device ids to push updates for.
            sedMsg(rows!!)
            manager.setAutoMeasureEnabled(true)
            recyclerView5.layoutManager =manager
            adapter = EquipmentAdapter(rows!!,context)
            recyclerView5.adapter = adapter
            relativeLayout3.visibility = View.GONE
            adapter!!.setOnItemClickLitener(object :EquipmentAdapter.onRecyclerViewItemClick{
                override fun onItemClick(position: Int) {
                    // current must be set first, because setCo2 reads rows[current] rather than
                    // the list passed to initLamp.
                    current = position
                    val beans = adapter!!.data
                    initLamp(beans,position)
                    setCo2(name)
                    adapter!!.updateDta(beans)
                }
            })
        } else {
            // With no devices, the switch tap is detached and the heating panel hidden, but rows
            // stays as the empty list, so later pushes match nothing.
            adapter = null
            recyclerView5.adapter = null
            img.setOnClickListener(null)
            ll_heating.visibility = View.GONE
        }
    }
    /*
    地暖温度显示及调节
     */
    private fun setCo2(name: String?) {
        // Any exception in the block, such as null envirWorkVal or non-numeric text, hides the
        // panel.
        try {
            if (isOnline){
                val envirWorkVal = rows!![current].envirWorkVal
                ll_temperature.visibility= View.GONE
                // The panel shows only if some entry has key "TMP"; if several do, the last one's
                // jobInfo is shown.
                for (i in envirWorkVal!!.indices) {
                    if ("TMP" == envirWorkVal[i].mqKey) {
                        ll_temperature.visibility= View.VISIBLE
                        nitrogen_dioxide.text = envirWorkVal[i].jobInfo
                    }
                }
                // A missing set point defaults to 20 and is written back, so a later save sends
                // 20.
                if (rows!![current].closeTem == null){
                    big_heating!!.text = Editable.Factory.getInstance().newEditable("20")
                    number!!.text = "20"
                    rows!![current].closeTem = 20
                }else{
                    number.text = rows!![current].closeTem.toString()
                    big_heating!!.text = Editable.Factory.getInstance().newEditable(rows!![current].closeTem.toString())
                }
                ll_heating.visibility = View.VISIBLE
                // The listeners are set again on every call, replacing the previous ones, and act
                // on whatever current is at tap time.
                down.setOnClickListener { v ->
                    comCount +=1
                    // The new value comes from the displayed text with no bounds, so "20" becomes
                    // 19; repeated taps can go below zero.
                    number!!.text = (number.text.toString().toInt()-1).toString()
                    // The row is updated at once, while the server is told only after the
                    // debounce.
                    rows!![current].closeTem = number.text.toString().toInt()
                    stats()
                }
                up.setOnClickListener { v ->
                    comCount +=1
                    number!!.text = (number.text.toString().toInt()+1).toString()
                    rows!![current].closeTem = number.text.toString().toInt()
                    stats()
                }
                area_name.text = name
                isTline = true
            }else{
                ll_heating.visibility =View.GONE
            }
        }catch (e:Exception){
            ll_heating.visibility =View.GONE
        }
    }

    /**
     * The row is captured when the tap happens. Each tap gets its own thread, which sleeps and
     * then posts back, so comCount is only changed on the main thread.
     */
    private fun stats() {
        val row = rows!![current]
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    // Example: taps at 0 ms and 600 ms raise comCount to 2. The callback at 1000
                    // ms lowers it to 1, and the one at 1600 ms lowers it to 0 and submits, one
                    // second after the last tap.
                    sleep(1000)
                    handler.post {
                        comCount -=1
                        if (comCount ==0){
                            val msg = Message.obtain()
                            msg.what = 1
                            msg.obj = row
                            // Sent through the handler so that httpRequest4 and its progress dialog
                            // run on the main thread.
                            handler.sendMessage(msg)
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }
    // 获取id号 传递长连接发送数据
    private fun sedMsg(rows: List<Row>) {
        if (rows.isNotEmpty()) {
            // Builds {"clientId": URL_ID, "data": [{"type": "six", "ids": [...]}]} from the ids of
            // every row, in list order.
            val jsonArray = JSONArray()
            val mJsonArray = JSONArray()
            val jsonObject = JSONObject() //创建json对象

            for (i in rows.indices) {
                jsonArray.put(rows[i].id)
            }
            val mJsonObject = JSONObject()
            mJsonObject.put("type", "six")
            mJsonObject.put("ids", jsonArray)
            mJsonArray.put(mJsonObject)
            // Index 0 was just filled, so this check passes whenever the list is non-empty.
            if (!mJsonArray.isNull(0)) {
                jsonObject.put("clientId", HttpUrl.URL_ID)
                jsonObject.put("data", mJsonArray)
                val msgValue: String = jsonObject.toString()
                // Posted as event type 13, with no bean.
                EventBus.getDefault().post(PrintMsgEvent(13, msgValue, null))
            }
        }
    }
    /*
    选中设备并设置开关点击
     */
    private fun initLamp(beans: List<Row>, position: Int) {
        // All click flags are cleared first, so exactly one row is marked as selected.
        indice(beans)
        beans[position].click = true
        setLamp(beans,position)
        // The listener captures this beans list and position and is replaced on each call.
        // isOnline is read at tap time, so an offline device only shows a toast.
        img.setOnClickListener{
            if (isOnline){
                val status: Int = beans!![position].frontEndColor!!
                val id = beans[position].id!!
                // Only typeRecognition "114" is switched; other types only redraw the list.
                if ("114" == beans[position].typeRecognition.toString()) {
                    try {
                        val `object` = JSONObject()
                        // A status of 2 (off) switches the device on; any other status switches it
                        // off. The local state is changed before the server replies, and the
                        // control value (1 or 0) and the record status are sent as two separate
                        // requests.
                        if (status == 2) {
                            open()
                            ll33.visibility = View.VISIBLE
                            beans[position].frontEndColor =1
                            httpRequest3(`object`
                                    .put("value", 1).toString(), id)
                            httpRequest4(beans[position],1)
                        } else{
                            guan()
                            ll33.visibility = View.GONE
                            beans[position].frontEndColor =2
                            httpRequest3(`object`
                                    .put("value", 0).toString(), id)
                            httpRequest4(beans[position],0)
                        }
                        adapter!!.updateDta(beans)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                adapter!!.updateDta(beans)
            }else{
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 对屏幕添加阴影，传入透明度
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = context.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.window
                .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window
                .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }
    /*
    设备状态显示
    * state为1时按frontEndColor显示开关，其余情况不在线
     */
    private fun setLamp(beans: List<Row>, position: Int) {
        // Hidden first so that only the "on" branch shows the extra controls.
        ll33.visibility = View.GONE
        val i = beans[position].state
        if (i != null && i == 1) {
            isOnline =true
            val status = beans[position].frontEndColor
            if(status == 1){
                open()
                ll33.visibility = View.VISIBLE
            }else if (status ==2) {
                guan()
            }else {
                // A color other than 1 or 2 counts as not online, even though state is 1.
                isOnline =false
                img.setImageResource(R.mipmap.img_type_error)
                type.text= "异常"
            }
        } else if (i != null && i == 2) { // 离线
            isOnline =false
            img.setImageResource(R.mipmap.img_type_error)
            type.setTextColor(resources.getColor(R.color.text_hint_color))
            type.text= "离线"
        } else {
                isOnline =false
                img.setImageResource(R.mipmap.img_type_error)
                type.text= "异常"
                type.setTextColor(resources.getColor(R.color.red))
        }
    }
    /**
     * 地暖关闭
     */
    private fun guan() {
        // The large picture is loaded with Glide, while the small switch icon and label are set
        // directly.
        Glide.with(context).load(R.mipmap.img_floor_heating_no).into(img_lamp)
        img.setImageResource(R.mipmap.img_type_no)
        type.setTextColor(resources.getColor(R.color.text_color))
        type.text= "关"
    }
    /**
     * 地暖打开
     */
    private fun open() {
        Glide.with(context).load(R.mipmap.img_floor_heating_yse).into(img_lamp)
        img.setImageResource(R.mipmap.img_type_yes)
        type.setTextColor(resources.getColor(R.color.text_color))
        type.text= "开"
    }

    /**
     * Clears the selection flag on every row; initLamp then marks the chosen one.
     */
    private fun indice(beans: List<Row>) {
        for (i in beans.indices){
            beans[i].click =false
        }
    }
    /**
     * 设备开关接口
     */
    private fun httpRequest3(toString: String, id: String) {
        // param is the JSON text built in initLamp, such as {"value":1}; eiid identifies the
        // device.
        val path: String = StringBuffer().append(HttpUrl.Http(context))
            .append("equipmentContral/contral").toString()
        LogUtil.e(path)
        val paramList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid!!))
        paramList.add(RequestParameter("eiid", id))
        paramList.add(RequestParameter("param", toString))
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList)
            .formPost().url(path).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        val `object` = JSONObject(t.toString())
                        // The code is read but not compared: a missing code or msg throws and goes
                        // to p401, and otherwise msg is shown whatever the code is.
                        `object`.getInt("code")
                        val msg = `object`.getString("msg")
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        succeed()
                    } catch (e: java.lang.Exception) {
                        p401(t, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call?, e: IOException) {
                    failure(e)
                }
            })
    }
    /**
     * 开关记录
     */
    private fun httpRequest4(row: Row, status: Int) {
        // Records the switch state and set point of the row's region and type; status is 1 or 0
        // from the toggle and 1 from the debounce.
        val path: String = StringBuffer().append(HttpUrl.Http(context))
            .append("regionalSwitchCondition/equipSaveRSC").toString()
        LogUtil.e(path)
        val paramList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid!!))
        paramList.add(RequestParameter("typeId", row.typeId))
        paramList.add(RequestParameter("regionId", row.regionId))
        paramList.add(RequestParameter("typeRecognition", row.typeRecognition))
        paramList.add(RequestParameter("closeTem", row.closeTem.toString()))
        paramList.add(RequestParameter("status", status.toString()))
        // The dialog is opened here, so both the toggle and the debounced save show it until a
        // callback dismisses it.
        LogUtil.showProgress(this as AppCompatActivity?)
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList)
            .formPost().url(path).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        val `object` = JSONObject(t.toString())
                        `object`.getInt("code")
                        val msg = `object`.getString("msg")
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        succeed()
                    } catch (e: java.lang.Exception) {
                        p401(t, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call?, e: IOException) {
                    failure(e)
                }
            })
    }

    /**
     * Reads the reply's "code". 401 sends the user to login; any other code, or a reply that is
     * not JSON, is reported as a data error.
     */
    private fun p401(t: String?, e: java.lang.Exception) {
        try {
            val `object` = JSONObject(t)
            val error = `object`.getString("code")
            val i = error.toInt()
            if (i == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (ex: java.lang.Exception) {
            Exception(t, ex)
        }
    }

    /**
     * Calls to Exception(t, e) inside this class resolve to this member function, not to the
     * exception constructor, so nothing is thrown.
     */
    private fun Exception(t: String?, e: java.lang.Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        exception(t)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        // Finishing the screen keeps Back from returning to it without a valid token.
        context.finish()
    }

    /**
     * Transport failure, shown with the "cannot reach server" toast.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Error-status reply; the code appears only in the log, not in the toast.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Parse failure; t is accepted but only a fixed message is logged.
     */
    private fun exception(t: String?) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Only closes the progress dialog; the callers handle the result.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity?)
    }

    /**
     * 生命周期方法集合
     */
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
        // Matches the registration in initView, so no events arrive after destruction.
        EventBus.getDefault().unregister(this)
        LogUtil.e("--------------onDestroy----")
        super.onDestroy()
    }
}
