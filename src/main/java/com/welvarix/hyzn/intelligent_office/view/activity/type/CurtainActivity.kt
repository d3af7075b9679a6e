/*
 * Shows the curtain devices of one device type and sends control commands to them. Loading runs as
 * a chain: httpRequest fetches regions, hqhttp binds them and calls httpRequest2 for the first
 * region's devices, hqhttp2 binds those and calls initCurtain, and initCurtain calls httpRequest3
 * for the selected device's state, which hqhttp3 hands to initCurtain2 to draw the panel and
 * install every control listener. The shared fields rows, current, bean2, isOnline, isshowll6,
 * isconnection and isinit carry state between these steps, the EventBus pushes and the listeners.
 * Commands go through httpRequest4, and all replies share one error path through p401.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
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
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.EquipmentAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.MonitoringAreaAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.CurtainTypeBean
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CurtainActivity : BaseActivity() {

    /**
     * False while a panel is being redrawn from data. The angle RadioGroup listener sends a
     * command only when this is true, so isChecked changes made by initCurtain2 and initCurtain3
     * do not reach the device.
     */
    private var isinit: Boolean = false
    /**
     * The last state reply accepted by hqhttp3, which always belongs to the device at current.
     * eventBus patches its rows in place and redraws the panel from it through initCurtain3.
     */
    private var bean2: CurtainTypeBean? = null
    /**
     * True between onResume and onPause.
     */
    private var ishand = false
    private var adapter: EquipmentAdapter? = null
    /**
     * A reference to this Activity, used wherever a Context or an Activity is passed to adapters,
     * Glide, Toasts and finish.
     */
    private var context: CurtainActivity = this
    override fun getContentViewID(): Int {
        return R.layout.activity_curtain
    }

    /**
     * Index into rows of the selected device. It is reset to 0 when a new device list arrives and
     * set on each item click. hqhttp3 and eventBus compare against it to decide whether data
     * belongs to the shown device.
     */
    private var current: Int = 0
    private var type1 :String?=null
    /**
     * The device type id from the launching Intent. httpRequest and httpRequest2 send it as typeId
     * with !!, so a missing extra throws there.
     */
    private var id_2: String? = null
    /**
     * A single instance, reassigned to recyclerView5 each time a device list is bound.
     */
    private val manager = AutoFixLayoutManager()
    /**
     * Registers with EventBus before any data is loaded, so pushes can arrive while rows is still
     * null. The type-11 branch returns early in that case, and the type-15 branch catches the
     * failure. Ends by showing the progress indicator and starting the region request.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        // token and piid are sent with every request below; each request dereferences them with
        // !!.
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        id_2 = intent.getStringExtra("id")
        type1 = intent.getStringExtra("type")
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = type1
        // This layout stays visible until hqhttp2 binds a non-empty device list and hides it.
        findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Dismissed by succeed, error, failure or exception, whichever ends the request chain.
        LogUtil.showProgress(context)
        httpRequest()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var token: String? = null
    private var piid: String? = null
    /**
     * Devices of the selected region from the latest hqhttp2 reply. It is the same list the
     * EquipmentAdapter shows, and eventBus and the main button patch it in place.
     */
    private var rows: MutableList<EquipmentByRegionalBean.Row>? = null
    /**
     * 接收事件MainThread 运行在主线程中
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        // Type 11 is a live state push for one device or sub-device. Each row is checked. A
        // top-level id match patches the row; for the shown device it also patches the cached
        // state and redraws the panel.
        if (msg.type == 11) {
            // A type-11 event without a bean throws here.
            var bean = msg.bean!!
            if (rows == null) return
            // Each row can match the push either as the device itself, in the if branch, or
            // through its first sub-device, in the else branch.
            for (i in 0..rows!!.size - 1) {
                if (rows!![i].id == bean.id) {
                    // The note of the push decides which cached state row it updates: the
                    // curtain-opening note or the curtain-angle note.
                    var note = bean.note
                    // The device row's state, frontEndColor and calculationResults are patched
                    // only inside this loop. So they change only when bean2 exists and holds a
                    // curtain-opening row. With no bean2 yet, the loop is skipped and the push
                    // changes nothing.
                    for (row in bean2?.rows.orEmpty()) {
                        if ("窗帘开合程度" == row.note) {
                            if ("窗帘开合程度" == note) {
                                // Each field keeps its old value when the push leaves it null.
                                // Only the shown device's cached state takes the push.
                                if (i == current) row.jobInfo = bean.jobInfo ?: row.jobInfo
                                rows!![i].state = bean.state ?: rows!![i].state
                                rows!![i].frontEndColor =
                                    bean.frontEndColor ?: rows!![i].frontEndColor
                                rows!![i].calculationResults =
                                    bean.calculationResults ?: rows!![i].calculationResults
                                // Refreshes the device list so a new state or color shows in its
                                // item.
                                adapter!!.updateDta(rows!!)
                            }
                        }
                        if ("窗帘角度" == row.note) {
                            // The angle value is cached only for the shown device. Other devices
                            // get it fresh from httpRequest3 when they are selected.
                            if ("窗帘角度" == note && i == current) {
                                row.jobInfo = bean.jobInfo ?: row.jobInfo
                            }
                        }
                    }
                    // Only a push for the device at `current` redraws the panel from `bean2`,
                    // the state of that selected device.
                    if (i == current && bean2 != null) initCurtain3(bean2!!, rows!![current].id!!)
                } else {
                    // A row with a null or empty sub-device list throws here, and the empty catch
                    // skips it. A match moves the second slider regardless of which device is
                    // selected. For example, a jobInfo of "25" gives progress 75 and the label
                    // "75%".
                    try {

                        if (rows!![i].subEquipmentList!![0].equipmentId == bean.id) {
                            findViewById<SeekBar>(R.id.seekBar2).progress =
                                100 - bean.jobInfo!!.toInt()
                            findViewById<TextView>(R.id.value3).text =
                                "${100 - bean.jobInfo!!.toInt()}" + "%"
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        } else if (msg.type == 15) {
            // Type 15 resends the push subscription for the current rows. If no device list has
            // loaded yet, rows!! throws and only a log line is written.
            try {
                LogUtil.e("长连接重新连接发送数据")
                sedMsg(rows!!)
            } catch (e: Exception) {
                LogUtil.e("长连接重新连接发送数据异常")
            }
        }
    }

    /**
     * Redraws the main slider, preset buttons and angle buttons from cached state without
     * reinstalling listeners. isinit stays false throughout, so the angle listener that
     * initCurtain2 installed does not send commands for these checks. For example, an opening
     * jobInfo of "40" gives "60", so the slider shows 60 and, since 60 is no preset, only stop
     * stays checked.
     */
    private fun initCurtain3(bean2: CurtainTypeBean, id: String) {
        var rows: MutableList<CurtainTypeBean.Row> = bean2.rows!!
        isinit = false
        var curtainOpening = ""
        var curtainAngle = ""
        for (i in 0..rows.size - 1) {
            if (rows[i].note == "窗帘开合程度") {

                // The displayed opening is 100 minus the stored jobInfo. A jobInfo that is not a
                // number throws NumberFormatException.
                curtainOpening = "${100 - rows[i].jobInfo!!.toInt()}"

            }
            if (rows[i].note == "窗帘角度") {
                curtainAngle = rows[i].jobInfo!!
            }

        }
        // With no curtain-opening row, curtainOpening is still "" and toInt throws. The exception
        // then propagates to the caller of initCurtain3.
        seekbar(curtainOpening.toInt())
        // All five angle buttons are cleared first, so at most one is checked after the when. Any
        // value other than the five listed leaves none checked. Unlike initCurtain2, an angle of
        // "0" is not mapped to 180 here.
        findViewById<RadioButton>(R.id.one_eighty).isChecked = false
        findViewById<RadioButton>(R.id.one_thirty).isChecked = false
        findViewById<RadioButton>(R.id.ninety).isChecked = false
        findViewById<RadioButton>(R.id.sixty).isChecked = false
        findViewById<RadioButton>(R.id.thirty).isChecked = false
        initValue(curtainOpening)
        when (curtainAngle) {
            "180" ->
                findViewById<RadioButton>(R.id.one_eighty).isChecked = true
            "120" ->
                findViewById<RadioButton>(R.id.one_thirty).isChecked = true
            "90" ->
                findViewById<RadioButton>(R.id.ninety).isChecked = true
            "60" ->
                findViewById<RadioButton>(R.id.sixty).isChecked = true
            "30" ->
                findViewById<RadioButton>(R.id.thirty).isChecked = true
        }

        isinit = true
    }

    /**
     * Form-posts piid and typeId with the token header to load the regions for this type. On
     * success hqhttp runs; any exception from parsing or binding goes to p401. p401 opens login on
     * code 401 and reports a data error otherwise.
     */
    private fun httpRequest() {
        LogUtil.e(token!!)
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentTypeRegional").toString()
        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("typeId", id_2!!))


        BaseOkHttpClient
            .newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)       //批量添加body 请求参数
            .formPost() //表单后台接收请求方式
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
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
     * Marks only the first region as selected and binds the list. It then loads that region's
     * devices at once. A click moves the selection, shows progress and loads the clicked region.
     * An empty list binds nothing and starts no device request. A reply without rows throws at the
     * !! and goes to p401.
     */
    private fun hqhttp(t: String) {
        var rows = Gson().fromJson(t, MonitoringAreaBean::class.java).rows!!

        if (!rows.isEmpty()) {
            for (i in 0..rows.size - 1) {
                rows[i].click = false
            }
            rows[0].click = true
            // A span count of 1 with HORIZONTAL orientation lays the regions out in a single
            // scrolling row.
            findViewById<RecyclerView>(R.id.recyclerView4).layoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
            val adapter = MonitoringAreaAdapter(rows, context as Activity)
            findViewById<RecyclerView>(R.id.recyclerView4).adapter = adapter
            httpRequest2(rows[0].id!!)
            //RecyclerView 的 item 点击事件
            adapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View?, position: Int) {
                    // Uses the adapter's own list, so the click flags change on the same objects
                    // the adapter draws.
                    var rows = adapter.data
                    for (i in 0..rows.size - 1) {
                        rows[i].click = false
                    }
                    rows[position].click = true
                    adapter.updateDta(rows)
                    LogUtil.showProgress(context)
                    httpRequest2(rows[position].id!!)
                }
            })

        }
    }

    /**
     * Loads the devices of one region for this type, posting piid, regionalId and typeId. Success
     * goes to hqhttp2, and failures take the same path as httpRequest.
     */
    private fun httpRequest2(id: String) {
        LogUtil.e(token!!)
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentBy").toString()
        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("regionalId", id))
        list.add(RequestParameter("typeId", id_2!!))


        BaseOkHttpClient
            .newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)       //批量添加body 请求参数
            .formPost() //表单后台接收请求方式
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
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

    /**
     * When true, slider and stop2 commands target the device and its first sub-device together as
     * "id;subId", and each slider mirrors the other while dragging. It is toggled by the
     * connection image and reset to false by initCurtain2.
     */
    private var isconnection: Boolean = false
    /**
     * Set by initCurtain from the selected device's state and frontEndColor. Every control checks
     * it and shows the offline Toast instead of sending when it is false.
     */
    private var isOnline: Boolean = false
    /**
     * True while the two-panel layout ll6 with the second slider is shown. It makes open and guan
     * load the left-curtain images and enables slider mirroring.
     */
    private var isshowll6: Boolean = false
    /**
     * Replaces `rows`, selects the first device, subscribes to pushes for every listed id and
     * binds the device list. An empty list leaves no device to control.
     */
    private fun hqhttp2(t: String) {
        // The field is replaced before the empty check, so after an empty reply rows is the empty
        // list and eventBus loops over nothing.
        rows = Gson().fromJson(t, EquipmentByRegionalBean::class.java).rows!!

        if (!rows.isNullOrEmpty()) {
            // isinit stays false until hqhttp3's reply reaches initCurtain2. Until then, no angle
            // change is sent.
            isinit = false
            // Draws the first device before current is reset. initCurtain uses its own index
            // argument, so the order here does not change what is drawn.
            initCurtain(rows!!, 0)
            current = 0
            // Subscribes to pushes for every device and first sub-device in the new list.
            sedMsg(rows!!)
            manager.isAutoMeasureEnabled = true
            findViewById<RecyclerView>(R.id.recyclerView5).layoutManager = manager
            adapter = EquipmentAdapter(rows!!, context as Activity)
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = adapter
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
            //RecyclerView 的 item 点击事件
            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick {
                // current is set before initCurtain, so hqhttp3 accepts only the reply for the
                // clicked device and discards any reply still pending for the previous one.
                override fun onItemClick(position: Int) {
                    current = position
                    var rows = adapter!!.data
                    isinit = false
                    initCurtain(rows, position)
                    adapter!!.updateDta(rows)
                }
            })
        } else {
            // Only the device list is unbound. With isOnline false, every control still on screen
            // shows the offline Toast instead of sending.
            isOnline = false
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = null
        }
    }

    /**
     * Collects each device id and, where present, the id of its first sub-device, then posts the
     * subscription on EventBus as event type 13. For example, devices "a" and "b", where "b" has
     * sub-device "c", give ids ["a","b","c"] inside
     * {"clientId":…,"data":[{"type":"six","ids":[…]}]}.
     */
    private fun sedMsg(rows1: MutableList<EquipmentByRegionalBean.Row>) {
        if (!rows1.isNullOrEmpty()) {
            var ids: JSONArray = JSONArray()
            var data: JSONArray = JSONArray()
            var type: JSONObject = JSONObject()
            for (i in 0..rows1.size - 1) {
                ids.put(rows1[i].id)
                try {
                    // A null sub-device list throws at the !! and is caught, so that device
                    // contributes only its own id.
                    if (!rows1[i].subEquipmentList!!.isEmpty()) {
                        ids.put(rows1[i].subEquipmentList!![0].equipmentId)
                    }
                } catch (e: kotlin.Exception) {
                }
            }
            var sixType: JSONObject = JSONObject()
            sixType.put("type", "six")
            sixType.put("ids", ids)
            data.put(sixType)
            if (!data.isNull(0)) {
                type.put("clientId", HttpUrl.URL_ID)
                type.put("data", data)
                EventBus.getDefault().post(PrintMsgEvent(13, type.toString(), null));

            }
        }

    }

    /**
     * Draws the header for the device at index current and decides isOnline. State 1 with
     * frontEndColor 1 or 2 is online and shows open or closed. State 1 with any other color is
     * marked abnormal and offline, but its detailed state is still requested. State 2 is offline
     * with grey text, and any other state is abnormal with red text. Only state 1 calls
     * httpRequest3.
     */
    private fun initCurtain(rows: MutableList<EquipmentByRegionalBean.Row>, current: Int) {
        // Clears every click flag before marking current, so exactly one item is highlighted.
        indice(rows)

        rows[current].click = true
        LogUtil.e(rows[current].state.toString())
        when (rows[current].state) {
            1 -> {
                isOnline = true
                when (rows[current].frontEndColor) {
                    1 -> {
                        open()
                    }
                    2 -> {
                        guan()
                    }
                    else -> {
                        isOnline = false
                        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
                        findViewById<TextView>(R.id.type).text = "异常"

                    }
                }
                // Runs after isOnline is final for this branch, so the panels match it.
                setShow()

                LogUtil.e("-----------------------------------httpRequest3")
                httpRequest3(rows[current].id!!, current)
            }
            2 -> {
                isOnline = false
                findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
                findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_hint_color))
                findViewById<TextView>(R.id.type).text = "离线"
                setShow()
            }
            else -> {
                isOnline = false
                setShow()
                findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
                findViewById<TextView>(R.id.type).text = "异常"
                findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.red))
            }
        }

        // Rebinds the main button for this device. Each call replaces the previous listener, so
        // the button always acts on the latest rows and index.
        setoncile(rows, current)
    }

    /**
     * Shows or hides ll2, ll5 and ll6 together. showll5 and showll6 later narrow this to one of
     * ll5 and ll6.
     */
    private fun setShow() {
        if (isOnline) {

            findViewById<LinearLayout>(R.id.ll2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll5).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll6).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll5).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll6).visibility = View.GONE
        }
    }

    /**
     * The main button toggles open and closed. frontEndColor 2 becomes 1, with the slider at 100
     * and subcmd 4 sent with value 100. Any other color becomes 2, with the slider at 0 and value
     * 0. The row is patched locally before the reply, and a null frontEndColor or id throws at the
     * !!.
     */
    private fun setoncile(rows: MutableList<EquipmentByRegionalBean.Row>, current: Int) {
        findViewById<ImageView>(R.id.button).setOnClickListener {
            if (isOnline) {
                var frontEndColor = rows[current].frontEndColor!!
                var id = rows[current].id!!
                var type = JSONObject()
                type.put("subcmd", 4)
                if (frontEndColor == 2) {
                    open()
                    rows[current].frontEndColor = 1
                    seekbar(100)
                    type.put("value", 100)
                } else {
                    guan()
                    rows[current].frontEndColor = 2
                    seekbar(0)
                    type.put("value", 0)
                }
                adapter!!.updateDta(rows)
                LogUtil.e("11111111111111111")
                httpRequest4(type.toString(), id)
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets the main slider and its label. Only the two ends change the open or closed look: 100
     * shows open and 0 shows closed. For example, 37 changes only the slider and the label "37%".
     */
    private fun seekbar(i: Int) {
        findViewById<SeekBar>(R.id.seekBar).progress = i
        findViewById<TextView>(R.id.value).text = "$i" + "%"
        if (i == 100) {
            open()
        } else if (i == 0) {
            guan()
        }
    }

    /**
     * Single-panel mode: ll5 shown, ll6 and the stop2 button hidden.
     */
    private fun showll5() {
        isshowll6 = false
        findViewById<LinearLayout>(R.id.ll5).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll6).visibility = View.GONE
        findViewById<Button>(R.id.stop2).visibility = View.GONE

    }

    /**
     * Two-panel mode: stop2 and ll6 shown, ll5 hidden. This must run before open or guan for them
     * to load the left-curtain images.
     */
    private fun showll6() {
        isshowll6 = true
        findViewById<Button>(R.id.stop2).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll5).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll6).visibility = View.VISIBLE
    }

    /**
     * Draws the full control panel for the selected device from its state reply and installs every
     * control listener, all capturing id. It starts in single-panel mode with the link off. A
     * curtain-opening row with typeRecognition 113, or with a first sub-device carrying the
     * curtain-opening note, switches to two-panel mode. If anything here throws, hqhttp3's caller
     * dismisses progress and goes through p401.
     */
    private fun initCurtain2(bean2: CurtainTypeBean, id: String) {
        var rows: MutableList<CurtainTypeBean.Row> = bean2.rows!!
        // Resets mode and link before reading the rows, so nothing from the previously shown
        // device carries over.
        showll5()
        isconnection = false
        setConnection()
        var curtainOpening = ""
        var curtainAngle = ""
        for (i in 0..rows.size - 1) {
            if ("窗帘开合程度" == rows[i].note) {

                // For example, a jobInfo of "30" gives "70", which becomes the main slider
                // position.
                curtainOpening = "${100 - rows[i].jobInfo!!.toInt()}"
                LogUtil.e("$curtainOpening")
                try {
                    when (rows[i].typeRecognition) {
                        113 -> {
                            showll6()

                        }
                        else -> {
                            showll5()
                        }
                    }

                    LogUtil.e("$isshowll6")
                } catch (e: Exception) {
                }


                // Only the first sub-device is read. A missing entry or a non-numeric jobInfo
                // throws and is caught, leaving the second slider unchanged.
                if (rows[i].subEquipmentList != null) {
                    try {
                        var recyclingCabinet = rows[i].subEquipmentList?.get(0)!!

                        if ("窗帘开合程度" == recyclingCabinet.note) {

                            showll6()

                            // For example, a sub-device jobInfo of "100" gives 0, which loads the
                            // closed left-curtain image.
                            var seek = 100 - recyclingCabinet.jobInfo!!.toInt()
                            findViewById<SeekBar>(R.id.seekBar2).progress = seek
                            findViewById<TextView>(R.id.value3).text =
                                "${100 - recyclingCabinet.jobInfo!!.toInt()}" + "%"
                            if (seek != 0) {
                                Glide.with(context).load(R.mipmap.img_left_curtain_yes)
                                    .into(findViewById<ImageView>(R.id.img_curtain))

                            } else {
                                Glide.with(context).load(R.mipmap.img_left_curtain_no)
                                    .into(findViewById<ImageView>(R.id.img_curtain))

                            }

                            LogUtil.e("$isshowll6")
                        }
                    } catch (e: Exception) {
                    }
                }

            }
            if ("窗帘角度" == rows[i].note) {
                // A stored angle of "0" is shown as the 180 button.
                curtainAngle = if ("0" == rows[i].jobInfo) {
                    "180"
                } else {
                    rows[i].jobInfo!!
                }
            }

        }
        seekbar(curtainOpening.toInt())
        // These checks can fire a listener left from an earlier call. isinit is still false from
        // hqhttp2 or the item click, so that listener sends nothing.
        findViewById<RadioButton>(R.id.one_eighty).isChecked = false
        findViewById<RadioButton>(R.id.one_thirty).isChecked = false
        findViewById<RadioButton>(R.id.ninety).isChecked = false
        findViewById<RadioButton>(R.id.sixty).isChecked = false
        findViewById<RadioButton>(R.id.thirty).isChecked = false
        initValue(curtainOpening)
        when (curtainAngle) {
            "180" ->
                findViewById<RadioButton>(R.id.one_eighty).isChecked = true
            "120" ->
                findViewById<RadioButton>(R.id.one_thirty).isChecked = true
            "90" ->
                findViewById<RadioButton>(R.id.ninety).isChecked = true
            "60" ->
                findViewById<RadioButton>(R.id.sixty).isChecked = true
            "30" ->
                findViewById<RadioButton>(R.id.thirty).isChecked = true
        }
        // Each angle button sends subcmd 3 with value1 set to its angle: 30, 60, 90, 120 for
        // one_thirty, or 180. A command is sent only when isinit is true, so only user clicks made
        // after this method finishes reach the device.
        findViewById<RadioGroup>(R.id.radio).setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                if (isOnline) {
                    when (checkedId) {
                        R.id.thirty -> {
                            findViewById<RadioButton>(R.id.thirty).isChecked = true
                            var data40 = JSONObject()
                            try {
                                data40.put("subcmd", 3)
                                data40.put("value1", 30)
                                if (isinit == true) {
                                    httpRequest4(data40.toString(), id)
                                }

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        R.id.sixty -> {
                            findViewById<RadioButton>(R.id.sixty).isChecked = true
                            var data40 = JSONObject()
                            try {
                                data40.put("subcmd", 3)
                                data40.put("value1", 60)
                                if (isinit == true) {
                                    httpRequest4(data40.toString(), id)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        R.id.ninety -> {
                            findViewById<RadioButton>(R.id.ninety).isChecked = true
                            var data40 = JSONObject()
                            try {
                                data40.put("subcmd", 3)
                                data40.put("value1", 90)
                                if (isinit == true) {
                                    httpRequest4(data40.toString(), id)
                                }

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }

                        R.id.one_thirty -> {
                            findViewById<RadioButton>(R.id.one_thirty).isChecked = true
                            var data40 = JSONObject()
                            try {
                                data40.put("subcmd", 3)
                                data40.put("value1", 120)
                                if (isinit == true) {
                                    httpRequest4(data40.toString(), id)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                        R.id.one_eighty -> {
                            findViewById<RadioButton>(R.id.one_eighty).isChecked = true
                            var data40 = JSONObject()
                            try {
                                data40.put("subcmd", 3)
                                data40.put("value1", 180)
                                LogUtil.e("12222222222222222222222111")
                                if (isinit == true) {
                                    httpRequest4(data40.toString(), id)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // From here on, angle changes come from the user and are sent.
        isinit = true
        // The presets always send 100 minus the slider position, the same rule the slider drag
        // uses. third shows 67 and sends 33, half shows 50 and sends 50, open shows 0 and sends
        // 100, and off shows 100 and sends 0.
        findViewById<RadioButton>(R.id.third).setOnClickListener {
            if (isOnline) {
                findViewById<RadioButton>(R.id.third).isChecked = true
                seekbar(67)
                // seekbar(0) has just set the closed look, so open() runs after it to restore the
                // open look.
                open()
                setValue(33, id)
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()

            }
        }
        findViewById<RadioButton>(R.id.half).setOnClickListener {
            if (isOnline) {
                findViewById<RadioButton>(R.id.half).isChecked = true
                seekbar(50)
                open()
                setValue(50, id)
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()

            }

        }
        findViewById<RadioButton>(R.id.open).setOnClickListener {
            if (isOnline) {
                findViewById<RadioButton>(R.id.open).isChecked = true
                seekbar(0)
                open()
                setValue(100, id)
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()

            }
        }
        findViewById<RadioButton>(R.id.off).setOnClickListener {
            if (isOnline) {
                findViewById<RadioButton>(R.id.off).isChecked = true
                seekbar(100)
                // seekbar(100) has just set the open look, so guan() runs after it to show closed.
                guan()
                setValue(0, id)
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()

            }
        }
        // Stop sends subcmd 2 with value 0 to the device alone, whatever the link state.
        findViewById<RadioButton>(R.id.stop).setOnClickListener {
            if (isOnline) {
                findViewById<RadioButton>(R.id.stop).isChecked = true
                try {
                    var data40 = JSONObject()
                    data40.put("subcmd", 2)
                    data40.put("value", 0)
                    httpRequest4(data40.toString(), id)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()

            }
        }
        // Position of the main slider when last touched or dragged, shared by the callbacks below.
        var vlue = 0
        // While dragging, the main slider updates its label and, in two-panel mode with the link
        // on, also moves the second slider and its label. Only user drags react, and nothing is
        // sent until the touch ends.
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            /**
             * 主要用于操作拖动进度条时，正在拖动的过程要做的操作
             */
            override fun onProgressChanged(seekBar: SeekBar, pogess: Int, fromUser: Boolean) {
                if (isOnline) {
                    if (fromUser) {
                        if (isshowll6) {
                            if (isconnection) {
                                vlue = seekBar.progress
                                val i = "$vlue" + "%"
                                findViewById<TextView>(R.id.value).text = i
                                findViewById<TextView>(R.id.value3).text = i
                                findViewById<SeekBar>(R.id.seekBar2).progress = vlue
                            } else {
                                vlue = seekBar.progress
                                val i = "$vlue" + "%"
                                findViewById<TextView>(R.id.value).text = i
                            }
                        } else {
                            vlue = seekBar.progress
                            val i = "$vlue" + "%"
                            findViewById<TextView>(R.id.value).text = i
                        }
                    }
                }
            }

            /**
             * 主要用于操作触摸进度条时，准备进行滑动的操作
             */
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Records the start position, so a touch without movement still sends the current
                // position.
                vlue = seekBar.progress
            }

            /**
             * 主要用于操作拖动进度条时，停止拖动之后要做的操作
             */
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (isOnline) {
                    LogUtil.e("$vlue" + "%---111")
                    // Re-selects the matching preset. For example, releasing at 50 checks half,
                    // and releasing at 37 leaves only stop checked.
                    initValue(vlue.toString())
                    val data40 = JSONObject()
                    if (isshowll6) {
                        if (isconnection) {
                            try {
                                // For example, releasing at 30 sends {"subcmd":4,"value":70}.
                                data40.put("subcmd", 4)
                                data40.put("value", 100 - vlue)
                                // rows here is initCurtain2's local state list, not the device
                                // field. The sub-device id therefore comes from the first state
                                // row's first sub-device. If that is missing, the call throws
                                // before sending and only a stack trace is printed.
                                httpRequest4(data40.toString(), "${id};${rows[0].subEquipmentList!![0].equipmentId!!}")
                            } catch (i: Exception) {
                                i.printStackTrace()
                            }
                        } else {
                            val data40 = JSONObject()
                            try {
                                data40.put("subcmd", 4)
                                data40.put("value", 100 - vlue)
                                httpRequest4(data40.toString(), id)
                            } catch (i: Exception) {
                                i.printStackTrace()
                            }
                        }
                    } else {
                        try {
                            data40.put("subcmd", 4)
                            data40.put("value", 100 - vlue)
                            httpRequest4(data40.toString(), id)
                        } catch (i: Exception) {
                            i.printStackTrace()
                        }
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Position of the second slider when last touched or dragged.
        var vlue2 = 0
        // The second slider drives the sub-device. With the link on, it mirrors to the main slider
        // while dragging.
        findViewById<SeekBar>(R.id.seekBar2).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            /**
             * 主要用于操作拖动进度条时，正在拖动的过程要做的操作
             */
            override fun onProgressChanged(seekBar: SeekBar, pogess: Int, fromUser: Boolean) {
                if (isOnline) {
                    if (fromUser) {
                        if (isconnection) {
                            vlue2 = seekBar.progress
                            val i = "$vlue2" + "%"
                            findViewById<TextView>(R.id.value3).text = i

                            findViewById<SeekBar>(R.id.seekBar).progress = vlue2
                            findViewById<TextView>(R.id.value).text = i
                        } else {
                            vlue2 = seekBar.progress
                            val i = "$vlue2" + "%"
                            findViewById<TextView>(R.id.value3).text = i
                        }
                    }
                }
            }

            /**
             * 主要用于操作触摸进度条时，准备进行滑动的操作
             */
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                vlue2 = seekBar.progress
            }

            /**
             * 主要用于操作拖动进度条时，停止拖动之后要做的操作
             */
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (isOnline) {
                    LogUtil.e("$vlue2" + "%---111")
                    // With the link on, the release re-selects presets and sends 100 minus the
                    // position to "id;subId". With the link off, it sends only to the sub-device
                    // and leaves the presets alone.
                    if (isconnection) {
                        initValue(vlue2.toString())
                        val data40 = JSONObject()
                        try {
                            data40.put("subcmd", 4)
                            data40.put("value", 100 - vlue2)
                            httpRequest4(data40.toString(), "${id};${rows[0].subEquipmentList!![0].equipmentId!!}")
                        } catch (i: Exception) {
                            i.printStackTrace()
                        }
                    } else {
                        val data40 = JSONObject()
                        try {
                            data40.put("subcmd", 4)
                            data40.put("value", 100 - vlue2)
                            httpRequest4(data40.toString(), rows[0].subEquipmentList!![0].equipmentId!!)
                        } catch (i: Exception) {
                            i.printStackTrace()
                        }
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Toggling works only while online and just swaps the icon. It sends nothing.
        findViewById<ImageView>(R.id.connection).setOnClickListener {
            if (isOnline) {
                isconnection = !isconnection
                setConnection()
            }
        }
        // stop2 sends subcmd 2 to both device and sub-device when linked, otherwise to the device
        // alone.
        findViewById<Button>(R.id.stop2).setOnClickListener {
            if (isOnline) {
                var data = JSONObject()
                try {
                    data.put("subcmd", 2)
                    data.put("value", 0)
                    if (isconnection) {
                        httpRequest4(data.toString(), "${id};${rows[0].subEquipmentList!![0].equipmentId!!}")
                    } else {
                        httpRequest4(data.toString(), id)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
            }
        }
        LogUtil.e("$isshowll6")
    }

    /**
     * The icon always reflects isconnection, so every change to that flag is followed by this
     * call.
     */
    private fun setConnection() {
        if (isconnection) {
            findViewById<ImageView>(R.id.connection).setImageResource(R.mipmap.img_connection1)
        } else {
            findViewById<ImageView>(R.id.connection).setImageResource(R.mipmap.img_disconnect1)
        }
    }

    /**
     * Clears all presets, checks stop, sets the closed look only for "100" and the open look for
     * anything else, then checks the preset matching the exact string. For example, "67" checks
     * third with the open look, and "37" leaves only stop checked.
     */
    private fun initValue(i: String) {
        LogUtil.e(i)
        findViewById<RadioButton>(R.id.third).isChecked = false
        findViewById<RadioButton>(R.id.off).isChecked = false
        findViewById<RadioButton>(R.id.half).isChecked = false
        findViewById<RadioButton>(R.id.open).isChecked = false
        findViewById<RadioButton>(R.id.stop).isChecked = true
        if ("100" == i) {
            guan()
        } else {
            open()
        }
        when (i) {
            "0" -> {
                findViewById<RadioButton>(R.id.open).isChecked = true
                open()
            }
            "50" -> {
                findViewById<RadioButton>(R.id.half).isChecked = true
                open()
            }
            "100" -> {
                findViewById<RadioButton>(R.id.off).isChecked = true
                guan()
            }
            "67" -> {
                findViewById<RadioButton>(R.id.third).isChecked = true
                open()
            }
        }
    }

    /**
     * Sends subcmd 4 with value i to the given id. A null id throws at the !!, which the
     * JSONException catch does not handle.
     */
    private fun setValue(i: Int, id: String?) {
        var data50 = JSONObject()
        try {
            data50.put("subcmd", 4)
            data50.put("value", i)
            httpRequest4(data50.toString(), id!!)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun indice(rows: MutableList<EquipmentByRegionalBean.Row>) {
        for (i in 0..rows.size - 1) {
            rows[i].click = false
        }
    }

    /**
     * Closed look. isshowll6 picks the left-curtain or the plain curtain image, so the mode must
     * be set before this call.
     */
    private fun guan() {
        if (isshowll6) {
            Glide.with(context).load(R.mipmap.img_left_curtain_no)
                .into(findViewById<ImageView>(R.id.img_curtain))
        } else {
            Glide.with(context).load(R.mipmap.img_curtain_no)
                .into(findViewById<ImageView>(R.id.img_curtain))
        }
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_no)
        findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_color))
        findViewById<TextView>(R.id.type).text = "关"
    }

    /**
     * Open look, with the same image choice by isshowll6 as guan.
     */
    private fun open() {
        if (isshowll6) {
            Glide.with(context).load(R.mipmap.img_left_curtain_yes)
                .into(findViewById<ImageView>(R.id.img_curtain))
        } else {
            Glide.with(context).load(R.mipmap.img_curtain_yes)
                .into(findViewById<ImageView>(R.id.img_curtain))
        }
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_yes)
        findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_color))
        findViewById<TextView>(R.id.type).text = "开"
    }

    /**
     * Fetches the detailed state of one device, posting only equipmentId. current is passed in but
     * not sent. On a parse or drawing failure, progress is dismissed before p401 runs.
     */
    private fun httpRequest3(id: String, current: Int) {
        LogUtil.e(token!!)
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentState").toString()
        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("equipmentId", id))

        BaseOkHttpClient
            .newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)       //批量添加body 请求参数
            .formPost() //表单后台接收请求方式
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp3(t, id)
                        succeed()
                    } catch (e: Exception) {
                        succeed()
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
     * Parses first, then discards the reply if the device it was requested for is no longer at
     * current.
     */
    private fun hqhttp3(t: String, id: String) {
        var bean1 = Gson().fromJson(t, CurtainTypeBean::class.java)
        // A reply for a device that is no longer selected is ignored.
        if (rows?.getOrNull(current)?.id != id) return
        // Cached so eventBus can patch it and redraw through initCurtain3.
        this@CurtainActivity.bean2 = bean1
        initCurtain2(bean1!!, id)

    }

    /**
     * Sends one control command. eiid is a single id or "id;subId", and param is the JSON string,
     * for example {"subcmd":4,"value":70}. On success the server's msg is shown as a Toast. A
     * reply missing code or msg throws and goes through p401.
     */
    private fun httpRequest4(param: String, id: String) {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/contral").toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("eiid", id))
        list.add(RequestParameter("param", param))

        BaseOkHttpClient
            .newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)       //批量添加body 请求参数
            .formPost() //表单后台接收请求方式
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        var data = JSONObject(t.toString())
                        val code = data.getInt("code")
                        var msg = data.getString("msg")
                        Toast.makeText(context, "$msg", Toast.LENGTH_SHORT).show()
                        succeed()
                    } catch (e: Exception) {
                        succeed()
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
     * Distinguishes an expired login from bad data. A body whose code is 401 opens login. Any
     * other code, a missing code, or a body that is not JSON, which throws JSONException, ends in
     * the local Exception helper and its data-error Toast.
     */
    private fun p401(t: String, e: Exception) {
        try {
            var data = JSONObject(t)
            val code = data.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (j: Exception) {
            Exception(t, j)
        }
    }

    /**
     * Every call of the form Exception(t, e) in this class resolves to this member function rather
     * than to a constructor, because members of the implicit receiver take priority over the
     * imported class name. It dismisses progress, shows the data-error Toast and prints the trace.
     */
    private fun Exception(t: Any, j: Exception) {
        succeed()
        exception(t)
        j.printStackTrace()
    }

    /**
     * Finishes this screen after starting login, so going back does not return to it.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Network-level failure: dismisses progress and shows a connection Toast.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:${e}")
    }

    /**
     * Request completed with an error code: dismisses progress, shows a request-failed Toast and
     * logs the code.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("${resources.getString(R.string.network_request_exception)}${code}")
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e("${resources.getString(R.string.data_exception)}")
    }

    /**
     * Dismisses the progress indicator. It is called on every success path, including right after
     * hqhttp while the device request may still be pending.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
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
        //注销EventBus事件订阅
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        LogUtil.e("--------------onDestroy----")

    }
}
