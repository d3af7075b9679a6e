/*
 * Lets the user pick what an appointment controls, either a set of devices with commands or one
 * scene mode, and hands the choice back to the caller as a JSON string. Each tab sends two
 * asynchronous form posts. The first fetches the appointment's saved details (httpRequest). The
 * second fetches either the device list (httpRequest2) or the mode list (httpRequest4). The
 * responses share the flags isdata, initData and ismodel, and whichever lands second builds the
 * RecyclerView through initData() or initmode(), marking saved items as selected. The tick button
 * returns a result only after that build; request errors all funnel into p401, error or failure,
 * which dismiss the progress dialog.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.adapter.AppointmentTypeAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.NewModelAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AppointmentBean
import com.welvarix.hyzn.intelligent_office.view.bean.AppointmentEquipmentBean
import com.welvarix.hyzn.intelligent_office.view.bean.Detail
import com.welvarix.hyzn.intelligent_office.view.bean.SceneEquipmentBean
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONObject

class AppointmentTypeActivity : BaseActivity(),View.OnClickListener {
    override fun getContentViewID() = R.layout.activity_appointment_type
    private val context = this@AppointmentTypeActivity
    /**
     * Appointment id from the "id" extra, sent as "id" to appoint/selectInfo and appoint/edit.
     */
    private var id_2 = ""
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var token: String? = null
    private var piid: String? = null
    /**
     * 1 shows devices and any other value shows scene modes; the equipment and model tabs
     * overwrite it.
     */
    private var appointmentType = 1
    private var edit: SharedPreferences.Editor? = null
    /**
     * Device rows from equipmentInfo/systemEquipment, given to NewModelAdapter; getIdArr later
     * reads the selection back through adapter.data.
     */
    private val datas = ArrayList<SceneEquipmentBean.Row>()
    /**
     * Saved details of the appointment (objId plus command), used to pre-select matching rows in
     * either tab.
     */
    private val data = ArrayList<Detail>()
    private var adapter: NewModelAdapter? = null
    private var adapter2: AppointmentTypeAdapter? = null
    /**
     * Scene modes from sceneModeInfo/queryModes; null until that response is parsed, which keeps
     * initmode from building.
     */
    private var rows: List<SceneModeBean.Row>? = null
    private var type1 = 0
    private var bean: AppointmentBean.Row? = null
    /**
     * Set once the device list is shown and gates the tick button on the device tab; distinct from
     * the initData() method of the same name.
     */
    private var initData = false
    /**
     * Set when a details response starts parsing and never reset, so after the first one a list
     * response alone can trigger a build.
     */
    private var isdata = false
    /**
     * Set once the mode list is shown; gates the tick button on the mode tab.
     */
    private var ismodel = false

    override fun initView() {

        val toolbar_title = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbar_title.text = "预约类型"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.add).setImageResource(R.mipmap.img_tick)
        // Token and piid come from the "login_info" preferences; an absent key yields an empty
        // string rather than null.
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        appointmentType = intent.getIntExtra("appointmentType", 1)
        // Throws if the launching Intent has no "id" extra, since the details request needs it.
        id_2 = intent.getStringExtra("id")!!
        type1 = intent.getIntExtra("type1", 0)
        // The bean is only read when type1 is 1; httpRequest3 dereferences it with !!.
        if (type1 == 1) {
            bean = intent.getParcelableExtra("bean")
        }
        if (appointmentType == 1) {
            setequipment()
        } else {
            setmodel()
        }
        setViewClickListener()
    }

    private fun setmodel() {
        // Both ready flags drop so the tick button waits until the lists for this tab are rebuilt.
        ismodel = false
        initData = false
        findViewById<TextView>(R.id.model).setBackgroundResource(R.drawable.button_click_blue)
        findViewById<TextView>(R.id.equipment).setBackgroundResource(R.drawable.text_background_bg)
        LogUtil.showProgress(context)
        // An empty sceneId is sent to queryModes; the details request runs alongside it and the
        // two meet in initmode().
        httpRequest4("")
        httpRequest()
    }

    private fun setequipment() {
        ismodel = false
        initData = false
        findViewById<TextView>(R.id.equipment)
            .setBackgroundResource(R.drawable.button_click_blue)
        findViewById<TextView>(R.id.model).setBackgroundResource(R.drawable.text_background_bg)
        LogUtil.showProgress(context)
        // Details and device list are requested in parallel and meet in initData(); the progress
        // dialog stays up until a list is built or a request fails.
        httpRequest()
        httpRequest2()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<TextView>(R.id.equipment).setOnClickListener(this)
        findViewById<TextView>(R.id.model).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linearLayout3).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linearLayout4).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            androidx.appcompat.R.id.add->{
                if (appointmentType == 1) {
                    // getIdArr dereferences adapter, which exists only once initData is true.
                    if (initData) {
                        // The result goes back on the Intent that launched this screen, with type2
                        // telling the caller which extra to read: idArr for devices, idmode for a
                        // mode.
                        intent.putExtra("type2", 1)
                        intent.putExtra("idArr", getIdArr())
                        setResult(0, intent)
                        finish()
                    } else {
                        Toast.makeText(context, "正在初始化中...", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (ismodel) {
                        intent.putExtra("type2", 2)
                        intent.putExtra("idmode", getmode())
                        setResult(0, intent)
                        finish()
                    } else {
                        Toast.makeText(context, "正在初始化中...", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.back->{
                finish()
            }
            R.id.model->{
                // Switching tabs fetches both responses for the new tab again; the adapter in view
                // is replaced only when the new build runs.
                appointmentType = 2
                setmodel()
            }
            R.id.equipment->{
                appointmentType = 1
                setequipment()
            }
            R.id.linearLayout3->{
                val intent = Intent(context, PrewiredOptionsActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Keeps only the last clicked row, matching the single-select handler in initmode. Example:
     * rows "a" and "b" with only "b" clicked give [{"objId":"b"}]; nothing clicked gives [].
     * hqhttp4 sets every click to false, so click!! does not meet null there.
     */
    private fun getmode(): String {
        var str = ""
        for (i in rows!!.indices) {
            if (rows!![i].click!!) {
                str = "{\"objId\":\"" + rows!![i].id!! + "\"}"
            }
        }
        return "[$str]"
    }

    /**
     * Form-posts sceneId with the token header; parsing and building run inside try, so any
     * exception goes to p401, which separates a 401 body from a data error.
     */
    private fun httpRequest4(s: String) {
        val uriAPI = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("sceneModeInfo/queryModes")
            .toString()
        LogUtil.e(uriAPI)
        val parameters: MutableList<RequestParameter> = ArrayList()
        parameters.add(RequestParameter("sceneId", s))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameters)
            .formPost()
            .url(uriAPI)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp4(t)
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
     * Clearing click on every row first leaves the saved details, applied in initmode, as the only
     * source of the initial selection. rows!! throws on a body without rows, which lands in p401.
     */
    private fun hqhttp4(t: String) {
        val gson = Gson()
        val bean: SceneModeBean = gson.fromJson(t, SceneModeBean::class.java)
        rows = bean.rows!!
        if (rows!!.isNotEmpty()) {
            for (i in rows!!.indices) {
                rows!![i].click = false
            }
        }
        initmode()
    }

    /**
     * Saves the appointment: sends the bean's name, repeatNumber and homeTime, appointmentType
     * fixed at "1", and the current device selection as objList. Needs bean (type1 == 1) and a
     * built adapter.
     */
    private fun httpRequest3() {
        val uriAPI = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("appoint/edit")
            .toString()
        LogUtil.e(uriAPI)
        val parameters: MutableList<RequestParameter> = ArrayList()
        parameters.add(RequestParameter("id", id_2))
        parameters.add(RequestParameter("name", bean!!.name))
        parameters.add(RequestParameter("repeatNumber", bean!!.repeatNumber!!))
        parameters.add(RequestParameter("homeTime", bean!!.homeTime!!))
        parameters.add(RequestParameter("appointmentType", "1"))
        val idArr = getIdArr()
        parameters.add(RequestParameter("objList", idArr))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameters)
            .formPost()
            .url(uriAPI)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp3(t, getIdArr())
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
     * Code 0 finishes with idArr as the result; any other code keeps the screen open and shows the
     * server's msg. A body without code or msg throws into p401.
     */
    private fun hqhttp3(t: String, idArr: String) {
        val `object` = JSONObject(t.toString())
        val code: Int = `object`.getInt("code")
        val msg: String = `object`.getString("msg")
        LogUtil.e(code.toString() + "")
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            intent.putExtra("idArr", idArr)
            setResult(0, intent)
            finish()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 已选设备的id与指令拼接成JSON数组字符串
     */
    private fun getIdArr(): String {
        // Example: rows 5 and 7 selected, both typeRecognition "102" with value 1, give
        // [{"objId":"5","command":{"value":1}}, {"objId":"7","command":{"value":1}}]; joinToString
        // separates entries with ", ". No selection gives [].
        val click = ArrayList<SceneEquipmentBean.Row>()
        val adapterdata: List<SceneEquipmentBean.Row> = adapter!!.data

        var idArr = ""
        val idArr1 = "\",\"command\":"

        var x = 0
        for (i in adapterdata.indices) {
            if (adapterdata[i].click!!) {
                x++
                click.add(adapterdata[i])
            }
        }
        // x equals click.size, so every slot is filled before joining.
        val idarr = arrayOfNulls<String>(x)
        for (j in click.indices) {
            val param = getparam(click[j])
            idarr[j] = "{" +
                    "\"objId\":\"" + click[j].id + idArr1 + param + "}"
        }
        idArr = "[${idarr.joinToString()}]"
        return idArr
    }

    /**
     * Builds the command object from the row's fields according to typeRecognition, inserting each
     * value unquoted as its text; a code not listed returns an empty string.
     */
    private fun getparam(adapterdatum: SceneEquipmentBean.Row): String {
        var param = ""
        when (adapterdatum.typeRecognition) {
            "101" -> {
                param = "{" +
                        "\"channel\":" + adapterdatum.channel + "" +
                        "}"
            }
            "102" -> {
                param = "{" +
                        "\"value\":" + adapterdatum.value + "" +
                        "}"
            }
            "103" -> {
                // Example: acPower 1, acMode 2, acTemp 26, acWindSpeed 0 give
                // {"acPower":1,"acMode":2,"acTemp":26,"acWindSpeed":0}.
                param = "{" +
                        "\"acPower\":" + adapterdatum.acPower + "," +
                        "\"acMode\":" + adapterdatum.acMode + "," +
                        "\"acTemp\":" + adapterdatum.acTemp + "," +
                        "\"acWindSpeed\":" + adapterdatum.acWindSpeed +
                        "}"
            }
            "105" -> {
                param = "{" +
                        "\"value\":" + adapterdatum.value + "" +
                        "}"
            }
            "106" -> {

                param = "{" +
                        "\"subcmd\":" + adapterdatum.subcmd + "," +
                        "\"value1\":" + adapterdatum.value1 + "," +
                        "\"value\":" + adapterdatum.value + "" +
                        "}"
            }
            "107" -> {
                param = "{" +
                        "\"value\":" + adapterdatum.value + "" +
                        "}"
            }
            "109" -> {
                param = "{" +
                        "\"value\":" + adapterdatum.value + "" +
                        "}"
            }
            "110", "114" -> {
                param = "{" +
                        "\"value\":" + adapterdatum.value + "" +
                        "}"
            }
        }
        return param
    }

    private fun httpRequest() {
        val uriAPI = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("appoint/selectInfo")
            .toString()
        LogUtil.e(uriAPI)
        val parameters: MutableList<RequestParameter> = ArrayList()
        parameters.add(RequestParameter("id", id_2))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameters)
            .formPost()
            .url(uriAPI)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                // Errors and parse failures on this request dismiss the progress and show a
                // message, like the other requests.
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp(t)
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

    private fun hqhttp(t: String) {
        // Set before parsing. Whichever of this and the list request answers second builds the
        // list, also when the appointment has no details (a new one).
        isdata = true
        val gson = Gson()
        val sceneEquipmentBean: AppointmentEquipmentBean =
            gson.fromJson(t, AppointmentEquipmentBean::class.java)
        // A null or empty details list leaves data as it was, so selections from an earlier
        // response stay in place.
        val details = sceneEquipmentBean.details
        if (null != details) {
            if (details.isNotEmpty()) {
                data.clear()
                data.addAll(details)
            }
        }
        // appointmentType is read when the response arrives, so a tab switch in between routes the
        // details to the tab now shown.
        if (appointmentType == 1) {
            initData()
        } else {
            initmode()
        }
    }

    private fun initmode() {
        // Runs only once both the mode list (rows) and the saved details (isdata) are in.
        // Whichever response arrives second builds the list. If rows is still null when the
        // details arrive first, nothing is built yet.
        if (rows != null && rows!!.isNotEmpty() && isdata) {
            succeed()
            for (i in data.indices) {
                for (j in rows!!.indices) {
                    // Example: a detail with objId "m2" marks the row with id "m2". Several
                    // details can mark several rows until a tap in onItemClick reduces the
                    // selection to one.
                    if (data[i].objId!! == rows!![j].id!!) {
                        rows!![j].click = true
                    }
                }
            }
            ismodel = true
            // Layout manager and adapter are recreated on every build, so a later build replaces
            // the earlier list.
            findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
            adapter2 =
                AppointmentTypeAdapter(rows!!, context)
            findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter2
            adapter2!!.setOnItemClickLitener(object :
                AppointmentTypeAdapter.onRecyclerViewItemClick {
                // Single selection: every row is cleared, then the tapped one is set, and the
                // adapter gets the list again to redraw.
                override fun onItemClick(position: Int) {
                    for (i in rows!!.indices) {
                        rows!![i].click = false
                    }
                    rows!![position].click = true
                    adapter2!!.updateDta(rows!!)
                }
            })
        }
    }

    private fun httpRequest2() {
        val uriAPI = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("equipmentInfo/systemEquipment")
            .toString()
        LogUtil.e(uriAPI)
        val parameters: MutableList<RequestParameter> = ArrayList()
        parameters.add(RequestParameter("piid", piid!!))
        // Classification is fixed at "2" for this device query.
        parameters.add(RequestParameter("classification", "2"))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameters)
            .formPost()
            .url(uriAPI)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp2(t)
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
        val gson = Gson()
        val sceneEquipmentBean: SceneEquipmentBean =
            gson.fromJson(t, SceneEquipmentBean::class.java)
        // rows!! throws on a body without rows, routing to p401 as a data error.
        val rows = sceneEquipmentBean.rows!!
        if (rows.isNotEmpty()) {
            for (i in rows.indices) {
                rows[i].click = false
            }
            rows.let { datas.clear();datas.addAll(it) }
            initData()
        } else {
            // An empty response clears datas and shows an empty list, so the tick button returns
            // an empty selection.
            datas.clear()
            succeed()
            findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
            adapter = NewModelAdapter(datas, context)
            findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
            initData = true
        }
    }

    private fun initData() {
        // Needs both a non-empty device list and the details; the second of the two responses
        // passes this check.
        if (datas.size > 0 && isdata) {
            succeed()
            for (i in data.indices) {
                // 匹配数据
                for (j in datas.indices) {
                    // A matching detail copies its saved command into param and pre-selects the
                    // row; a null objId, id or command throws into p401.
                    if (data[i].objId!! == datas[j].id!!) {
                        datas[j].param = data[i].command!!
                        datas[j].click = true
                    }
                }
            }
            findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
            adapter = NewModelAdapter(datas, context)
            findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
            initData = true
        }
    }

    /**
     * Reads "code" from the body as text. A code of 401 opens login. Any other code, a body that
     * is not JSON, or a missing or non-numeric code ends in the data-error toast. Example:
     * {"code":401} opens LoginActivity; {"code":500} or plain text shows the error.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val `object` = JSONObject(t)
            val code = `object`.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                // Resolves to the private Exception member below, not the exception class, because
                // member functions take priority over default imports.
                Exception(t, e)
            }
        } catch (e1: Exception) {
            Exception(t, e1)
        }
    }

    /**
     * Dismisses progress, shows the data-error toast through exception() and prints the cause's
     * stack trace.
     */
    private fun Exception(t: Any?, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Handles onFailure's IOException while error handles onError's code; both dismiss the
     * progress dialog so the screen is not left blocked.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败",Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        // finish() removes this screen from the back stack after login is opened.
        context.finish()
    }

    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Called once a list is built or a mode response is handled; only dismisses the progress
     * dialog.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }
}
