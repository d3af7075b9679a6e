/*
 * Shows the devices of one device type, grouped by region, and lets the user switch the selected
 * device on or off and change its mode, wind speed, temperature, swing and ventilation. Control
 * flows in a fixed chain: initView calls httpRequest, whose reply builds the region list in
 * hqhttp. Selecting a region calls httpRequest2 and hqhttp2, which replace rows and render the
 * first device. Selecting a device calls httpRequest3 and hqhttp3, which load its state and rebind
 * the controls through InitValue. Commands go out through httpRequest4, and live changes arrive as
 * EventBus events of type 11. The shared fields rows, current, isOnline and the ac* values link
 * these steps, and isTine controls whether mode and speed changes send a command.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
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
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentStateBean
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

class KonTiaoActivity : BaseActivity() {
    /**
     * Auto-measure is switched on in hqhttp2 before this manager is attached to the device list.
     */
    private var manager: AutoFixLayoutManager = AutoFixLayoutManager()
    /**
     * Devices of the selected region, replaced wholesale by hqhttp2. The push handler, InitValue
     * and stats all index it with current.
     */
    private var rows: List<EquipmentByRegionalBean.Row>? = null
    /**
     * State rows of the selected device from the last accepted httpRequest3 reply, each row a
     * key/value pair read through mqKey and jobInfo.
     */
    private var rows1: List<EquipmentStateBean.Row>? = null
    /**
     * Type id from the launching intent, sent as typeId by both list queries.
     */
    private var id_2: String? = null
    private var type1: String? = null
    private var token: String? = null
    private var piid: String? = null
    /**
     * True only while the selected device has state 1 and frontEndColor 1 or 2. Every control
     * listener checks it before acting.
     */
    private var isOnline = false
    private var isinit = false
    /**
     * Here true means on. The server encodes on as "0" and off as "1".
     */
    private var acPower = false
    private var acVentilate = false
    private var acSwingWind = false
    /**
     * Mode code 0 to 4, in the same order as the five buttons in radio3.
     */
    private var acMode = 0
    /**
     * Wind speed code 1 to 3. Any other value leaves radio4 unchanged in setAcWindSpeed.
     */
    private var acWindSpeed = 0
    /**
     * Displayed target temperature. The up and down buttons keep it within 16 to 30, and 0 is
     * treated as unset by setInitValue.
     */
    private var acTemp = 0;
    private var adapter: EquipmentAdapter? = null
    /**
     * Index into rows of the selected device. It resets to 0 whenever hqhttp2 loads a non-empty
     * list.
     */
    private var current = 0
    private var context: KonTiaoActivity = this
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * True between onResume and onPause.
     */
    private var ishand = false
    /**
     * Number of temperature clicks whose one-second delay in stats has not yet ended. A command is
     * sent only when it drops back to 0.
     */
    private var com_2 = 0
    /**
     * While false, the mode and speed listeners update acMode and acWindSpeed but send nothing.
     * Only InitValue sets it true; region or device selection, a new device list and each push
     * reset it.
     */
    private var isTine = false
    private var isLinkage: Boolean = false

    /**
     * Runs on the main thread. Message 1 carries the device id and the temperature of the last
     * temperature click.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("acTemp", msg.arg1)
                       // Uses the device and temperature of the last click.
                       httpRequest4(jsonObject.toString(), msg.obj as String)
                    } catch (e: org.json.JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_kon_tiao
    }

    /**
     * Reads the login token and piid saved under login_info, plus the id and type extras, then
     * starts the region query behind a progress dialog. The later requests use these values with
     * !!, so the keys must exist.
     */
    override fun initView() {
        // Registration here is paired with the unregister in onDestroy, so pushes reach eventBus
        // only while the activity exists.
        EventBus.getDefault().register(this)
        //SharedPreferences
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        // A missing key yields an empty string rather than null, so the token!! calls below do not
        // fail on an absent login.
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        //获取intent传过来的值
        id_2 = intent.getStringExtra("id")
        type1 = intent.getStringExtra("type")
//        设置toobar的标题
        findViewById<AppCompatTextView>(R.id.toolbar_title).setText(type1)
        // This view stays visible until hqhttp2 receives a non-empty device list and hides it.
        findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        //点击事件
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        //loading
        LogUtil.showProgress(context)
        //请求网络
        httpRequest()
    }
    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        // Type 11 carries one key/value change for one device. It is applied only when the change
        // is for the device at current; changes for other devices still refresh the adapter below.
        if (msg.type == 11) {//eventbus处理后的数据
            if (rows == null) return
            // isTine is false while the views are updated and restored at the end of this branch,
            // so the mode and speed buttons checked here send no command.
            val tine = isTine
            // Without this, setAcWindSpeed and setAcmode below would check radio buttons whose
            // listeners then send the pushed value straight back as a new command.
            isTine = false
            //获取数据
            val bean = msg.bean!!
            //更新view显示
            for (i in rows!!.indices) {
                if (rows!![i].id == bean.id && current == i) {
                    if ("acTemp" == bean.mqKey) {
                        // For example, jobInfo "24" sets acTemp to 24 and shows 24. A non-numeric
                        // value throws here.
                        acTemp = bean.jobInfo!!.toInt()
                        findViewById<TextView>(R.id.number).text = acTemp.toString()
                    } else if ("acWindSpeed" == bean.mqKey) {
                        acWindSpeed = bean.jobInfo!!.toInt()
                        setAcWindSpeed()
                    } else if ("acMode" == bean.mqKey) {
                        acMode = bean.jobInfo!!.toInt()
                        setAcmode()
                    } else if ("acPower" == bean.mqKey) {
                        // For example, a push of acPower "0" turns the device on: open, the ll3
                        // panel shown, and frontEndColor 1 stored so initKonTiao2 below renders it
                        // as on.
                        if ("0" == bean.jobInfo) {
                            acPower = true
                        } else if ("1" == bean.jobInfo) {
                            acPower = false
                        }
                        if (acPower) {
                            open()
                            setll3()
                            // frontEndColor is what initKonTiao2 reads, so updating the row keeps
                            // the redraw below and the adapter in line with the pushed power
                            // state.
                            rows!![current].frontEndColor = 1
                        } else {
                            guan()
                            setll3()
                            rows!![current].frontEndColor = 2
                        }
                        LogUtil.e("----------------------------" + acPower)
                    } else if ("acSwingWind" == bean.mqKey) {
                        // Swing and ventilation use the opposite encoding from power: "1" is on
                        // and "0" is off. Any other value keeps the old state.
                        if ("0" == bean.jobInfo) {
                            acSwingWind = false
                        } else if ("1" == bean.jobInfo) {
                            acSwingWind = true
                        }
                        setswing()
                    } else if ("acVentilate" == bean.mqKey) {
                        if ("0" == bean.jobInfo) {
                            acVentilate = false
                        } else if ("1" == bean.jobInfo) {
                            acVentilate = true
                        }
                        setaeration()
                    }
                    // Only a push for the selected device gets here; its status views are
                    // redrawn from its row.
                    if (current == i) {
                        initKonTiao2(rows!!, i)
                    }
                }
            }

            // Refreshes the device list even when no row matched, so click flags reset by
            // initKonTiao2 are shown.
            adapter?.updateDta(rows!!)
            // Restores the gate saved before the loop, so a push arriving after InitValue leaves
            // the controls able to send again.
            isTine = tine
        } else if (msg.type == 15) {
            try {
                LogUtil.e("长连接重新连接发送数据")
                sedMsg(rows!!)
            } catch (exception: Exception) {
                LogUtil.e("长连接重新连接发送数据异常")
            }
        }
    }

    /**
     * Posts piid and typeId to the region query. Every request here sends the token header and
     * uses tag "1".
     */
    private fun httpRequest() {
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentTypeRegional")
                .toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid!!))
        parameterList.add(RequestParameter("typeId", id_2!!))
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(parameterList).formPost().url(url).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        // Any exception while parsing or building the list goes to p401, which
                        // sends the user to login on a code of 401 and shows a data error
                        // otherwise.
                        hqhttp(t)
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
     * Parses the region list, marks the first region selected, shows the regions in a single
     * horizontal row and queries the devices of the first region. A null rows field throws, and
     * the caller passes that to p401. An empty list shows nothing and queries nothing.
     */
    private fun hqhttp(t: String) {
        val o = Gson().fromJson(t, MonitoringAreaBean::class.java)
        val rows: List<MonitoringAreaBean.Row>? = o.rows
        if (rows!!.isNotEmpty()) {
            for (i in rows.indices) {
                rows[i]!!.click = false
            }
            // Only one region carries click = true at a time. The click handler below clears all
            // flags before setting one.
            rows[0]!!.click = true
            isTine = false
            //加载
            findViewById<RecyclerView>(R.id.recyclerView4).layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
            val adapter = MonitoringAreaAdapter(rows, context)
            findViewById<RecyclerView>(R.id.recyclerView4).adapter = adapter
            //查询
            httpRequest2(rows[0]!!.id!!, rows[0]!!.name)
            adapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(view: View?, position: Int) {
                    // Closes the gate at once, so any mode or speed change made before the new
                    // device's state loads sends nothing.
                    isTine =false
                    val data = adapter.data
                    for (i in data.indices) {
                        data[i]!!.click = false
                    }
                    data[position]!!.click = true
                    adapter.updateDta(data)
                    LogUtil.showProgress(context)
                    // Shows progress again because this query replaces the whole device list.
                    // succeed, error, failure or the exception path dismisses it.
                    httpRequest2(data[position]!!.id!!, rows[position]!!.name)
                }
            })
        }
    }

    /**
     * Posts piid, regionalId and typeId to get the devices of one region. name is passed through
     * to hqhttp2 for setCo2.
     */
    private fun httpRequest2(id: String, name: String?) {
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentBy").toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid!!))
        parameterList.add(RequestParameter("regionalId", id))
        parameterList.add(RequestParameter("typeId", id_2!!))
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(parameterList).formPost().url(url).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp2(t, name)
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

    private fun hqhttp2(t: String, name: String?) {
        val o = Gson().fromJson(t, EquipmentByRegionalBean::class.java)
        // Replaces the device list wholesale; current resets to 0 so that later rows[current]
        // lookups stay within the new list. An empty list leaves no device to control.
        rows = o.rows
        if (rows!!.isNotEmpty()) {
            isinit = false
            current = 0
            // Device 0 is rendered before its state query returns, so the status icon and isOnline
            // come from the list row. setCo2 then reads the same isOnline.
            initKonTiao2(rows!!, 0)
            setCo2(name)
            // Asks for the full state of device 0. Its reply drives hqhttp3 and so InitValue,
            // which binds the controls.
            httpRequest3(rows!![0]!!.id!!)
            // Subscribes to live changes for every device in the new list, not only the selected
            // one.
            sedMsg(rows!!)

            //加载
            manager.isAutoMeasureEnabled = true
            findViewById<RecyclerView>(R.id.recyclerView5).layoutManager = manager
            adapter = EquipmentAdapter(rows!!, context)
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = adapter
            // Hides the view made visible in initView once at least one device exists.
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
            isTine = false
            //点击事件
            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick {
                // Changes the selected device: current moves first, so initKonTiao2, setCo2 and
                // the state query all use the new index.
                override fun onItemClick(position: Int) {
                    current = position
                    val data = adapter!!.data
                    isinit = false
                    initKonTiao2(data, position)
                    setCo2(name)
                    // The reply is applied only if current still points to this device, so quick
                    // taps do not let an older reply overwrite a newer selection.
                    httpRequest3(rows!![position]!!.id!!)
                    adapter!!.updateDta(data)
                    // Set after the state query is enqueued. The state reply and the InitValue
                    // call it leads to arrive later.
                    isTine =false
                }
            })


        } else {
            // With no devices, the controls have no target; isOnline false makes every listener
            // show the offline toast instead of sending.
            isOnline = false
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = null
        }
    }

    /**
     * Builds the subscription message {"clientId": URL_ID, "data": [{"type": "six", "ids":
     * [...]}]} and posts it as a PrintMsgEvent of type 13. An empty list posts nothing.
     */
    private fun sedMsg(rows1: List<EquipmentByRegionalBean.Row>) {
        if (rows1.isNotEmpty()) {
            val jaMain = JSONArray()//订阅及查询集合(所有订阅放入此中)
            val msgJson = JSONObject()//整合消息体JSON
            val ids = JSONArray() //装id 集合
            var jsonObject: JSONObject
            for (i in rows1.indices) {
                // For example, devices with ids a and b give ids ["a","b"] in list order.
                ids.put(rows1[i].id)
            }
            jsonObject = JSONObject()
            jsonObject.put("type", "six")
            jsonObject.put("ids", ids)
            jaMain.put(jsonObject)

            // Index 0 always holds the object added just above, so this check passes whenever the
            // list is non-empty.
            if (!jaMain.isNull(0)) {
                msgJson.put("clientId", HttpUrl.URL_ID)
                msgJson.put("data", jaMain)
                EventBus.getDefault()
                    .post(PrintMsgEvent(13, msgJson.toString(), null))
            }
        }
    }

    /**
     * Shows the temperature reading of the selected device, labelled with the region name.
     * ll_heating is visible only when the device is online and its envirWorkVal holds an entry
     * with mqKey TMP. Any exception, such as a null envirWorkVal, hides it.
     */
    private fun setCo2(name: String?) {
        try {
            if (isOnline) {
                findViewById<LinearLayout>(R.id.ll_heating).visibility = View.GONE
                // Reads rows[current], so current must already point to the device whose status
                // initKonTiao2 just rendered.
                val envirWorkVal = rows!![current]!!.envirWorkVal
                for (i in envirWorkVal!!.indices) {
                    // With several TMP entries, the last one wins because each match overwrites
                    // the text.
                    if ("TMP" == envirWorkVal[i]!!.mqKey) {
                        findViewById<LinearLayout>(R.id.ll_heating).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.nitrogen_dioxide).text = envirWorkVal[i]!!.jobInfo
                        findViewById<TextView>(R.id.area_name).text = name
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_heating).visibility = View.GONE
            }
        } catch (e: Exception) {
            findViewById<LinearLayout>(R.id.ll_heating).visibility = View.GONE
        }
    }

    /**
     * Marks position as the only selected row and sets isOnline and acPower from its state and
     * frontEndColor. State 1 with frontEndColor 1 shows on, with 2 shows off, and with anything
     * else shows an error. State 2 shows offline in the hint colour, and any other state shows an
     * error in red. The row list is edited in place.
     */
    private fun initKonTiao2(row: List<EquipmentByRegionalBean.Row>, position: Int) {
        indice(row)
        row[position]!!.click = true
        if (null != row[position]!!.state && row[position]!!.state == 1) {
            isOnline = true
            // State 1 alone does not make the device online; frontEndColor must also be 1 or 2.
            if (null != row[position]!!.frontEndColor) {
                if (row[position]!!.frontEndColor == 1) {
                    open()
                    acPower = true
                } else if (row[position]!!.frontEndColor == 2) {
                    guan()
                    acPower = false
                } else {
                    // Online state but an unknown frontEndColor counts as offline, so the controls
                    // show the offline toast instead of sending.
                    isOnline = false
                    findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
                    findViewById<TextView>(R.id.type).text = "异常"
                    acPower = false
                    setll3()
                }
            } else {
                isOnline = false
                findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
                findViewById<TextView>(R.id.type).text = "异常"
                acPower = false
                setll3()
            }
        } else if (null != row[position]!!.state && row[position]!!.state == 2) {
            // The offline branch leaves acPower unchanged. The setll3 call below then shows or
            // hides ll3 from the previous value.
            isOnline = false
            findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
            findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_hint_color))
            findViewById<TextView>(R.id.type).text = "离线"
        } else {
            isOnline = false
            findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
            findViewById<TextView>(R.id.type).text = "异常"
            findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.red))
        }
        LogUtil.e("------------------------------" + acPower)
        // Always runs last, so the ll3 control panel follows the acPower decided above.
        setll3()
    }

    /**
     * Clears the click flag of every row before initKonTiao2 marks a single one.
     */
    private fun indice(rows: List<EquipmentByRegionalBean.Row>) {
        for (i in rows.indices) {
            rows[i]!!.click = false
        }
    }

    /**
     * Shows the off image with Glide and the off button icon. It does not change acPower or ll3;
     * callers do that.
     */
    private fun guan() {
        Glide.with(context)
            .load(R.mipmap.img_kon_tiao_no)
            .into(findViewById<ImageView>(R.id.img_kon_tiao))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_no)
        findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_color))
        findViewById<TextView>(R.id.type).text = "关"
    }

    /**
     * Shows the on image with Glide and the on button icon. Callers set acPower and call setll3
     * themselves.
     */
    private fun open() {
        Glide.with(context)
            .load(R.mipmap.img_kon_tiao_yes)
            .into(findViewById<ImageView>(R.id.img_kon_tiao))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_yes)
        findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_color))
        findViewById<TextView>(R.id.type).text = "开"
    }

    /**
     * Posts equipmentId to get the full key/value state of one device. The reply is applied only
     * while that device is still selected.
     */
    private fun httpRequest3(id: String) {
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentState")
                .toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        parameterList.add(RequestParameter("equipmentId", id))
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(parameterList).formPost().url(url).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        // A reply for a device that is no longer selected is ignored.
                        if (rows?.getOrNull(current)?.id == id) hqhttp3(t)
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
     * Loads the state rows, then setInitValue copies them into the fields and views before
     * InitValue binds the listeners. Checking the radio buttons in setInitValue therefore sends
     * nothing, because isTine is still false from the selection step.
     */
    private fun hqhttp3(t: String) {
        val o = Gson().fromJson(t, EquipmentStateBean::class.java)
        rows1 = o!!.rows
        // acPower still holds what initKonTiao2 derived from frontEndColor; the state rows do not
        // change it here.
        setll3()
        setInitValue()
        InitValue()
    }

    /**
     * id is captured now, so the mode and speed listeners set here target the device current had at
     * this call until the next state query sets them again; the other controls use the device
     * selected when they are tapped.
     */
    private fun InitValue() {
        // Rows must be non-empty and current in range here. The mode and speed listeners below
        // send to this captured id.
        val id = rows!![current]!!.id!!
        // Opens the gate only after setInitValue has checked the radio buttons for the loaded
        // state.
        isTine = true
        //开关机事件
        findViewById<ImageView>(R.id.button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The power listener flips acPower, redraws and stores frontEndColor, then sends
                // the new state. The view updates before the server replies.
                if (isOnline) {
                    val jsonObject: JSONObject = JSONObject()
                    acPower = !acPower
                    if (acPower) {
                        open()
                        setll3()
                        rows!![current].frontEndColor = 1
                        // Sends 0 for on and 1 for off, the same encoding the push handler and
                        // setacPower read.
                        jsonObject.put("acPower",0)
                    } else {
                        guan()
                        setll3()
                        rows!![current].frontEndColor = 2
                        jsonObject.put("acPower",1)
                    }
                    // Keeps the device list in step with the frontEndColor just stored for the
                    // selected row.
                    adapter!!.updateDta(rows!!)
                    LogUtil.e("开关空调")
                    httpRequest4(jsonObject.toString(), rows!![current]!!.id!!)
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        //模式
        isinit = true

        // Fires on user taps and also when setAcmode checks a button. The isTine check below
        // separates the two cases.
        findViewById<RadioGroup>(R.id.radio3).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

                    // When offline, even a change made by code shows the toast.
                    if (isOnline) {
                        val jsonObject: JSONObject = JSONObject()
                        when (checkedId) {
                            R.id.refrigeration2 -> {
                                acMode = 0
                                jsonObject.put("acMode", 0)
                            }
                            R.id.heating2 -> {
                                acMode = 1
                                jsonObject.put("acMode", 1)
                            }
                            R.id.automatic2 -> {
                                acMode = 2
                                jsonObject.put("acMode", 2)
                            }
                            R.id.blowing2 -> {
                                acMode = 3
                                jsonObject.put("acMode", 3)
                            }
                            R.id.dehumidification2 -> {
                                acMode = 4
                                jsonObject.put("acMode", 4)
                            }
                        }
                        // acMode is updated even when the gate is closed, so the field always
                        // matches the checked button.
                        if (isTine){
                            LogUtil.e("空调 模式 切换")
                            httpRequest4(jsonObject.toString(), id)
                        }
                    } else {
                        Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                    }
                }
            })

        // Same pattern as the mode group, for wind speed codes 1 to 3.
        findViewById<RadioGroup>(R.id.radio4).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

                    if (isOnline) {
                        val jsonObject = JSONObject()
                        when (checkedId) {
                            R.id.slack_wind2 -> {
                                acWindSpeed = 1
                                jsonObject.put("acWindSpeed", 1)
                            }
                            R.id.stroke2 -> {
                                acWindSpeed = 2
                                jsonObject.put("acWindSpeed", 2)
                            }
                            R.id.snorter2 -> {
                                acWindSpeed = 3
                                jsonObject.put("acWindSpeed", 3)
                            }
                        }
                        if (isTine){
                            LogUtil.e("空调 风速 切换")
                            httpRequest4(jsonObject.toString(), id)
                        }
                    } else {
                        Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        //加温度
        findViewById<ImageView>(R.id.up).setOnClickListener(object : View.OnClickListener {
            // Values below 16 are first raised to 16 and then stepped up. For example, acTemp 0
            // becomes 16 and then 17. At 30 the toast is shown and nothing changes.
            override fun onClick(v: View?) {
                if (isOnline) {
                    LogUtil.e(acTemp.toString())
                    if (acTemp < 16) {
                        acTemp = 16
                    }
                    // Equivalent to 16 <= acTemp <= 29 after the clamp above, so the result never
                    // exceeds 30.
                    if (acTemp > 15 && acTemp < 30) {
                        acTemp++
                        findViewById<TextView>(R.id.number).text = acTemp.toString()
                        LogUtil.e("空调 加温度")
                        // Each click raises the pending count before starting its delayed check,
                        // so only the last click of a burst sends.
                        com_2++
                        stats()
                    } else {
                        ToastUtils.show(context, "温度只能在16-30度", Toast.LENGTH_SHORT)
                    }
                } else {
                    ToastUtils.show(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT)
                }
            }
        })
        //减温度
        findViewById<ImageView>(R.id.down).setOnClickListener(object : View.OnClickListener {
            // Mirror of the up button: values above 30 are first lowered to 30. At 16 or below the
            // toast is shown and nothing changes. For example, 35 becomes 30 and then 29.
            override fun onClick(v: View?) {
                if (isOnline) {
                    if (acTemp > 30) {
                        acTemp = 30
                    }
                    LogUtil.e(acTemp.toString())
                    // After the clamp this means 17 to 30, so the result never drops below 16.
                    if (acTemp > 16 && acTemp < 31) {
                        acTemp--
                        findViewById<TextView>(R.id.number).text = acTemp.toString()
                        com_2++
                        LogUtil.e("空调 减温度")
                        stats()
                    } else {
                        ToastUtils.show(context, "温度只能在16-30度", Toast.LENGTH_SHORT)
                    }
                } else {
                    ToastUtils.show(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT)
                }
            }
        })
        //摆风
        findViewById<TextView>(R.id.swing).setOnClickListener(object : View.OnClickListener {
            // Flips acSwingWind and sends 1 for on and 0 for off. The id is read from current at
            // tap time, not the id captured above.
            override fun onClick(v: View?) {
                if (isOnline) {
                    acSwingWind = !acSwingWind
                    val jsonObject = JSONObject()
                    if (acSwingWind) {
                        jsonObject.put("acSwingWind", 1)
                    } else {
                        jsonObject.put("acSwingWind", 0)
                    }
                    setswing()
                    LogUtil.e("空调 摆风  开关")
                    httpRequest4(jsonObject.toString(), rows!![current]!!.id!!)
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        //换气
        findViewById<TextView>(R.id.aeration).setOnClickListener(object : View.OnClickListener {
            // Same as the swing control, for acVentilate.
            override fun onClick(v: View?) {
                if (isOnline) {
                    acVentilate = !acVentilate
                    val jsonObject = JSONObject()
                    if (acVentilate) {
                        jsonObject.put("acVentilate", 1)
                    } else {
                        jsonObject.put("acVentilate", 0)
                    }
                    setaeration()
                    LogUtil.e("空调 换气  开关")
                    httpRequest4(jsonObject.toString(), rows!![current]!!.id!!)
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Delays the temperature command for one second. The id and temperature are taken at click
     * time, so the command carries the values from the last click even if the selection changes.
     * For example, clicks at 0 s and 0.5 s raise com_2 to 2. At 1 s it drops to 1 and nothing is
     * sent. At 1.5 s it reaches 0 and the second click's temperature is sent.
     */
    private fun stats() {
        val id = rows!![current].id
        val temp = acTemp
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    sleep(1000)
                    // com_2 is changed only through handler, so every decrement and the zero check
                    // run on the handler's thread, never on these background threads.
                    handler.post {
                        com_2--
                        if (com_2 == 0) {
                            val message = Message.obtain()
                            message.what = 1
                            // The device id travels in obj and the temperature in arg1.
                            // handleMessage turns them into an acTemp command.
                            message.obj = id
                            message.arg1 = temp
                            handler.sendMessage(message)
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Copies temperature, mode, wind speed, swing and ventilation from rows1 into the fields and
     * views. Keys missing from the reply keep their previous values. A non-numeric numeric value
     * throws, and the caller passes that to p401.
     */
    private fun setInitValue() {

        for (i in rows1!!.indices) {
            if ("acTemp" == rows1!![i]!!.mqKey) {
                acTemp = rows1!![i]!!.jobInfo!!.toInt()
            } else if ("acMode" == rows1!![i]!!.mqKey) {
                acMode = rows1!![i]!!.jobInfo!!.toInt()
            } else if ("acWindSpeed" == rows1!![i]!!.mqKey) {
                acWindSpeed = rows1!![i]!!.jobInfo!!.toInt()
            } else if ("acSwingWind" == rows1!![i]!!.mqKey) {
                if ("0" == rows1!![i]!!.jobInfo) {
                    acSwingWind = false
                } else if ("1" == rows1!![i]!!.jobInfo) {
                    acSwingWind = true
                }
            } else if ("acVentilate" == rows1!![i]!!.mqKey) {
                if ("0" == rows1!![i]!!.jobInfo) {
                    acVentilate = false
                } else if ("1" == rows1!![i]!!.jobInfo) {
                    acVentilate = true
                }
            }
        }
        // A temperature of 0, whether reported or never set, shows 16 and stores 16, so the up and
        // down buttons start from the bottom of the range.
        if (acTemp == 0) {
            findViewById<TextView>(R.id.number).text = "16"
            acTemp = 16
        } else {
            findViewById<TextView>(R.id.number).text = acTemp.toString()
        }
        // These calls check radio buttons, which fires their listeners. They must run while isTine
        // is false.
        setAcWindSpeed()
        setAcmode()
        setswing()
        setaeration()
    }

    /**
     * Checks the button for acMode. An unknown code leaves the group unchanged. Listeners bound by
     * InitValue fire on the check.
     */
    private fun setAcmode() {
        when (acMode) {
            0 -> {
                findViewById<RadioButton>(R.id.refrigeration2).isChecked = true
            }
            1 -> {
                findViewById<RadioButton>(R.id.heating2).isChecked = true
            }
            2 -> {
                findViewById<RadioButton>(R.id.automatic2).isChecked = true
            }
            3 -> {
                findViewById<RadioButton>(R.id.blowing2).isChecked = true
            }
            4 -> {
                findViewById<RadioButton>(R.id.dehumidification2).isChecked = true
            }
        }
    }

    /**
     * Checks the button for acWindSpeed 1 to 3; other values change nothing.
     */
    private fun setAcWindSpeed() {
        when (acWindSpeed) {
            1 -> {
                findViewById<RadioButton>(R.id.slack_wind2).isChecked = true
            }
            2 -> {
                findViewById<RadioButton>(R.id.stroke2).isChecked = true
            }
            3 -> {
                findViewById<RadioButton>(R.id.snorter2).isChecked = true
            }
        }
    }

    /**
     * Blue2 background for on and blue3 for off; setswing uses the same pair.
     */
    private fun setaeration() {
        if (acVentilate) {
            findViewById<TextView>(R.id.aeration).setBackgroundResource(R.drawable.button_click_blue2)
        } else {
            findViewById<TextView>(R.id.aeration).setBackgroundResource(R.drawable.button_click_blue3)
        }
    }

    private fun setswing() {
        if (acSwingWind) {
            findViewById<TextView>(R.id.swing).setBackgroundResource(R.drawable.button_click_blue2)
        } else {
            findViewById<TextView>(R.id.swing).setBackgroundResource(R.drawable.button_click_blue3)
        }
    }

    /**
     * Reads acPower from rows1 with the server encoding: "0" is on, "1" is off, and anything else
     * keeps the current value.
     */
    private fun setacPower() {
        for (i in rows1!!.indices) {
            if ("acPower" == rows1!![i]!!.mqKey) {
                if ("0" == rows1!![i]!!.jobInfo) {
                    acPower = true
                } else if ("1" == rows1!![i]!!.jobInfo) {
                    acPower = false
                }
            }
        }
    }

    /**
     * ll3 is shown only while acPower is true, so controls inside it are hidden for a device that
     * is off.
     */
    private fun setll3() {
        if (acPower) {
            findViewById<LinearLayout>(R.id.ll3).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll3).visibility = View.GONE
        }
        LogUtil.e("------------------------------" + acPower)
    }

    /**
     * Sends one control command: piid, the device id as eiid, and param as a JSON object string
     * such as {"acMode":2}. The server message is shown as a toast.
     */
    private fun httpRequest4(param: String, id: String) {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/contral").toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid!!))
        parameterList.add(RequestParameter("eiid", id))
        parameterList.add(RequestParameter("param", param))

        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(parameterList).formPost().url(url).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        val jsonObject = JSONObject(t.toString())
                        // Only checks that an integer code exists; a reply without one throws and
                        // goes to p401. The code's value is not compared.
                        jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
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


    //状态码401
    private fun p401(t: String, e: Exception) {
        // Handles a reply that could not be processed. A JSON code of 401 opens the login screen
        // and closes this activity. Any other code, or a reply that is not JSON with a numeric
        // code, shows the data error toast.
        try {
            val jsonObject = JSONObject(t)
            val code1 = jsonObject.getString("code")
            if (code1.toInt() == 401) {
                goLoginActivity()
            } else {
                // Calls the private Exception method below, not a constructor.
                Exception(t, e)
            }
        } catch (e: Exception) {
            Exception(t, e)
        }
    }

    /**
     * Dismisses progress, shows the data error toast and prints the stack trace of the original
     * failure.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack, so back from
     * login does not return here.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Transport failure: dismisses progress and shows a connection failure toast.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e.toString())
    }

    /**
     * The server answered with an error code: progress is dismissed and the code is logged with
     * the network error string.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Every successful reply ends here, so the progress dialog from initView or a region tap is
     * always dismissed.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        // Cleared before super.onPause so it is false from the start of the pause.
        ishand = false
        super.onPause()
    }

    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()

    }

    override fun onDestroy() {
        // Matches the register call in initView. Without it EventBus would keep a reference to
        // this finished activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()

        LogUtil.e("--------------onDestroy----")
    }

}
