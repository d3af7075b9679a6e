/*
 * Shows the devices of one type, grouped by region, and lets the user switch the selected device
 * or send it a hold command. initView reads the login token and piid, then httpRequest loads the
 * regions. hqhttp builds the region strip and loads the first region's devices through
 * httpRequest2. hqhttp2 stores them in rows, draws the first one with initDoor and posts a
 * subscription message through sedMsg, while eventBus patches rows from pushed updates. rows,
 * current, isOnline and adapter are shared by all of these, and open/guan read rows[current], so
 * current must be set before initDoor runs. Every request ends in succeed or in one of the error
 * helpers, and each of these closes the progress dialog.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.type

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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

import java.io.IOException
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_door.*

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 门禁
 */
class DoorActivity : BaseActivity() {
    /**
     * Kept as a field so the anonymous callbacks can reach the activity; the casts of it to
     * Activity or AppCompatActivity always succeed because it is this.
     */
    private var context: DoorActivity = this
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var id: String? = null
    private var token: String? = null
    private var piid: String? = null
    /**
     * Written only by initDoor; the click and long-click handlers check it before sending any
     * command.
     */
    private var isOnline = false//设备是否在线
    /**
     * Device list of the region selected last: hqhttp2 replaces it, eventBus edits its elements in
     * place, and open/guan index it with current.
     */
    private var rows: MutableList<EquipmentByRegionalBean.Row>? = null
    private var ishand = false
    private var adapter: EquipmentAdapter? = null
    override fun getContentViewID(): Int {
        return R.layout.activity_door
    }

    /**
     * Registers with EventBus before any request, so pushed updates are not lost. The starting
     * intent must carry an "id" extra, because the request methods dereference it with !!; "type"
     * is only shown as the title.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        id = intent.getStringExtra("id")
        type1 = intent.getStringExtra("type")
        toolbar_title.text = type1
        relativeLayout3.visibility = View.VISIBLE
        back.setOnClickListener { finish() }
        // This progress dialog stays up until succeed, failure, error or the Exception helper
        // dismisses it.
        LogUtil.showProgress(context as AppCompatActivity)
        httpRequest()
    }

    override fun onResume() {
        super.onResume()
        LogUtil.e("--------------onResume----")
        ishand = true
    }

    /**
     * Type 11 merges one pushed device into rows by id, where null fields in the pushed bean keep
     * the old values. The big panel is redrawn only when the match is the current row. Example:
     * the bean matches rows[2] with state 2 and frontEndColor null; rows[2].state becomes 2, its
     * color stays, and if current is 2 the panel shows 离线. Type 15 resends the subscription, and
     * while rows is still null the !! throws and the catch only logs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus(msg: PrintMsgEvent) {
        if (msg.type == 11) {
            val bean = msg.bean!!
            if (rows == null) return
            for (i in rows!!.indices) {
                if (rows!![i].id== bean.id) {
                    rows!![i].frontEndColor=if (bean.frontEndColor==null)rows!![i].frontEndColor else bean.frontEndColor
                    rows!![i].state=if (bean.state==null)rows!![i].state else bean.state
                    if (current==i)  initDoor(rows!!,i)
                }
            }
            // Refreshes the grid even when no id matched; the safe call skips this when no device
            // grid has been built yet.
            adapter?.updateDta(rows!!)
        }else if(msg.type==15){
            try {
                LogUtil.e("长连接重新连接发送数据")
                sedMsg(rows!!)
            }catch (e:Exception){
                LogUtil.e("长连接重新连接发送数据异常")
            }

        }
    }

    /**
     * Index into rows of the device shown in the big panel; it is reset to 0 on every region load
     * and set by a tap in the device grid.
     */
    private var current = 0
    private var type1: String? = null
    /**
     * Posts piid and typeId, the intent "id", with the token header. Any exception while parsing
     * the reply goes to p401, which chooses between the login screen and a data-error toast.
     */
    private fun httpRequest() {
        val url = StringBuffer()
                .append(HttpUrl.Http(context))
                .append("equipmentInfo/queryEquipmentTypeRegional")
                .toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("typeId", id!!))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost().url(url).tag("1").build()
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
     * Here the local rows are regions and hide the device field rows. Only the first region is
     * marked clicked, the regions are laid out as a single horizontal row, and that region's
     * devices are requested at once. An empty list builds nothing and sends no device request.
     */
    private fun hqhttp(t: String) {
        val data = Gson().fromJson(t, MonitoringAreaBean::class.java)
        val rows = data.rows!!
        if (rows.size > 0) {
            for (i in rows.indices) rows[i].click = false
            rows[0].click = true
            recyclerView4.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
            val adapter = MonitoringAreaAdapter(rows, context as Activity)
            recyclerView4.adapter = adapter
            val id1 = rows[0].id!!
            httpRequest2(id1)
            // A tap clears every click flag on the adapter's own list, marks the tapped region,
            // shows the progress dialog and reloads devices for that region.
            adapter.setOnItemClickLitener(object : MonitoringAreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(view: View?, position: Int) {
                    val data = adapter.data
                    for (i in data.indices) {
                        data[i].click = false
                    }
                    data[position].click = true
                    adapter.updateDta(data)
                    LogUtil.showProgress(context as AppCompatActivity)
                    val id = data[position].id!!
                    httpRequest2(id)
                }
            })
        }
    }

    /**
     * The request has the same shape as httpRequest, plus regionalId, so it returns the devices of
     * one region for this type.
     */
    private fun httpRequest2(id1: String) {
        val url = StringBuffer()
                .append(HttpUrl.Http(context))
                .append("equipmentInfo/queryEquipmentBy")
                .toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("regionalId", id1))
        list.add(RequestParameter("typeId", id!!))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost().url(url).tag("1").build()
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
     * Replaces rows with the new region's devices. current is set to 0 before initDoor because
     * open/guan read rows[current]. sedMsg then subscribes every device id in the region. An empty
     * list removes the grid and unbinds the big button, so the previous region's closures no
     * longer send commands.
     */
    private fun hqhttp2(t: String) {
        val data = Gson().fromJson(t, EquipmentByRegionalBean::class.java)
        rows = data.rows!!
        if (rows!!.size > 0) {
            if (rows!![0].typeRecognition == "116") {
                button_tet.visibility = View.GONE
                Glide.with(context).load(R.mipmap.img_elevator_no).into(img_door)
            } else {
                button_tet.visibility = View.VISIBLE
            }
            current = 0
            initDoor(rows!!, 0)
            sedMsg(rows!!)
            // The same AutoFixLayoutManager instance is reused on every load.
            manager.isAutoMeasureEnabled = true
            recyclerView5.layoutManager = manager
            adapter = EquipmentAdapter(rows!!, context as Activity)
            recyclerView5.adapter = adapter
            relativeLayout3.visibility = View.GONE
            // current is updated before initDoor for the same reason as above; the button
            // visibility branch repeats the one used for the first device.
            adapter!!.setOnItemClickLitener(object : EquipmentAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    current = position
                    val data = adapter!!.data!!
                    if (data[position].typeRecognition == "116") {
                        Glide.with(context).load(R.mipmap.img_elevator_no).into(img_door)
                        button_tet.visibility = View.GONE
                    } else {
                        button_tet.visibility = View.VISIBLE
                    }
                    initDoor(data, position)
                    adapter!!.updateDta(data)
                }
            })
        } else {
            recyclerView5.adapter = null
            button!!.setOnClickListener(null)
            button!!.setOnLongClickListener(null)
        }
    }

    /**
     * Builds a message and posts it as event 13 for another subscriber to send. Example: with ids
     * a and b it posts {"clientId":URL_ID,"data":[{"type":"six","ids":["a","b"]}]}. An empty list
     * posts nothing.
     */
    private fun sedMsg(rows: MutableList<EquipmentByRegionalBean.Row>) {
        if (rows.size>0){
            val array = JSONArray()
            val array1 = JSONArray()
            val message = JSONObject()
            for (i in 0 until rows.size)  array.put(rows[i].id)
            val data = JSONObject()
            data.put("type", "six")
            data.put("ids",array)
            array1.put(data)
            if (!array1.isNull(0)) {
                message.put("clientId", HttpUrl.URL_ID)
                message.put("data", array1)
                EventBus.getDefault().post(PrintMsgEvent(13, message.toString(),null))
            }
        }
   }

    private val manager = AutoFixLayoutManager()
    /**
     * Clears all click flags and marks position. State 1 sets isOnline, then frontEndColor 1 calls
     * open, 2 calls guan, and any other value shows 异常 offline. State 2 shows 离线, and any other
     * state, including null, shows 异常 in red. Example: state 1 with frontEndColor 2 gives isOnline
     * true and the text 关. The images come from rows[current], so position should equal current.
     */
    private fun initDoor(row: MutableList<EquipmentByRegionalBean.Row>, position: Int) {
        indice(row)
        row[position].click = true
        val color = row[position].state
        when (color) {
            1 -> {
                isOnline=true
                when (row[position].frontEndColor) {
                    1 -> open()//开
                    2 -> guan()//关
                    else -> {//异常
                        isOnline=false
                        button.setImageResource(R.mipmap.img_type_error)
                        type.text = "异常"
                    }
                }
            }
            2 -> {//离线
                isOnline=false
                button.setImageResource(R.mipmap.img_type_error)
                type.setTextColor(resources.getColor(R.color.text_hint_color))
                type!!.text = "离线"
            }
            else -> {
                isOnline=false
                button.setImageResource(R.mipmap.img_type_error)
                type!!.text = "异常"
                type.setTextColor(resources.getColor(R.color.red))
            }
        }
        // Rebinds the big button to this row; earlier listeners are replaced.
        setonclick(row, position)
    }

    /**
     * The closures capture row and position. A tap on a "116" row always sends value 1 and shows
     * it open. Other rows toggle: frontEndColor 2 sends 1 and stores 1, and any other color sends
     * 0 and stores 2. Example: color 1 calls guan, stores 2 and sends {"value":0}. The row and the
     * UI change before the server replies, and the reply is only shown as a toast.
     */
    private fun setonclick(row: MutableList<EquipmentByRegionalBean.Row>, position: Int) {
        button!!.setOnClickListener {
            if (isOnline){
                val color = row[position].frontEndColor!!
                val id1 = row[position].id!!
                val message = JSONObject()
                try {
                    if (row[position].typeRecognition == "116") {//门梯
                        message.put("value", 1)
                        open()
                    } else {
                        var value = 0
                        if (color == 2) {//关
                            open()
                            row[position].frontEndColor = 1
                            value = 1
                        } else {//开
                            guan()
                            row[position].frontEndColor = 2
                        }
                        message.put("value", value)
                    }
                    adapter!!.updateDta(row)
                    httpRequest3(message.toString(), id1)
                } catch (e: Exception) {
                }
            }else Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
        }
        // Only non-"116" rows open the confirm popup. Returning true consumes the long press, so
        // the click handler does not also fire.
        button!!.setOnLongClickListener {
            if (isOnline){
                val id1 = row[position].id
                if (row[position].typeRecognition != "116"){ gateShowtPopupWindow(id1!!) }
            }else Toast.makeText(context, "设备不在线哦，亲！", Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun indice(rows: MutableList<EquipmentByRegionalBean.Row>) {
        for (i in rows.indices) rows[i].click = false
    }

    /**
     * Picks the elevator or door image from rows[current], not from the row that initDoor was
     * given.
     */
    private fun guan() {
        if (rows!![current].typeRecognition == "116") Glide.with(context).load(R.mipmap.img_elevator_no).into(img_door) else Glide.with(context).load(R.mipmap.img_door_no).into(img_door)
        button!!.setImageResource(R.mipmap.img_type_no)
        type.setTextColor(resources.getColor(R.color.text_color))
        type!!.text = "关"
    }

    private fun open() {
        if (rows!![current].typeRecognition == "116") Glide.with(context).load(R.mipmap.img_elevator_yes).into(img_door) else Glide.with(context).load(R.mipmap.img_door_yes).into(img_door)
        button!!.setImageResource(R.mipmap.img_type_yes)
        type!!.setTextColor(resources.getColor(R.color.text_color))
        type!!.text = "开"
    }

    /**
     * Confirming sends value 2 for the given device id and shows the open state locally without
     * changing its row. The window behind is dimmed to 0.6 while the popup is open and restored to
     * 1 when it is dismissed.
     */
    fun gateShowtPopupWindow(id: String?) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_gate, null)
        val popupWindow = PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val cancel_rb = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView.findViewById<RadioButton>(R.id.save_rb)
        cancel_rb.setOnClickListener { popupWindow.dismiss() }
        save_rb.setOnClickListener {
            popupWindow.dismiss()
            val message = JSONObject()
            try {
                message.put("value", 2)
                open()
                httpRequest3(message.toString(), id!!)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.camera
        popupWindow.showAtLocation(cancel_rb, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener {
            backgroundAlpha(1.0f)
        }
    }

    /**
     * Exactly 1f clears FLAG_DIM_BEHIND and any other value adds it. Setting attributes back on
     * the window applies the new alpha.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = (context as Activity).window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) else context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        (context as Activity).window.attributes = lp
    }

    /**
     * Sends the command JSON as "param" with eiid set to the device id. Only the server's msg is
     * shown; a reply without code and msg goes to p401.
     */
    private fun httpRequest3(command: String, id1: String) {
        val url = StringBuffer()
                .append(HttpUrl.Http(context))
                .append("equipmentContral/contral")
                .toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))
        list.add(RequestParameter("eiid", id1))
        list.add(RequestParameter("param", command))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost().url(url).tag("1").build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        LogUtil.e(t)
                        try {
                            val data = JSONObject(t.toString())
                            val code = data.getInt("code")
                            val msg = data.getString("msg")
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
     * A numeric code of 401 opens the login screen and finishes this activity. Any other code, or
     * a reply that is not JSON with a code, goes to the Exception helper. Example: {"code":500} is
     * read by org.json's getString as "500", so it shows the data-error toast.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (Integer.parseInt(code) == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e1: Exception) {
            Exception(t, e1)
        }
    }

    /**
     * This member hides the kotlin Exception constructor inside the class, so the Exception(t, e)
     * calls in p401 run this helper and do not create an exception.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(t)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        (context as Activity).finish()
    }

    /**
     * Used when the request never reaches the server, for example on an IO failure.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Used when the server answers with an error status; the code is only logged.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * t is accepted but not shown; the toast and the log text are fixed.
     */
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * The success path only closes the dialog; the callers render the data.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }

    /**
     * ishand is true only between onResume and onPause.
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

    /**
     * Matches the register call in initView, so pushed events stop reaching a destroyed activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        LogUtil.e("--------------onDestroy----")
        super.onDestroy()
    }
}
