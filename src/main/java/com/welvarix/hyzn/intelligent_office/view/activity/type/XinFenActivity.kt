/*
 * Lists the devices of one equipment type by region and lets the user power each one on or off,
 * choose a channel and toggle a linked-switch setting. initView reads the saved login values and
 * intent extras and starts httpRequest. hqhttp shows the regions and calls httpRequest2 for the
 * first one, and hqhttp2 stores that region's devices in rows and paints them through initXinFen
 * and setllShow. The fields current, isOnline and isLinkage are shared state: initXinFen and
 * setCo2 set them from the selected row, and the click handlers read them to decide whether to
 * send a command, ask first through showQuitePopup2, or just toast. Live row updates arrive as
 * PrintMsgEvent type 11 and are merged into rows, and sedMsg posts the row ids as type 13 after
 * each region load and after a type 15 event.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean.Row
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

class XinFenActivity : BaseActivity() {
    /**
     * Type id taken from the intent's "id" extra and sent as typeId by httpRequest and
     * httpRequest2; the !! there throws if the extra was missing.
     */
    private var id_2: String? = null
    /**
     * Devices of the selected region, replaced as a whole by hqhttp2 and null until the first
     * region load returns, which eventBus checks before merging. The img_heating handler and
     * showQuitePopup2 index it with current at click time.
     */
    private var rows: MutableList<Row>? = null
    /**
     * Created once and reused each time hqhttp2 rebuilds the device list.
     */
    private val manager: AutoFixLayoutManager = AutoFixLayoutManager()
    /**
     * Assigned in hqhttp2 only after its first initXinFen call; the adapter!! in setonCline's
     * handlers holds because those run on a later click.
     */
    private var adapter: EquipmentAdapter? = null
    /**
     * The activity itself, kept as a field so the anonymous listeners and request callbacks can
     * pass it where a Context or AppCompatActivity is needed.
     */
    private var context: XinFenActivity = this
    /**
     * Set by initXinFen: true only when the selected row's state is 1. Every control click and
     * setllShow branch on it.
     */
    private var isOnline = false
    /**
     * True when the selected row's status is 1, kept in step by setCo2, the img_heating toggle and
     * showQuitePopup2; while true, a control click goes through showQuitePopup2 before the command
     * is sent.
     */
    private var isLinkage = false
    /**
     * Index into rows of the selected device; hqhttp2 resets it to 0 and the device list click
     * moves it.
     */
    private var current = 0
    private var token: String? = null
    private var edit: SharedPreferences.Editor? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private var piid: String? = null
    private var type1: String? = null
    /**
     * True between onResume and onPause.
     */
    private var ishand = false

    /**
     * Runs setup in a fixed order: registers with EventBus, loads token and piid from the
     * "login_info" preferences, reads the "id" and "type" extras, then shows a progress dialog and
     * calls httpRequest. type1 is forced with !!, so opening this screen without a "type" extra
     * throws.
     */
    override fun initView() {

        // Registered before any request is sent so events posted during the first load reach
        // eventBus; onDestroy unregisters it.
        EventBus.getDefault().register(this)

        sharedPreferencesLogin = this@XinFenActivity.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // Missing keys fall back to the given default rather than null, so the later !! on token
        // and piid does not throw for them.
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")

        id_2 = this.intent.getStringExtra("id")

        type1 = this.intent.getStringExtra("type")

        findViewById<AppCompatTextView>(R.id.toolbar_title).text = type1!!

        //隐藏按钮
        findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        // relativeLayout3 shown here is hidden again by hqhttp2 once a region has devices;
        // ll_xin_fen stays hidden until setCo2 finds a CO2 entry.
        findViewById<LinearLayout>(R.id.ll_xin_fen).visibility = View.GONE

        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The dialog is dismissed when httpRequest's reply arrives, by succeed, error, failure or
        // handleException.
        LogUtil.showProgress(this@XinFenActivity as AppCompatActivity)
        httpRequest()
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_xin_fen
    }

    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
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

    /**
     * Undoes the register from initView so the destroyed activity receives no further events.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        LogUtil.e("--------------onDestroy----")
        super.onDestroy()
    }

    /**
     * Runs on the main thread, so it may touch views directly. Type 11 carries one updated row:
     * its frontEndColor, calculationResults and state overwrite the matching entry only where the
     * incoming value is non-null, the panel is repainted if that entry is the selected one, and
     * the list is refreshed. Type 15 resends the id list through sedMsg.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        if (msg.type == 11) {
            // A type 11 event must carry a bean; the !! throws otherwise.
            val bean = msg.bean!!
            // Local copy of the field, null-checked once so the loop below works on one list.
            val rows = rows
            if (rows == null) return
            var i = 0
            val size = rows!!.size
            while (i < size) {
                // Matching is by equal id, and every row with that id is updated. Example: rows
                // with ids a and b, bean with id b and only state set, so rows[1].state changes
                // and its frontEndColor and calculationResults stay as they were.
                if (rows[i].id == bean.id) {
                    rows[i].frontEndColor = if (bean.frontEndColor == null) rows[i].frontEndColor else bean.frontEndColor
                    rows[i].calculationResults = if (bean.calculationResults == null) rows[i].calculationResults else bean.calculationResults
                    rows[i].state = if (bean.state == null) rows[i].state else bean.state
                    // Only the selected row repaints the main panel; other rows show their change
                    // through the updateDta call below.
                    if (current == i) {
                        initXinFen(rows, i)
                    }
                }
                i++
            }
            adapter?.updateDta(rows)
        } else if (msg.type == 15) {
            //socket长连接重新连接成功
            try {
                LogUtil.e("\u957f\u8fde\u63a5\u91cd\u65b0\u8fde\u63a5\u53d1\u9001\u6570\u636e")

                // rows!! throws if no region has loaded yet, and the catch reduces that to a log
                // line.
                sedMsg(rows!!)
            } catch (e: Exception) {
                LogUtil.e("\u957f\u8fde\u63a5\u91cd\u65b0\u8fde\u63a5\u53d1\u9001\u6570\u636e\u5f02\u5e38")
            }
        }
    }

    /**
     * 接口
     */
    private fun httpRequest() {

        // Form-posts piid and typeId with the token header to
        // equipmentInfo/queryEquipmentTypeRegional to fetch this type's regions. hqhttp parses and
        // paints them; any exception it throws goes to p401, so succeed is skipped on that path.
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentTypeRegional").toString()

        LogUtil.e(url!!)

        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("typeId", id_2!!))

        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(list).formPost().url(url).tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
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
     * Parses the region list, flags only the first region as clicked, shows the regions in a
     * one-row horizontal grid and loads the first region's devices. An empty list leaves both
     * lists untouched; a null bean or rows throws into the caller's catch.
     */
    private fun hqhttp(t: String) {
        val bean = Gson().fromJson(t, MonitoringAreaBean::class.java)

        val rows = bean!!.rows
        if (rows!!.isNotEmpty()) {
            val size1 = rows.size
            var i = 0
            while (i < size1) {
                rows[i].click = false
                i++
            }
            // One region is flagged at a time; the item click below repeats the clear-then-set
            // pattern.
            rows[0].click = true
            findViewById<RecyclerView>(R.id.recyclerView4).setLayoutManager(
                GridLayoutManager(
                    context,
                    1,
                    GridLayoutManager.HORIZONTAL,
                    false
                )
            )
            val adapter2 = MonitoringAreaAdapter(
                rows,
                context
            )
            findViewById<RecyclerView>(R.id.recyclerView4).adapter = adapter2
            // succeed dismisses initView's dialog as soon as hqhttp returns, so this first device
            // load runs without a dialog; later region clicks show their own.
            httpRequest2(rows[0].id!!, rows[0].name!!)

            // On a region click, re-flags the clicked region, refreshes the list, shows progress
            // and loads that region's devices. The name is passed along so setCo2 can label the
            // panel.
            adapter2.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(view: View?, position: Int) {
                    val data = adapter2.data
                    val size = data!!.size
                    var i = 0
                    while (i < size) {
                        data[i].click = false
                        i++
                    }

                    data[position].click = true

                    adapter2.updateDta(data)
                    LogUtil.showProgress(this@XinFenActivity as AppCompatActivity)
                    // name may be null here, while the first load forces it with !!.
                    httpRequest2(data[position].id!!, data[position].name)
                }
            })
        }
    }

    /**
     * Fetches one region's devices for this type from equipmentInfo/queryEquipmentBy using piid,
     * regionId and typeId, then hands the body and region name to hqhttp2. Errors are routed the
     * same way as in httpRequest.
     */
    private fun httpRequest2(id: String, name: String?) {

        val url =

            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentBy").toString()

        LogUtil.e(url!!)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("regionalId", id))
        list.add(RequestParameter("typeId", id_2!!))

        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(list).formPost().url(url).tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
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

    /**
     * Replaces rows with the region's devices and selects index 0. initXinFen paints the panel and
     * sets isOnline, then setllShow branches on that isOnline, so the two must run in that order.
     * sedMsg announces the ids and httpRequest3 queries the first device's state. The device list
     * and the list and img_heating clicks are then rebound. An empty region clears isOnline and
     * the list adapter and leaves rows as the empty list.
     */
    private fun hqhttp2(t: String, name: String?) {
        val bean = Gson().fromJson(t, EquipmentByRegionalBean::class.java)

        rows = bean!!.rows!!

        if (rows!!.isNotEmpty()) {
            // isLinkage starts false here and is set again by setCo2 from the row's status when
            // the row is online and not type "115".
            current = 0
            isLinkage = false
            initXinFen(rows!!, 0)
            setllShow(rows!!, 0, name)
            sedMsg(rows!!)
            // This overload sends one id as equipmentId; its reply is logged and only dismisses
            // the dialog, changing neither rows nor the views.
            httpRequest3(rows!![0].id!!)

            manager.setAutoMeasureEnabled(true)

            findViewById<RecyclerView>(R.id.recyclerView5).layoutManager = manager

            adapter = EquipmentAdapter(rows!!, this@XinFenActivity)
            findViewById<RecyclerView>(R.id.recyclerView5).setAdapter(adapter)
            // Hides relativeLayout3, which initView showed, once there are devices to list.
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE

            // current is moved first because setllShow passes through to setCo2, which reads
            // rows[current]. isLinkage is cleared, and setCo2 may set it again from the new row's
            // status.
            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    current = position

                    val data = adapter!!.data

                    isLinkage = false

                    initXinFen(data!!, position)

                    setllShow(data, position, name)

                    adapter!!.updateDta(data)
                }
            })

            // Toggles the linked switch for the selected device. Status 1 becomes 0, and anything
            // else, null included, becomes 1; isLinkage and the check icon follow, and
            // httpRequest4 saves the new status. Example: status null gives status 1, isLinkage
            // true and img_check_yes. It reads rows and current at click time, so it acts on the
            // current selection; offline devices only get a toast.
            findViewById<LinearLayout>(R.id.img_heating).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isOnline && rows!!.isNotEmpty()) {
                        if (rows!![current].status == null || rows!![current].status!! != 1) {
                            isLinkage = true
                            rows!![current].status = 1

                            findViewById<ImageView>(R.id.img_heating_heating).setImageResource(R.mipmap.img_check_yes)

                            httpRequest4(rows!![current])


                        } else {
                            isLinkage = false
                            rows!![current].status = 0

                            findViewById<ImageView>(R.id.img_heating_heating).setImageResource(R.mipmap.img_check_no)

                            httpRequest4(rows!![current])
                        }
                    } else {
                        Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            // With isOnline false, the control handlers still bound from an earlier region only
            // toast, and the img_heating check on isNotEmpty keeps the empty rows from being
            // indexed.
            isOnline = false
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = null
        }

    }

    /**
     * For an online device whose typeRecognition is not "115", shows ll3 and fills the CO2 and
     * linkage rows through setCo2. Offline devices and type "115" hide both ll3 and ll_heating.
     * The type check uses row[position] while setCo2 reads rows[current], so both callers pass
     * position equal to current.
     */
    private fun setllShow(row: MutableList<Row>, position: Int, name: String?) {
        if (isOnline) {
            if (row[position].typeRecognition == "115") {

                findViewById<LinearLayout>(R.id.ll3).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_heating).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll3).visibility = View.VISIBLE
                setCo2(name)
            }
        } else {
            findViewById<LinearLayout>(R.id.ll3).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_heating).visibility = View.GONE
        }
    }

    /**
     * Fills the panel from rows[current]. It hides ll_xin_fen and shows it again with jobInfo if
     * an envirWorkVal entry has mqKey "CO2" (the last match wins), shows ll_heating, syncs
     * isLinkage and the check icon to status == 1, and sets area_name. If envirWorkVal is null,
     * the !! throws before ll_heating is shown, the catch hides it, and isLinkage keeps the false
     * the caller set.
     */
    @SuppressLint("SetTextI18n") private fun setCo2(name: String?) {
        try {
            val envirWorkVal = rows!![current].envirWorkVal

            findViewById<LinearLayout>(R.id.ll_xin_fen).visibility = View.GONE

            for (i in envirWorkVal!!.indices) {
                if ("CO2" == envirWorkVal[i].mqKey) {
                    findViewById<LinearLayout>(R.id.ll_xin_fen).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.nitrogen_dioxide).text = envirWorkVal[i].jobInfo
                }
            }

            findViewById<LinearLayout>(R.id.ll_heating).visibility = View.VISIBLE

            if (rows!![current].status == null || rows!![current].status!! != 1) {
                isLinkage = false
                findViewById<ImageView>(R.id.img_heating_heating).setImageResource(R.mipmap.img_check_no)
            } else {
                isLinkage = true
                findViewById<ImageView>(R.id.img_heating_heating).setImageResource(R.mipmap.img_check_yes)
            }

            findViewById<TextView>(R.id.area_name).text = name
        } catch (e: java.lang.Exception) {
            findViewById<LinearLayout>(R.id.ll_heating).visibility = View.GONE
        }
    }

    /**
     * Builds {"clientId": HttpUrl.URL_ID, "data": [{"type": "six", "ids": [...]}]} from the row
     * ids in list order and posts it as PrintMsgEvent type 13, which this class's own eventBus
     * does not handle. An empty list posts nothing. Example: ids a and b give data
     * [{"type":"six","ids":["a","b"]}].
     */
    private fun sedMsg(rows1: MutableList<Row>) {
        if (rows1.isNotEmpty()) {
            val array = JSONArray()
            val array1 = JSONArray()
            val command = JSONObject()
            val size = rows1.size
            for (i in 0 until size) {
                array.put(rows1[i].id)
            }

            val item = JSONObject()

            item.put("type", "six")
            item.put("ids", array)

            array1.put(item)

            if (!array1.isNull(0)) {
                command.put("clientId", HttpUrl.URL_ID)
                command.put("data", array1)

                EventBus.getDefault().post(PrintMsgEvent(13, command.toString(), null))
            }
        }
    }

    /**
     * 接口 ——新风互锁
     */
    private fun httpRequest4(row: Row) {
        // Saves one device's linked-switch setting to regionalSwitchCondition/equipSaveRSC.
        // typeId, regionId and typeRecognition come from the row, closeTem is a fixed value, and
        // status is the row's status as text; both callers set status to 0 or 1 just before the
        // call.
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("regionalSwitchCondition/equipSaveRSC").toString()
        LogUtil.e(url!!)

        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("typeId", row.typeId))
        list.add(RequestParameter("regionId", row.regionId))
        list.add(RequestParameter("typeRecognition", row.typeRecognition))
        list.add(RequestParameter("closeTem", "350"))
        list.add(RequestParameter("status", row.status.toString()))

        // Shows its own dialog, dismissed by succeed or by one of the error helpers.
        LogUtil.showProgress(this as AppCompatActivity)
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(list).formPost().url(url).tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        val jsStr = JSONObject(t.toString())
                        // getInt and getString throw if code or msg is missing or of the wrong
                        // kind, which sends the body to p401.
                        val code = jsStr.getInt("code")
                        val msg = jsStr.getString("msg")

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

    /**
     * 获取设备状态
     */
    private fun httpRequest3(id: String) {

        // Posts the id as equipmentId to equipmentInfo/queryEquipmentState. The body is logged and
        // the dialog dismissed. It overloads the two-argument httpRequest3 below, which sends
        // commands, and the argument count picks which one runs.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentState").toString()

        LogUtil.e(url!!)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("equipmentId", id))

        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(list).formPost().url(url).tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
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
     * Repaints the main panel for row[position] and rebinds the controls to it. calculationResults
     * "1", "2" or "3" highlights one, to or three and shows the on look, "0" shows off, and other
     * values leave all three plain. Then state sets isOnline: state 1 is online, where
     * frontEndColor 1 means on, 2 off and other values an error look; state 2 and all other values
     * are offline. Example: results "2", state 1, frontEndColor 2 highlights to, then guan clears
     * it and shows off.
     */
    private fun initXinFen(row: MutableList<Row>, position: Int) {
        // Clears every row's click so that only this position ends up flagged.
        indice(row)

        row[position].click = true

        // Resets all three first, so a null or unknown calculationResults leaves none highlighted.
        findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.text_background_bg)
        findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)
        findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)

        val calculationResults = row[position].calculationResults
        if (!calculationResults.isNullOrEmpty()) {
            when (calculationResults) {
                "0" -> {
                    guan()
                }
                "1" -> {
                    findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.button_click_blue2)
                    findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)
                    findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)

                    open()
                }
                "2" -> {
                    findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.text_background_bg)
                    findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.button_click_blue2)
                    findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)

                    open()
                }
                "3" -> {
                    findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.text_background_bg)

                    findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)

                    findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.button_click_blue2)

                    open()
                }
            }
        }
        when (row[position].state) {
            1 -> {
                isOnline = true
                when (row[position].frontEndColor) {
                    1 -> {
                        open()
                    }
                    2 -> {
                        guan()
                    }
                    else -> {
                        // This branch sets no text colour, so the error label keeps the colour
                        // from the earlier open or guan call, if there was one.
                        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
                        findViewById<TextView>(R.id.type).text = "异常"
                    }
                }
            }
            2 -> {
                isOnline = false
                findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)

                findViewById<TextView>(R.id.type).setTextColor(context.resources.getColor(R.color.text_hint_color))
                findViewById<TextView>(R.id.type).text = "离线"
            }
            else -> {
                isOnline = false
                findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)

                findViewById<TextView>(R.id.type).setTextColor(context.resources.getColor(R.color.red))
                findViewById<TextView>(R.id.type).text = "异常"
            }
        }

        // setOnClickListener keeps one listener per view, so each call replaces the previous
        // handlers with ones bound to this list and position.
        setonCline(row, position)


    }

    /**
     *点击事件
     */
    private fun setonCline(row: MutableList<Row>, position: Int) {
        // When online, each channel button highlights itself, shows the on look, sets
        // frontEndColor to 1, refreshes the list and sends {"channel": n}, where n is 1 for one, 2
        // for to and 3 for three. While isLinkage is true, the command goes through
        // showQuitePopup2 first. Offline clicks only toast.
        findViewById<TextView>(R.id.one).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isOnline) {
                    findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.button_click_blue2)

                    findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)

                    findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)

                    open()

                    row[position].frontEndColor = 1

                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("channel", 1)

                        // The list is refreshed before the command is sent, so it shows the new
                        // state whatever the request returns.
                        adapter!!.updateDta(row)

                        // isLinkage reflects the selected row's status == 1, as synced by setCo2,
                        // the img_heating toggle or showQuitePopup2.
                        if (isLinkage) {
                            showQuitePopup2(jsonObject.toString(), row[position].id!!)
                        } else {
                            httpRequest3(jsonObject.toString(), row[position].id!!)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Same flow as one, sending channel 2.
        findViewById<TextView>(R.id.to).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isOnline) {
                    findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.text_background_bg)

                    findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.button_click_blue2)

                    findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)

                    open()

                    row[position].frontEndColor = 1

                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("channel", 2)

                        adapter!!.updateDta(row)

                        if (isLinkage) {
                            showQuitePopup2(jsonObject.toString(), row[position].id!!)
                        } else {
                            httpRequest3(jsonObject.toString(), row[position].id!!)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Same flow as one, sending channel 3.
        findViewById<TextView>(R.id.three).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isOnline) {
                    findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.text_background_bg)

                    findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)

                    findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.button_click_blue2)

                    open()

                    row[position].frontEndColor = 1

                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("channel", 3)

                        adapter!!.updateDta(row)

                        if (isLinkage) {
                            showQuitePopup2(jsonObject.toString(), row[position].id!!)
                        } else {
                            httpRequest3(jsonObject.toString(), row[position].id!!)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // The power button toggles on frontEndColor: 2 turns it on with value or channel 1,
        // anything else turns it off with 0. Type "115" devices take the flag under "value",
        // others under "channel". A null frontEndColor counts as anything else and turns it off.
        findViewById<ImageView>(R.id.button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isOnline) {
                    val frontEndColor = row[position].frontEndColor

                    val id = row[position].id!!
                    var bl = 0
                    val jsonObject = JSONObject()
                    // Turning on also highlights one and stores frontEndColor 1. Turning off
                    // stores 2, the value initXinFen reads as off on the next repaint.
                    if (frontEndColor == 2) {
                        open()
                        findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.button_click_blue2)

                        findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)

                        findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)

                        row[position].frontEndColor = 1
                        bl = 1

                    } else {
                        guan()

                        row[position].frontEndColor = 2
                    }

                    // Local state and the list change before the command is sent, so they show the
                    // new state even if the request fails.
                    adapter!!.updateDta(row)
                    try {
                        if (row[position].typeRecognition == "115") {
                            jsonObject.put("value", bl)
                        } else {
                            jsonObject.put("channel", bl)
                        }
                        if (isLinkage) {
                            showQuitePopup2(jsonObject.toString(), id)
                        } else {
                            httpRequest3(jsonObject.toString(), id)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 新风互锁弹窗
     */
    @SuppressLint("InflateParams")
    fun showQuitePopup2(toString: String, id1: String) {
        // Asks, before a command is sent while isLinkage is true, whether to drop the linked
        // setting. cancel_rb dismisses and just sends the command. save_rb dismisses, clears
        // isLinkage, sets rows[current].status to 0, saves that with httpRequest4 and then sends
        // the command. In both cases the JSON in toString goes to id1 through the two-argument
        // httpRequest3.
        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips = contentView.findViewById<TextView>(R.id.tips)
        val cancel_rb = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView.findViewById<RadioButton>(R.id.save_rb)
        tips.text = "是否取消自动调节"
        save_rb.setTextColor(context!!.resources.getColor(R.color.red))
        save_rb.text = "同意"
        cancel_rb.text = "拒绝"
        cancel_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                quitePopup.dismiss()

                httpRequest3(toString, id1)
            }
        })
        save_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                isLinkage = false
                // Acts on rows[current], the selected device, rather than looking anything up by
                // id1.
                rows!![current].status = 0

                findViewById<ImageView>(R.id.img_heating_heating).setImageResource(R.mipmap.img_check_no)

                httpRequest4(rows!![current])

                httpRequest3(toString, id1)
            }
        })
        quitePopup.update()
        quitePopup.setBackgroundDrawable(context!!.resources.getDrawable(R.color.transparent))
        quitePopup.setAnimationStyle(R.style.camera)
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // Dims the window to 0.6 while the popup is up; the dismiss listener below restores 1
        // whichever button closed it.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }


    /**
     * 背景透明度
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Sets the activity window's alpha and toggles FLAG_DIM_BEHIND: exactly 1f clears the
        // flag, and any other value sets it. Assigning lp back to window.attributes is what
        // applies the change.
        val lp: WindowManager.LayoutParams = context!!.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context!!.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context!!.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context!!.window.attributes = lp
    }

    /**
     * Clears click on every row; initXinFen then flags the one it paints.
     */
    private fun indice(rows: MutableList<Row>) {
        val size1 = rows.size
        var i = 0
        while (i < size1) {
            rows[i].click = false
            i++
        }
    }

    /**
     * Paints the off look and clears all three channel highlights.
     */
    private fun guan() {
        Glide.with(context!!).load(R.mipmap.img_xin_fen_no).into(findViewById<ImageView>(R.id.img_xin_fen))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_no)

        findViewById<TextView>(R.id.type).setTextColor(context!!.resources.getColor(R.color.text_color))
        findViewById<TextView>(R.id.type).text = "关"

        findViewById<TextView>(R.id.one).setBackgroundResource(R.drawable.text_background_bg)
        findViewById<TextView>(R.id.to).setBackgroundResource(R.drawable.text_background_bg)
        findViewById<TextView>(R.id.three).setBackgroundResource(R.drawable.text_background_bg)
    }

    /**
     * Paints the on look only and leaves one, to and three as they are, so each caller sets the
     * highlight itself.
     */
    private fun open() {
        Glide.with(context!!).load(R.mipmap.img_xin_fen_yes).into(findViewById<ImageView>(R.id.img_xin_fen))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_yes)

        findViewById<TextView>(R.id.type).setTextColor(context!!.resources.getColor(R.color.text_color))

        findViewById<TextView>(R.id.type).text = "开"
    }

    /**
     * Sends a control command: param is the JSON text built by setonCline or showQuitePopup2, eiid
     * is the id passed in, and the post goes to equipmentContral/contral. The reply's msg is shown
     * as a toast; the local frontEndColor and highlights were changed before this call and are not
     * touched here.
     */
    private fun httpRequest3(param: String, id: String) {
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/contral").toString()
        LogUtil.e(url!!)

        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("eiid", id))
        list.add(RequestParameter("param", param))

        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(list).formPost().url(url).tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        val jsStr = JSONObject(t.toString())
                        val code = jsStr.getInt("code")
                        val msg = jsStr.getString("msg")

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

    /**
     * Handles an exception thrown on a success path. The body's code is read as text and parsed as
     * an integer: 401 opens LoginActivity, any other number goes to handleException with the
     * original exception, and a body that is not JSON, lacks code or has a non-numeric code goes
     * there with the parse exception. Example: {"code":401} leads to goLoginActivity.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsStr = JSONObject(t)
            val code = jsStr.getString("code")
            if (Integer.parseInt(code) == 401) {
                goLoginActivity()
            } else {
                handleException(t, e)
            }
        } catch (e1: Exception) {
            handleException(t, e1)
        }
    }

    /**
     * Dismisses the dialog, shows the data-error toast through exception, and prints the stack
     * trace.
     */
    private fun handleException(t: Any?, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Opens LoginActivity and finishes this screen; onDestroy then undoes the EventBus
     * registration.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        (context as XinFenActivity).finish()
    }


    /**
     * Used for OkHttp's onFailure: dismisses the dialog, shows the connection-failure toast and
     * logs the IOException.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        val msg: String = "链接服务器失败"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        val error: String = "onFailure:$e"
        LogUtil.e(error)
    }

    /**
     * Used for onError: dismisses the dialog, shows a toast, and logs the
     * network_request_exception string followed by the code.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(context!!.resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        val error: String = context!!.resources.getString(R.string.data_exception)
        LogUtil.e(error)
    }

    /**
     * Only dismisses the dialog. Each success path calls it last, so a throw earlier in the path
     * skips it and p401's branches handle the rest.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }
}
