/*
 * Loads the regions that hold equipment of the type named in the launching intent, then the
 * equipment of the selected region, and shows one device's on/off state in a detail panel with a
 * toggle button. Control runs from initView to httpRequest and hqhttp, which selects the first
 * region and calls httpRequest2; hqhttp2 then selects the first device, draws it through
 * initYinXiang and posts the device ids through sedMsg as an EventBus event. Device updates arrive
 * as EventBus events and are merged into the shared rows list, which the equipment adapter and the
 * current index also rely on. Toggling calls httpRequest3 on the control endpoint, and every
 * request ends in succeed, error, failure or p401, which dismiss the progress indicator except
 * when p401 opens the login screen.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.app.Activity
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

/**
 * 音箱
 */
class YinXiangActivity : BaseActivity() {

   /**
    * Title text taken from the intent extra "type"; initView dereferences it with !!, so the extra
    * is required.
    */
   private var type1: String? = null
    private var context = this@YinXiangActivity

    /**
     * Index into rows of the device shown in the detail panel; reset to 0 on every equipment load,
     * set on item click, and compared in eventBus to decide whether to redraw.
     */
    private var current = 0
    private var ishand = false
    /**
     * True only while the shown device has state 1 (set in initYinXiang); the toggle button
     * refuses to act otherwise, and an empty region clears it.
     */
    private var isOnline = false

    /**
     * token and piid come from the "login_info" preferences with "" as default; id_2 is the intent
     * extra "id" and is sent as typeId by both list requests.
     */
    private var token: String? = null
    private var piid: String? = null
    private var id_2: String? = null

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null

    /**
     * Equipment of the selected region, replaced by each hqhttp2; stays null until the first
     * equipment response, which eventBus checks before touching it.
     */
    private var rows: MutableList<EquipmentByRegionalBean.Row>? = null

    private var adapter: EquipmentAdapter? = null

    /**
     * One layout manager instance, attached to recyclerView5 again on every equipment load.
     */
    private val manager: AutoFixLayoutManager = AutoFixLayoutManager()
    override fun getContentViewID(): Int {
        return R.layout.activity_yin_xiang
    }

    override fun initView() {
        // Registration here is paired with unregister in onDestroy, so PrintMsgEvents reach
        // eventBus for the activity's whole life.
        EventBus.getDefault().register(this)
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        id_2 = intent.getStringExtra("id")
        type1 = intent.getStringExtra("type")
        // A missing "type" extra throws here; a missing "id" extra throws later at id_2!! in
        // httpRequest.
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = type1!!
        val relativeLayout3 = findViewById<RelativeLayout>(R.id.relativeLayout3)
        // relativeLayout3 stays visible until hqhttp2 receives a non-empty equipment list; an
        // empty region leaves it shown.
        relativeLayout3.visibility = View.VISIBLE

        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The progress indicator shown here is dismissed by whichever of succeed, error, failure
        // or the Exception helper ends the request.
        LogUtil.showProgress(context as AppCompatActivity)
        httpRequest()
    }


    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        // Type 11 carries one device's new values in msg.bean; type 15 asks for the device ids to
        // be posted again.
        if (msg.type == 11) {
            // bean is dereferenced before the rows check, so a type 11 event must carry a bean
            // even when no equipment has loaded.
            val bean = msg.bean!!
            if (rows == null) return

            for (i in rows!!.indices) {
                if (rows!![i].id == bean.id) {
                    // Only non-null fields overwrite: a bean with state 2 and null frontEndColor
                    // keeps the row's colour value and sets its state to 2.
                    rows!![i].frontEndColor = if (bean.frontEndColor == null) rows!![i].frontEndColor else bean.frontEndColor
                    rows!![i].state = if (bean.state == null) rows!![i].state else bean.state
                    // The detail panel is redrawn only when the update matches the device on show;
                    // other rows refresh through the adapter below.
                    if (current == i) {
                        initYinXiang(rows!!, i)
                    }
                }
            }
            adapter?.updateDta(rows!!)
        } else if (msg.type == 15) {
            try {
                LogUtil.e("长连接重新连接发送数据")
                // Before the first equipment load rows is null, so rows!! throws; the catch logs
                // it and nothing is sent.
                sedMsg(rows!!)
            } catch (e: Exception) {
                LogUtil.e("长连接重新连接发送数据异常")
            }

        }
    }

    /**
     * Requests the regions for this type; any exception while handling the body, parse failures
     * included, hands the raw body to p401.
     */
    private fun httpRequest() {
        val url = StringBuffer().append(HttpUrl.Http(context))
                .append("equipmentInfo/queryEquipmentTypeRegional")
                .toString()
        LogUtil.e(url)
        val list = java.util.ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("typeId", id_2!!))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        LogUtil.e(t.toString())
                        try {
                            hqhttp(t)
                            // succeed runs after hqhttp has already started httpRequest2, so the
                            // indicator is dismissed while the equipment request is still pending.
                            succeed()
                        } catch (e: Exception) {
                            p401(t, e)
                        }

                    }

                    override fun onError(code: Int) {
                        error(code)
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        failure(e)
                    }

                })
    }

    /**
     * A null rows field throws here and lands in p401 through the caller; an empty list sets up
     * neither list and requests nothing.
     */
    private fun hqhttp(t: String) {
        val t1 = Gson().fromJson(t, MonitoringAreaBean::class.java)
        val rows = t1.rows
        if (!rows!!.isEmpty()) {
            for (i in rows.indices) {
                rows[i].click = false
            }
            // The first region is marked selected so its equipment loads without a tap.
            rows[0].click = true
            findViewById<RecyclerView>(R.id.recyclerView4).layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
            var adapter = MonitoringAreaAdapter(rows, context)
            findViewById<RecyclerView>(R.id.recyclerView4).adapter = adapter
            httpRequest2(rows[0].id!!)
            adapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View?, position: Int) {
                    // Clears every region's flag, marks the tapped one, shows progress and reloads
                    // the equipment for that region.
                    val rows = adapter.data
                    for (i in rows.indices) {
                        rows[i].click = false
                    }
                    rows[position].click = true
                    adapter.updateDta(rows)
                    LogUtil.showProgress(context as AppCompatActivity)
                    httpRequest2(rows[position].id!!)
                }
            })
        }
    }

    /**
     * Sends piid, regionalId and typeId; the response replaces rows through hqhttp2.
     */
    private fun httpRequest2(id: String) {
        val url = StringBuffer().append(HttpUrl.Http(context))
                .append("equipmentInfo/queryEquipmentBy")
                .toString()
        LogUtil.e(url)
        val list = java.util.ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("regionalId", id))
        list.add(RequestParameter("typeId", id_2!!))

        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost()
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

                    override fun onFailure(call: Call?, e: IOException?) {
                        failure(e)
                    }

                })
    }

    @Throws(JSONException::class)
    private fun hqhttp2(t: String) {
        val monitoringAreaBean = Gson().fromJson(t, EquipmentByRegionalBean::class.java)
        // A null rows field throws here and the body goes to p401.
        rows = monitoringAreaBean.rows!!
        if (!rows!!.isEmpty()) {
            // Each load resets the selection to the first device before drawing it and posting the
            // new id list.
            current = 0
            initYinXiang(rows!!, 0)
            sedMsg(rows!!)
            manager.setAutoMeasureEnabled(true)
            findViewById<RecyclerView>(R.id.recyclerView5).layoutManager = manager
            adapter = EquipmentAdapter(rows!!, context)
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = adapter
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE

            // Keeps current in step with the tapped row so a type 11 event redraws the right
            // device.
            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    current = position
                    val rows = adapter!!.data
                    initYinXiang(rows, position)
                    adapter!!.updateDta(rows)
                }
            })
        } else {
            // rows is left as the empty list, so later type 11 events match nothing and a type 15
            // resend sends nothing.
            isOnline = false
            findViewById<RecyclerView>(R.id.recyclerView5).adapter = null
        }
    }

    @Throws(JSONException::class)
    private fun sedMsg(rows: MutableList<EquipmentByRegionalBean.Row>?) {
        if (!rows!!.isEmpty()) {
            val ids = JSONArray()
            val data = JSONArray()
            val json = JSONObject()
            for (i in rows.indices) {
                ids.put(rows[i].id)
            }
            val json1 = JSONObject()
            json1.put("type", "six")
            json1.put("ids", ids)
            data.put(json1)
            if (!data.isNull(0)) {
                json.put("clientId", HttpUrl.URL_ID)
                json.put("data", data)
                // Posted as event type 13 with the JSON text and no bean.
                EventBus.getDefault().post(PrintMsgEvent(13, json.toString(), null))
            }
        }
    }

    /**
     * Clears every click flag through indice, then marks only the shown row.
     */
    private fun initYinXiang(rows: MutableList<EquipmentByRegionalBean.Row>, position: Int) {
        indice(rows)
        rows[position].click = true
        // State 1 is online: frontEndColor 1 draws open, 2 draws guan, anything else shows the
        // error button and "异常". State 2 draws offline with hint colour and "离线"; any other state,
        // null included, draws offline with red "异常".
        when (rows[position].state) {
            1 -> {
                isOnline = true
                when (rows[position].frontEndColor) {
                    1 -> {
                        open()
                    }
                    2 -> {
                        guan()
                    }
                    else -> {
                        val button = findViewById<ImageView>(R.id.button)
                        button.setImageResource(R.mipmap.img_type_error)
                        val findViewById = findViewById<TextView>(R.id.type)
                        findViewById.text = "异常"
                    }
                }
            }

            2 -> {
                isOnline = false
                offline()
                val type = findViewById<TextView>(R.id.type)
                type.setTextColor(resources.getColor(R.color.text_hint_color))
                type.text = "离线"
            }
            else -> {
                isOnline = false
                offline()
                val findViewById = findViewById<TextView>(R.id.type)
                findViewById.text = "异常"
                findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.red))
            }
        }
        // The button listener is replaced on every call, so it always acts on the list and
        // position last drawn.
        setonCline(rows, position)
    }

    /**
     * With frontEndColor 2 a tap draws open, stores 1 and sends {"value":1}; any other value draws
     * guan, stores 2 and sends {"value":0}.
     */
    private fun setonCline(rows: MutableList<EquipmentByRegionalBean.Row>, position: Int) {
        findViewById<ImageView>(R.id.button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isOnline) {
                    val frontEndColor = rows[position].frontEndColor
                    val id = rows[position].id!!
                    val value: Int
                    val json = JSONObject()
                    if (frontEndColor == 2) {
                        open()
                        value = 1
                        rows[position].frontEndColor = 1
                    } else {
                        guan()
                        value = 0
                        rows[position].frontEndColor = 2
                    }
                    // The row and adapter change before the request is sent; the server's reply is
                    // only shown as a toast.
                    adapter!!.updateDta(rows)
                    json.put("value", value)
                    httpRequest3(json.toString(), id)
                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    /**
     * Resets the selection flag on every row of the given list.
     */
    private fun indice(rows: MutableList<EquipmentByRegionalBean.Row>) {
        for (i in rows.indices) {
            rows[i].click = false
        }
    }

    /**
     * Draws the off image and button and sets the label to "关".
     */
    private fun guan() {
        Glide.with(context).load(R.mipmap.img_yinxiang_no).into(findViewById<ImageView>(R.id.img_yinxiang))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_no)
        findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_color))
        val findViewById = findViewById<TextView>(R.id.type)
        findViewById.text = "关"
    }

    /**
     * Draws the on image and button and sets the label to "开".
     */
    private fun open() {
        Glide.with(context).load(R.mipmap.img_yinxiang_yes).into(findViewById<ImageView>(R.id.img_yinxiang))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_yes)
        findViewById<TextView>(R.id.type).setTextColor(resources.getColor(R.color.text_color))
        val findViewById = findViewById<TextView>(R.id.type)
        findViewById.text = "开"
    }

    /**
     * Sets only the images; initYinXiang sets the label and its colour afterwards.
     */
    private fun offline() {
        Glide.with(context).load(R.mipmap.img_yinxiang_no).into(findViewById<ImageView>(R.id.img_yinxiang))
        findViewById<ImageView>(R.id.button).setImageResource(R.mipmap.img_type_error)
    }

    /**
     * Sends the device id as eiid and the JSON built in setonCline as param.
     */
    private fun httpRequest3(toString: String, id: String) {
        val url = StringBuffer().append(HttpUrl.Http(context))
                .append("equipmentContral/contral")
                .toString()
        LogUtil.e(url)
        val list = java.util.ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("eiid", id))
        list.add(RequestParameter("param", toString))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        LogUtil.e(t)
                        try {
                            val json = JSONObject(t.toString())
                            // getInt throws when "code" is missing or not an integer, which hands
                            // the body to p401; otherwise "msg" is shown as a toast.
                            json.getInt("code")
                            val msg = json.getString("msg")
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            succeed()
                        } catch (e: Exception) {
                            p401(t, e)
                        }

                    }

                    override fun onError(code: Int) {
                        error(code)
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        failure(e)
                    }

                })
    }

    /**
     * A body with "code":"401" or 401 opens login; any other code, a non-numeric code or an
     * unparsable body goes to the Exception helper.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val json = JSONObject(t)
            val code = json.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e: Exception) {
            Exception(t, e)
        }
    }

    /**
     * Dismisses progress, shows the data-error toast through exception and prints the stack trace
     * of the original exception.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Opens the login screen and finishes this activity; progress is not dismissed on this path.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    /**
     * Handles a request that never got a response, such as a connection error.
     */
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Handles a response the client reports as an error code; the code is only logged.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Shows the data-error toast; t is accepted but not used.
     */
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }


    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        // ishand is true only between onResume and onPause.
        ishand = false
        super.onPause()
    }

    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, matching the register call in initView.
        EventBus.getDefault().unregister(this)
        LogUtil.e("--------------onDestroy----")
        super.onDestroy()
    }


}
