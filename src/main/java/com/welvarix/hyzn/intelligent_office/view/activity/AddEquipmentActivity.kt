/*
 * Registers a controller device to the logged-in project. It reads the token, project id and
 * project type from the "login_info" preferences, loads the project's rooms, and, when an SN
 * arrives in the "id" extra, looks that device up on the server. The calls run in a fixed chain:
 * initView starts the room request, and the room handler builds the list adapter before it starts
 * the SN lookup, whose handler reuses that adapter. The lookup result decides whether save first
 * binds the device through a bindProject POST or goes straight on. Fields such as regionalId,
 * id_2, isdel and equipmentDelivery carry state between these asynchronous callbacks.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.esp.EspTouch2Activity
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

//添加控制器设备
class AddEquipmentActivity : BaseActivity(), View.OnClickListener {
    /**
     * Kept as the activity itself so callbacks and helpers can pass it as the Context and call
     * finish on it.
     */
    private var context = this
    /**
     * token, piid and projectType are read once in initView. A missing preference gives an empty
     * string, so requests then send empty values.
     */
    private var token = ""
    private var piid = ""
    /**
     * Phone number of the account the device is already bound to. It is set in hqhttp only for the
     * text of showQuitePopup.
     */
    private var phone = ""
    private var projectType = ""
    private var ishow = false
    /**
     * Id of the chosen room. Empty means none is chosen, which blocks the bind in onClick. It is
     * set by a tap on the room list or by preselection from the device's regionId, and is sent as
     * regionId to bindProject.
     */
    private var regionalId = ""
    /**
     * SN of the device. It starts as the "id" extra, is replaced by the typed SN just before
     * binding, and is passed as the "id" extra to the Wi-Fi screen.
     */
    private var id_2 = ""
    /**
     * Rooms from the last room list reply. The list stays empty until hqhttp2 runs, so
     * preselection in hqhttp finds nothing before that.
     */
    private var rows: List<AreaBean.Row> = mutableListOf()
    /**
     * Created only in hqhttp2, and only when the room list is non-empty. hqhttp touches it, which
     * is why the SN lookup is started from hqhttp2 after the adapter exists.
     */
    private lateinit var adapter: AreaAdapter

    private val manager = AutoFixLayoutManager()
    /**
     * Device record from the SN lookup. It is null until that reply arrives, and stays null when
     * the server has no record for the SN.
     */
    private var equipmentDelivery: EquipmentBean.EquipmentDelivery? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "添加控制器设备"
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")!!
        piid = sharedPreferencesLogin.getString("piid", "")!!
        projectType = sharedPreferencesLogin.getString("projectType", "")!!
        val piidname = sharedPreferencesLogin.getString("piidname", "")
        findViewById<AppCompatTextView>(R.id.project_name).text = piidname

        setViewClickListener()
        findViewById<AppCompatEditText>(R.id.equipment_number).text =
            Editable.Factory.getInstance().newEditable("E0E2E6B6E59C")
        findViewById<AppCompatEditText>(R.id.name).text =
            Editable.Factory.getInstance().newEditable("")
        // A missing or empty "id" extra leaves id_2 empty. hqhttp2 then skips the SN lookup, and
        // the SN field below is left blank.
        val id = intent.getStringExtra("id")
        if (!id.isNullOrEmpty()) {
            id_2 = id
        }
        findViewById<AppCompatEditText>(R.id.equipment_number).text =
            Editable.Factory.getInstance().newEditable(id_2)

        httpRequest2()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.save).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.save2).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.save3).setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> finish()
            R.id.save -> {
                // isdel is set by hqhttp. When true, the device already belongs to a project and
                // the bind request is skipped; its equipment id goes on, as after a bind.
                if (isdel) {
                    next(equipmentDelivery!!.eiid!!)
                } else {
                    LogUtil.e("-------------------" + regionalId)
                    // Checks run in the order SN, name, room. The first empty one shows its toast
                    // and stops the save, so no request is sent.
                    if (findViewById<AppCompatEditText>(R.id.equipment_number).text.toString().trim()
                            .isEmpty()
                        ) {
                        Toast.makeText(context, "SN码不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (findViewById<AppCompatEditText>(R.id.name).text.toString().trim()
                            .isEmpty()
                    ) {
                        Toast.makeText(context, "控制器名称不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (regionalId.isEmpty()) {
                        Toast.makeText(context, "请选择设备房间", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The typed SN is the one sent for binding, so it is used as the id passed to
                    // the next screen.
                    id_2 =
                        findViewById<AppCompatEditText>(R.id.equipment_number).text.toString()
                            .trim()
                    httpRequest3()
                }
            }
            R.id.save2 -> {
                // Unlike next, this keeps the current screen open. It passes a null equipment id
                // when no device record has been loaded yet.
                val intent = Intent(this, EquipmentWifiActivity::class.java)
                intent.putExtra("id", id_2)
                intent.putExtra("regionalId", equipmentDelivery?.eiid)
                startActivity(intent)
            }
            R.id.save3 -> {
                // Opens the EspTouch2 screen without any extras.
                startActivity(Intent(this, EspTouch2Activity::class.java))
            }
        }
    }

    /**
     * Opens the Wi-Fi setup screen with the SN and the equipment id (extra "regionalId", which
     * the setup screen opens the device's settings with), then closes this screen so back
     * does not return to it.
     */
    private fun next(regionalId: String) {
        val intent = Intent(this, EquipmentWifiActivity::class.java)
        intent.putExtra("id", id_2)
        intent.putExtra("regionalId", regionalId)
        startActivity(intent)
        finish()
    }

    /**
     * Binds the device by posting the typed SN, the project id, the typed name, an empty remark
     * and the chosen room id as form fields, with the login token as a header. A reply that is not
     * JSON, or that lacks code, msg or, on success, eiid, throws inside onSuccess and is handed to
     * p401.
     */
    private fun httpRequest3() {
        val url =
            StringBuffer().append(HttpUrl.Http(this)).append("equipmentDelivery/bindProject")
                .toString()
        LogUtil.e(url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(
            RequestParameter(
                "sn",
                findViewById<AppCompatEditText>(R.id.equipment_number).text.toString().trim()
            )
        )
        params.add(RequestParameter("piid", piid))
        params.add(
            RequestParameter(
                "name",
                findViewById<AppCompatEditText>(R.id.name).text.toString().trim()
            )
        )
        params.add(RequestParameter("remarks", ""))
        params.add(RequestParameter("regionId", regionalId))
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token)
            .addParamList(params)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(response: String) {
                    LogUtil.loge(response.toString())
                    try {
                        val jsonObject = JSONObject(response.toString())
                        val msg = jsonObject.getInt("code")
                        val string = jsonObject.getString("msg")
                        LogUtil.e(msg.toString())
                        // Code 0 is success. For example, a reply with code 0, a msg and eiid "x"
                        // shows the msg and opens the Wi-Fi screen with "x". Any other code shows
                        // the server's msg and leaves the form as it is.
                        if (msg == 0) {
                            ToastUtils.show(context, string, Toast.LENGTH_SHORT)
                            val eiid = jsonObject.getString("eiid")
                            next(eiid)
                        } else {
                            LogUtil.dismissProgress(context)
                            ToastUtils.show(context, string, Toast.LENGTH_SHORT)
                        }

                        succeed()
                    } catch (e: java.lang.Exception) {
                        LogUtil.e("---------------------")
                        p401(response, e)
                    }
                }

                override fun onError(errorCode: Int) {
                    error(errorCode)

                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    /**
     * Looks a device up by SN, sent as form field sn with the token header, and hands the raw
     * reply to hqhttp. Any exception thrown while applying it ends in p401, which sends a 401
     * reply to login and treats everything else as a data error.
     */
    private fun httpRequest(trim: String) {
        val url =
            StringBuffer().append(HttpUrl.Http(this))
                .append("equipmentDelivery/selectEquipmentDeliveryBySn").toString()
        LogUtil.e(url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("sn", trim))
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token)
            .addParamList(params)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(response: String) {
                    LogUtil.loge(response.toString())
                    try {
                        hqhttp(response)
                        succeed()
                    } catch (e: java.lang.Exception) {
                        LogUtil.e("---------------------")
                        p401(response, e)
                    }
                }

                override fun onError(errorCode: Int) {
                    error(errorCode)

                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    /**
     * Applies the SN lookup result to the form. It stores the record, shows a popup when there is
     * none, and locks or unlocks room choice depending on whether the record has a room. It then
     * sets isdel and the save button's text from the record's project id.
     */
    private fun hqhttp(response: String) {
        val fromJson = Gson().fromJson(response, EquipmentBean::class.java)
        equipmentDelivery = fromJson.equipmentDelivery
        // No record means the SN is unknown to the server. The popup shown here offers only ways
        // to close this screen.
        if (fromJson.equipmentDelivery == null) {
            showQuitePopup2()
        } else {
            // A record without a room leaves the room list selectable. It reinstalls the same
            // single-choice listener that hqhttp2 sets.
            if (equipmentDelivery!!.regionId.isNullOrEmpty()) {
                LogUtil.e("-------------------------------------------")
                adapter.setOnItemClickLitener(object : AreaAdapter.onRecyclerViewItemClick {
                    override fun onItemClick(position: Int) {
                        val data = adapter.data
                        for (row in data) {
                            row.click = false
                        }
                        data[position].click = true
                        regionalId = data[position].id!!
                        adapter.updateDta(data)
                    }
                })
            } else {
                // A record whose project differs from the logged-in project belongs to another
                // account. Its phone number is shown in a popup whose two buttons both close this
                // screen.
                if (piid != equipmentDelivery!!.piid) {
                    phone = equipmentDelivery!!.phonenumber!!
                    showQuitePopup()
                }
                // Preselects the row whose id equals the device's room id. For example, rows with
                // ids a, b and c and regionId b leave only b marked and regionalId set to b. If
                // nothing matches, every row is unmarked and regionalId keeps its old value.
                if (rows.isNotEmpty()) {
                    for (i in 0 until rows.size) {
                        rows[i].click = false
                        if (rows[i].id == equipmentDelivery!!.regionId) {
                            rows[i].click = true
                            regionalId = rows[i].id!!
                            adapter.updateDta(rows)
                        }
                    }
                }

                // The name and SN fields become read-only, so a device that already has a room
                // cannot be renamed or given a different SN here.
                findViewById<AppCompatEditText>(R.id.name).isFocusableInTouchMode = false
                findViewById<AppCompatEditText>(R.id.name).keyListener = null
                findViewById<AppCompatEditText>(R.id.name).isClickable = false
                findViewById<AppCompatEditText>(R.id.name).isFocusable = false

                findViewById<AppCompatEditText>(R.id.equipment_number).isFocusableInTouchMode =
                    false
                findViewById<AppCompatEditText>(R.id.equipment_number).keyListener = null
                findViewById<AppCompatEditText>(R.id.equipment_number).isClickable = false
                findViewById<AppCompatEditText>(R.id.equipment_number).isFocusable = false

                // The device already has a room, so room selection is locked
                adapter.setOnItemClickLitener(object : AreaAdapter.onRecyclerViewItemClick {
                    override fun onItemClick(position: Int) {
                    }
                })
            }
        }


        // The record's project id picks the save mode. An empty id means unbound: the name is
        // cleared and save binds. Otherwise isdel makes save skip the bind, and the device's
        // stored name is shown.
        if (equipmentDelivery!!.piid.isNullOrEmpty()) {
            isdel = false
            findViewById<AppCompatEditText>(R.id.name).text =
                Editable.Factory.getInstance().newEditable("")
            findViewById<AppCompatTextView>(R.id.save).text = "添加设备"
        } else {
            isdel = true
            findViewById<AppCompatTextView>(R.id.save).text = "下一步"

            findViewById<AppCompatEditText>(R.id.name).text =
                Editable.Factory.getInstance()
                    .newEditable(equipmentDelivery!!.eiName)
        }


    }

    /**
     * Requests the room list of the logged-in project, sent as form field piid with the token
     * header. The reply goes to hqhttp2, and any exception it throws ends in p401.
     */
    private fun httpRequest2() {
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("projectRegional/selectProjectRegionalList")
                .toString()
        LogUtil.e(url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("piid", piid))
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token)
            .addParamList(params)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(response: String) {
                    LogUtil.e(response.toString())
                    try {
                        hqhttp2(response)
                        succeed()
                    } catch (e: java.lang.Exception) {
                        LogUtil.e("---------------------")
                        p401(response, e)
                    }
                }

                override fun onError(errorCode: Int) {
                    error(errorCode)

                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    /**
     * Builds the room list from the reply. Only when the list has rows does it wire the adapter
     * and start the SN lookup.
     */
    private fun hqhttp2(response: String) {
        val fromJson = Gson().fromJson(response, AreaBean::class.java)
        rows = fromJson.rows!!
        if (rows.isNotEmpty()) {
            ishow = true
            for (i in 0 until rows.size) {
                rows[i].click = false
                // isdel is set only by hqhttp, which this method starts further down. On this
                // reply no row is therefore marked here, and hqhttp does its own preselection.
                if (isdel) {
                    if (rows[i].id == equipmentDelivery!!.regionId) {
                        rows[i].click = true
                        regionalId = rows[i].id!!
                    }
                }
            }
            manager.isAutoMeasureEnabled = true
            findViewById<RecyclerView>(R.id.recyclerview).layoutManager = manager
            adapter = AreaAdapter(rows, context)
            findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
            // Single choice: a tap clears every row's mark, marks the tapped row and stores its id
            // in regionalId.
            adapter.setOnItemClickLitener(object : AreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    val data = adapter.data
                    for (row in data) {
                        row.click = false
                    }
                    data[position].click = true
                    regionalId = data[position].id!!
                    adapter.updateDta(data)
                }
            })

            // The lookup starts only after the adapter exists, because hqhttp uses it.
            if (id_2.isNotEmpty()) {
                httpRequest(id_2)
            }

        } else {
            ishow = false
            // With no rooms, project type "2" asks the user to create an area, type "1" shows
            // nothing, and any other type says there are no rooms. No adapter is created and no SN
            // lookup runs.
            if ("2" == projectType) {
                Toast.makeText(this, "没有区域，去创建区域吧！", Toast.LENGTH_SHORT).show()
            } else if ("1" != projectType) {
                Toast.makeText(this, "您没有房间", Toast.LENGTH_SHORT).show()
            }

        }
    }


    /**
     * 弹一个框
     */
    fun showQuitePopup2() {
        // Tells the user the device is not registered on the server. Both buttons close the popup
        // and this screen, so the user cannot go on with an unknown SN.
        val contentView: View =
            LayoutInflater.from(this)
                .inflate(R.layout.popupwindow_user_detail_info_save, null)

        val quitePopup = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tips = contentView.findViewById<TextView>(R.id.tips)
        val cancel_rb = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView.findViewById<RadioButton>(R.id.save_rb)
        tips.text = "当前设备没有在服务器注册"
        save_rb.setTextColor(resources.getColor(R.color.red))
        save_rb.text = "同意"
        cancel_rb.text = "拒绝"
        cancel_rb.setOnClickListener {
            quitePopup.dismiss()
            quitePopup.dismiss()
            finish()
        }
        save_rb.setOnClickListener {
            quitePopup.dismiss()
            finish()
        }
        quitePopup.update()
        quitePopup.setBackgroundDrawable(
            resources.getDrawable(R.color.transparent)
        )
        // 设置好参数之后再show
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // The window behind is dimmed to 0.6 while the popup shows, and the dismiss listener sets
        // it back to 1.
        backgroundAlpha(0.6f)
        // 添加pop窗口关闭事件
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /**
     * True when the looked-up device already has a project. It is set only in hqhttp and is read
     * by the save button and hqhttp2.
     */
    private var isdel = false

    /**
     * 弹一个框
     */
    fun showQuitePopup() {
        // Uses the same popup layout as showQuitePopup2 but names the phone number bound to the
        // device. phone must be set before the call, as hqhttp does.
        val contentView: View =
            LayoutInflater.from(this)
                .inflate(R.layout.popupwindow_user_detail_info_save, null)

        val quitePopup = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tips = contentView.findViewById<TextView>(R.id.tips)
        val cancel_rb = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView.findViewById<RadioButton>(R.id.save_rb)
        tips.text = "这个控制器已被" + phone + "绑定，请解除后再绑定"
        save_rb.setTextColor(resources.getColor(R.color.red))
        save_rb.text = "同意"
        cancel_rb.text = "拒绝"
        cancel_rb.setOnClickListener {
            quitePopup.dismiss()
            quitePopup.dismiss()
            finish()
        }
        save_rb.setOnClickListener {
            quitePopup.dismiss()
            finish()
        }
        quitePopup.update()
        quitePopup.setBackgroundDrawable(
            resources.getDrawable(R.color.transparent)
        )
        // 设置好参数之后再show
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        // 添加pop窗口关闭事件
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }


    /**
     * 添加黑色半透明背景
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Sets the window alpha and toggles FLAG_DIM_BEHIND: any value other than exactly 1 adds
        // the flag, and 1 clears it. Assigning the attributes back at the end is what applies the
        // new alpha.
        val lp = window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        window.attributes = lp
    }

    /**
     * Runs when a success callback threw. It reads code from the reply as a string and parses it.
     * Code 401 sends the user to login; any other code, or a reply that cannot be parsed, goes to
     * the data-error path. For example, a reply whose code is 401 opens LoginActivity and closes
     * this screen.
     */
    private fun p401(response: String, e: Exception) {
        try {
            val jsonObject = JSONObject(response)
            val msg = jsonObject.getString("code")
            if (Integer.parseInt(msg) == 401) {
                goLoginActivity()
            } else Exception(response, e)
        } catch (e: java.lang.Exception) {
            Exception(response, e)
        }
    }

    /**
     * Shared error report for p401: it dismisses progress, shows the data-error toast and prints
     * the caught exception's stack trace. Calls written as Exception(...) in this class resolve to
     * this member function, so nothing is thrown.
     */
    private fun Exception(response: Any?, e: java.lang.Exception) {
        LogUtil.dismissProgress(context)
        exception(response)
        e.printStackTrace()
    }

    /**
     * Opens the login screen and finishes this one so back does not return here.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Used when the request could not reach the server. It dismisses progress and shows a
     * connection-failure toast, with the IOException only logged.
     */
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Used for the onError code that BaseCallBack reports. The code is only logged, and the toast
     * is the same for every code.
     */
    private fun error(errorCode: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + errorCode)
    }

    private fun exception(response: Any?) {
        LogUtil.dismissProgress(context)
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Only dismisses the progress indicator. It is called after each reply has been handled
     * without throwing.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_add_equipment
    }
}
