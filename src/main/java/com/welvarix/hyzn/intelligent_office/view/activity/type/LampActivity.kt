/*
 * Shows the devices of one type, named by the "id" and "type" intent extras, grouped by area, and
 * lets the user switch or dim the selected device. initView reads the token and piid and calls
 * httpRequest, whose result goes to hqhttp. hqhttp builds the horizontal area list and requests
 * the first area's devices with httpRequest2. hqhttp2 stores them in rows, selects index 0 through
 * initLamp, announces the device ids with sedMsg and binds the device grid. User actions change
 * rows in place and send commands with httpRequest3. EventBus events merge pushed device state
 * into rows, while rows, current, isOnline and adapter are the state all these paths share.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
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
import kotlinx.android.synthetic.main.activity_lamp.*
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LampActivity : BaseActivity() {

    private var context = this@LampActivity

    private var edit: SharedPreferences.Editor? = null

    private var sharedPreferencesLogin: SharedPreferences? = null

    /**
     * The token and piid are read with an empty default, so after initView they are non-null and
     * the `!!` in every request builder holds.
     */
    private var token: String? = null
    private var piid: String? = null

    /**
     * Type id from the "id" intent extra; both list queries send it as typeId.
     */
    private var id_2: String? = null
    /**
     * Devices of the selected area, replaced on each successful httpRequest2. EquipmentAdapter is
     * given this same list, so in-place field changes appear after updateDta.
     */
    private var rows: List<EquipmentByRegionalBean.Row>? = null

    private var adapter: EquipmentAdapter? = null
    /**
     * One layout manager instance is reassigned to recyclerView5 each time an area's devices load.
     */
    private var manager = AutoFixLayoutManager()

    /**
     * Index in rows of the device shown in the detail panel. It is reset to 0 for each new area
     * and read by eventBus to decide whether a push must redraw the panel.
     */
    private var current = 0

    //true while the activity is resumed
    private var ishand = false

    /**
     * Set by setLamp from the selected device's state. The seek bar release and the img click only
     * send commands while it is true.
     */
    private var isOnline = false

    override fun getContentViewID(): Int {
        return R.layout.activity_lamp
    }

    override fun initView() {

        // Registration lets eventBus receive PrintMsgEvent on the main thread; onDestroy
        // unregisters.
        EventBus.getDefault().register(this)

        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        id_2 = intent.getStringExtra("id")
        val type = intent.getStringExtra("type")

        // A missing "type" extra throws here.
        toolbar_title.text = type!!

        // This overlay stays visible until hqhttp2 receives a non-empty device list.
        relativeLayout3.visibility = RelativeLayout.VISIBLE

        back.setOnClickListener {
            finish()
        }

        // Each request path ends in succeed, error, failure or exception, and each of these
        // dismisses this progress.
        LogUtil.showProgress(context)
        httpRequest()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        // Type 11 carries one device's pushed state. Each null field in the push keeps the row's
        // old value.
        if (msg.type == 11) {

            val bean = msg.bean!!

            // If a push arrives before the device list has loaded, rows is null, and nothing is
            // updated.
            val size = rows?.size ?: 0
            for (index in 0 until size) {
                if (rows!![index].id == bean.id) {
                    // Example: a push with frontEndColor 2 and jobInfo null sets the matching
                    // row's frontEndColor to 2 and leaves jobInfo unchanged.
                    rows!![index].frontEndColor = (
                        bean.frontEndColor ?: rows!![index].frontEndColor)
                    rows!![index].jobInfo = bean.jobInfo ?: rows!![index].jobInfo
                    //update    UI
                    if (current == index) {
                        setLamp(rows!!, index)
                    }

                }
            }

            // The grid is refreshed once after all matches are merged, whether or not the selected
            // device changed.
            rows?.let { adapter?.updateDta(it) }

        } else if (msg.type == 15) {

            try {

                LogUtil.e("长连接重新连接发送数据")
                // Type 15 resends the current device ids. If no list has loaded yet, `rows!!`
                // throws and the catch only logs.
                sedMsg(rows!!)

            } catch (e: Exception) {
                LogUtil.e("长连接重新连接发送数据异常")
            }
        }
    }

    /**
     * Form-POSTs piid and typeId with the token header; the body is parsed as a MonitoringAreaBean
     * by hqhttp.
     */
    private fun httpRequest() {

        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentTypeRegional")
                .toString()

        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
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
                    val data = t.toString()

                    LogUtil.e(data)

                    try {

                        // Any exception from parsing or from building the views goes to p401,
                        // which checks the body for a 401 code.
                        hqhttp(t)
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
     * If rows is null, `!!` throws into p401. An empty area list shows nothing and requests no
     * devices.
     */
    private fun hqhttp(t: String) {
        val bean = Gson().fromJson(t, MonitoringAreaBean::class.java)

        val rows = bean.rows!!
        if (rows.isNotEmpty()) {

            val size = rows.size
            for (index in 0 until size) {
                // All flags are cleared before the first one is set, so exactly one area is
                // highlighted.
                rows[index].click = false
            }
            rows[0].click = true

            val adapter = MonitoringAreaAdapter(rows, context)
            recyclerView4.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
            recyclerView4.adapter = adapter

            // Devices of the first area load at once, without a click.
            httpRequest2(rows[0].id!!)

            adapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View?, position: Int) {
                    // An area click moves the highlight, shows progress and reloads the device
                    // list for that area. rows is replaced when the answer arrives.
                    val data = adapter.data

                    val size = data.size
                    for (index in 0 until size) {
                        data[index].click = false
                    }
                    data[position].click = true
                    adapter.updateDta(data)

                    LogUtil.showProgress(context)
                    httpRequest2(data[position].id!!)

                }
            })
        }
    }


    /**
     * Form-POSTs piid, regionalId and typeId; hqhttp2 handles the body.
     */
    private fun httpRequest2(id: String) {

        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentBy")
                .toString()

        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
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
                    val data = t.toString()

                    LogUtil.loge(data)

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

    /**
     * An empty device list unbinds the device list and leaves no device to control; the loading
     * overlay stays as it was.
     */
    private fun hqhttp2(t: String) {
        val bean = Gson().fromJson(t, EquipmentByRegionalBean::class.java)

        rows = bean.rows
        // A null rows field in the body makes `rows!!` throw into p401.
        if (rows!!.isNotEmpty()) {

            current = 0

            initLamp(rows!!, 0)

            // The new list's ids are announced on every area load, and again on type-15 events.
            sedMsg(rows!!)

            manager.setAutoMeasureEnabled(true)
            recyclerView5.layoutManager = manager
            adapter = EquipmentAdapter(rows!!, context)
            recyclerView5.adapter = adapter

            relativeLayout3.visibility = RelativeLayout.GONE

            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    // current must follow the click so that type-11 pushes redraw the right
                    // device. initLamp also rebinds the controls to this position.
                    current = position
                    val data = adapter!!.data
                    initLamp(data, position)
                    adapter!!.updateDta(data)
                }
            })
        } else {
            isOnline = false
            recyclerView5.adapter = null
        }
    }


    /**
     * Builds {"clientId": …, "data": [{"type": "six", "ids": [...]}]} and posts it as a type-13
     * PrintMsgEvent. Example: rows with ids "a" and "b" give "ids": ["a","b"]. An empty list posts
     * nothing.
     */
    private fun sedMsg(rows: List<EquipmentByRegionalBean.Row>) {

        if (rows.isNotEmpty()) {

            val jsonArray = JSONArray()
            val json = JSONArray()
            val json2 = JSONObject()

            val size = rows.size
            for (index in 0 until size) {
                jsonArray.put(rows[index].id)
            }

            val json3 = JSONObject()
            json3.put("type", "six")
            json3.put("ids", jsonArray)
            json.put(json3)

            if (!json.isNull(0)) {
                json2.put("clientId", HttpUrl.getURL_ID())
                json2.put("data", json)

                EventBus.getDefault().post(PrintMsgEvent(13, json2.toString(), null))
            }
        }


    }

    /**
     * Marks the chosen row, fills the panel and replaces the seek bar and img listeners. Every
     * call therefore leaves controls that act only on this rows list and position.
     */
    private fun initLamp(rows: List<EquipmentByRegionalBean.Row>, position: Int) {

        indice(rows)
        rows[position].click = true

        //set data
        setLamp(rows, position)

        // Local to this selection. It is taken from the bar when a touch starts and then changes
        // on user drags, so a touch released without moving sends the current brightness.
        var progressValue = 0

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                // Only user drags update the label and the saved value; programmatic progress
                // changes made by setLamp or the img click are ignored.
                if (fromUser) {
                    progressValue = seekBar!!.progress
                    val p = progressValue.toString() + "%"
                    luminance.text = p
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                progressValue = seekBar!!.progress
            }

            // On release, 0 turns the device off and any other value turns it on. Either way
            // {"value": progressValue} is sent. Example: releasing at 35 sets frontEndColor 1,
            // calls open and sends {"value":35}. jobInfo is not updated here.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                if (isOnline) {

                    LogUtil.e("$progressValue%---111")

                    if (progressValue == 0) {
                        rows[position].frontEndColor = 2
                        guan() //关
                    } else {
                        rows[position].frontEndColor = 1
                        open() //开
                    }

                    // The id is read from the adapter's list at the same position, not from the
                    // captured rows.
                    val id = adapter!!.data[position].id!!

                    LogUtil.e("onSeekBarChange  progress1=$progressValue==position=$position")

                    val json = JSONObject()
                    try {
                        json.put("value", progressValue)
                        httpRequest3(json.toString(), id)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } else {
                    Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
                }
            }
        })

        img.setOnClickListener {
            if (isOnline) {

                // A null frontEndColor on the selected row throws here.
                val modelgroup = rows[position].frontEndColor!!

                val id = rows[position].id!!
                val json = JSONObject()

                // For typeRecognition "105" the value sent is 1 or 0, chosen by whether
                // frontEndColor is 2, and the seek bar is left alone. Example: frontEndColor 2
                // sends {"value":1} and stores frontEndColor 1 and jobInfo "80".
                if ("105" == rows[position].typeRecognition.toString()) {

                    var value = 0

                    if (modelgroup == 2) {

                        value = 1

                        open() //开

                        rows[position].frontEndColor = 1
                        rows[position].jobInfo = "80"


                    } else {

                        value = 0

                        guan() //关

                        rows[position].frontEndColor = 2
                        rows[position].jobInfo = "0"

                    }

                    LogUtil.e(value.toString())

                    json.put("value", value)

                    httpRequest3(json.toString(), id)

                } else {

                    // For other types, frontEndColor 1 sends 0 and turns the device off. Any other
                    // value sends 80 and turns it on, and the seek bar and label are moved to
                    // match.
                    try {
                        var value = 0
                        if (modelgroup == 1) {
                            luminance.text = "亮度" + value + "%"
                            seekBar.progress = value

                            guan() //关

                            rows[position].frontEndColor = 2
                            rows[position].jobInfo = "0"

                        } else {
                            value = 80

                            open() //开

                            luminance.text = "亮度" + value + "%"
                            seekBar.progress = value

                            rows[position].frontEndColor = 1
                            rows[position].jobInfo = "80"
                        }
                        json.put("value", value)

                        httpRequest3(json.toString(), id)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                // Rows are updated and the panel redrawn before the request answers. The response
                // only shows its msg and does not undo these changes.
                adapter!!.updateDta(rows)
            } else {
                Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Draws the selected device's panel from its typeRecognition, state, frontEndColor and
     * jobInfo, and sets isOnline as a side effect.
     */
    private fun setLamp(rows: List<EquipmentByRegionalBean.Row>, position: Int) {

        val typeRecognition = rows[position].typeRecognition

        // Only "107" shows the brightness row, and it treats jobInfo as an integer percent. A null
        // or non-numeric jobInfo throws. Example: jobInfo "45" sets the label and the bar to 45.
        if (typeRecognition == "107") {

            ll3.visibility = View.VISIBLE
            luminance.text = "亮度" + rows[position].jobInfo + "%"
            seekBar.progress = (rows[position].jobInfo!!).toInt()

        } else {
            ll3.visibility = View.GONE
        }

        //设置属性
        when (rows[position].state) {
            // State 1 means online only when frontEndColor is 1 or 2. Any other color is drawn as
            // an error and clears isOnline.
            1 -> {

                isOnline = true

                when (rows[position].frontEndColor) {
                    1 -> {
                        open() //开

                        if (typeRecognition == "107") {
                            ll3.visibility = View.VISIBLE
                            luminance.text = "亮度" + rows[position].jobInfo + "%"
                            seekBar.progress = (rows[position].jobInfo!!).toInt()
                        } else {
                            ll3.visibility = View.GONE
                        }
                    }
                    2 -> { //关

                        guan()

                        if (typeRecognition == "107") {
                            ll3.visibility = View.VISIBLE
                            luminance.text = "亮度" + rows[position].jobInfo + "%"
                            seekBar.progress = (rows[position].jobInfo!!).toInt()
                        } else {
                            ll3.visibility = View.GONE
                        }
                    }
                    else -> {
                        ll3.visibility = View.GONE
                        isOnline = false
                        img.setImageResource(R.mipmap.img_type_error)
                        type.text = "异常"
                    }
                }
            }
            // For state 2 and any other value, the brightness row is hidden and the controls are
            // disabled through isOnline.
            2 -> {
                isOnline = false
                img.setImageResource(R.mipmap.img_type_error)
                type.setTextColor(
                    resources.getColor(
                        R.color.text_hint_color
                    )
                )
                type.text = "离线"
                ll3.visibility = View.GONE
            }
            else -> {
                ll3.visibility = View.GONE
                isOnline = false
                img.setImageResource(R.mipmap.img_type_error)
                type.text = "异常"
                type.setTextColor(resources.getColor(R.color.red))
            }
        }
    }

    /**
     * Sets the lamp picture, the status icon and the status text for the off look; open below does
     * the same for the on look.
     */
    private fun guan() {
        Glide.with(context).load(R.mipmap.img_lamp_no).into(img_lamp)

        img.setImageResource(R.mipmap.img_type_no)
        type.setTextColor(
            resources.getColor(
                R.color.text_color
            )
        )
        type.text = "关"
    }

    private fun open() {
        Glide.with(context).load(R.mipmap.img_lamp_yes).into(img_lamp)

        img.setImageResource(R.mipmap.img_type_yes)
        type.setTextColor(resources.getColor(R.color.text_color))
        type.text = "开"
    }

    /**
     * Clears the click flag on every row, so that initLamp can then mark only the selected one.
     */
    private fun indice(rows: List<EquipmentByRegionalBean.Row>) {
        val size = rows.size
        for (index in 0 until size) {
            rows[index].click = false
        }
    }

    /**
     * Form-POSTs piid, the device id as eiid and the JSON command string as param. The reply's msg
     * is shown as a toast.
     */
    private fun httpRequest3(str: String, id: String) {

        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/contral")
                .toString()
        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("eiid", id))
        list.add(RequestParameter("param", str))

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

                        // A body without an int "code" or a string "msg" throws into p401.
                        val jsonObject = JSONObject(t.toString())
                        val code = jsonObject.getInt("code")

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

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    /**
     * A body whose "code" parses to 401 opens the login screen. Any other code, or a body that is
     * not JSON, goes to the Exception helper. Example: {"code":401} yields "401" from getString
     * and 401 from toInt, so it goes to login.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e1: Exception) {
            Exception(t, e1)
        }
    }

    /**
     * Dismisses the progress, shows the data-error toast through exception and prints the stack
     * trace.
     */
    private fun Exception(t: String, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        // Finishing this activity keeps Back from returning here once the user is sent to login.
        context.finish()
    }

    /**
     * Called on transport failure. error below handles a callback error code, and both dismiss the
     * progress before showing their toast.
     */
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(t: String) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        val msg = resources.getString(R.string.data_exception)
        LogUtil.e(msg)
    }

    private fun succeed() {
        LogUtil.dismissProgress(context)
    }


    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        // ishand is set before super.onPause, mirroring onResume, which sets it after
        // super.onResume.
        ishand = false
        super.onPause()
    }

    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()
    }

    override fun onDestroy() {
        // Unregistering balances the registration in initView, so no event reaches a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        LogUtil.e("--------------onDestroy----")
        super.onDestroy()
    }

}
