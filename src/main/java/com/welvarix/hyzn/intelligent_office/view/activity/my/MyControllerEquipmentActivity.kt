/*
 * Shows the devices attached to one controller and lets the user switch each device, trigger a
 * regional mode, edit a device, unbind it, or open the controller's upgrade screen. initView reads
 * the token and piid from the "login_info" preferences and the controller id from the intent, then
 * binds an adapter to the shared datas list. onResume and the refresh button call httpRequest,
 * whose response hqhttp parses to refill datas and set the upgrade button state. The adapter's row
 * callbacks lead to httpRequest4 (device control), httpRequest5 (regional mode) and, after a
 * confirmation popup, httpRequest3 (unbind, then reload). Every request ends in succeed, p401,
 * error or failure, which dismiss the progress dialog, and a 401 code sends the user to login.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyControllerEquipmentAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.ControllerPanelBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import java.io.IOException

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the adapter's four row-callback interfaces, so the adapter reports taps to this
 * activity as a row position that indexes adapter.getData().
 */
class MyControllerEquipmentActivity : BaseActivity(), View.OnClickListener,MyControllerEquipmentAdapter.onRecyclerViewEditorClick,MyControllerEquipmentAdapter.onRecyclerViewImgClick,MyControllerEquipmentAdapter.onRecyclerViewDeleteClick,MyControllerEquipmentAdapter.onRecyclerViewModelImgClick{

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * token and piid are read once in initView and sent with every request; token!! is applied at
     * each request.
     */
    private var token: String? = null
    private var piid: String? = null
    /**
     * Controller id from the intent; sent as themeEquipmentId and used in hqhttp to pick the
     * matching row from the response.
     */
    private var id: String? = null


    private var adapter: MyControllerEquipmentAdapter? = null
    /**
     * Cast to AppCompatActivity wherever the progress dialog is shown or dismissed.
     */
    private  var context: MyControllerEquipmentActivity = this

    /**
     * The same list instance is handed to the adapter; hqhttp clears and refills it in place
     * rather than replacing it.
     */
    private var datas: MutableList<ControllerPanelBean.Row.listRow> = ArrayList()

    /**
     * Gates the upgrade button. It starts false, so a tap before the first response only shows the
     * toast.
     */
    private var upgradeClick= false
    /**
     * These four values are copied from the matching controller row by hqhttp (empty string when
     * null) and forwarded to the upgrade screen.
     */
    private var upgradeRemark = ""
    private var equipmentVersion = ""
    private var productModelVersion = ""
    private var modelId = ""
    override fun getContentViewID(): Int {
        return R.layout.activity_my_controller_equipment
    }

    override fun initView() {
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        // May be null if the extra is missing; onEditorClick and hqhttp apply id!! to it.
        id = intent.getStringExtra("id")
        findViewById<View>(R.id.toolbar_title).let { (it as AppCompatTextView).text = "控制器设备管理" }
        findViewById<View>(R.id.toolbar_right).let { (it as AppCompatTextView).text = "刷新" }
        findViewById<View>(R.id.add).visibility  = View.GONE


        DPIUtil.setDensity(resources.displayMetrics.density)
        DPIUtil.dip2px(100f)

        // A touch on the root layout passes the touch point to the adapter, which restores item
        // views via restoreItemView; downP!! throws if the widget passes null.
        if (findViewById<View>(R.id.root) is CustomLinearLayout) {
            findViewById<CustomLinearLayout>(R.id.root)
                .setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                    override fun doTouch(downP: Point?) {
                        adapter?.restoreItemView(downP!!)
                    }
                })
        }
        // A one-span vertical grid lays the rows out as a single column.
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL,false)
        adapter = MyControllerEquipmentAdapter(datas,context,findViewById<RecyclerView>(R.id.recyclerView7))
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter
        // All four callbacks must be registered here, before any row can be tapped.
        adapter!!.setOnEditorlickLitener(this)
        adapter!!.setOnModelImgClickLitener(this)
        adapter!!.setOnImgClickLitener(this)
        adapter!!.setOnDeleteClickLitener(this)

        setViewClickListener()

    }

    /**
     * Reloads on every resume, so edits made in the details or upgrade screens started from here
     * show up on return.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.add).setOnClickListener(this)
        findViewById<View>(R.id.toolbar_right).setOnClickListener(this)
        findViewById<View>(R.id.upgrade).setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        when (v!!.id) {
            R.id.back -> {
                finish()
            }
            R.id.toolbar_right -> {
                // Only the manual refresh shows a progress dialog; the load from onResume does
                // not. succeed or the error handlers dismiss it.
                LogUtil.showProgress(context as AppCompatActivity)
                httpRequest()
            }
            R.id.upgrade -> {
                // upgradeClick is set by hqhttp: true opens the upgrade screen with the cached
                // controller values, false only shows a toast.
                if(upgradeClick){
                    val intent = Intent(context, MyEquipmentUpgradeActivity::class.java)
                    intent.putExtra("upgradeRemark",upgradeRemark)
                    intent.putExtra("equipmentVersion",equipmentVersion)
                    intent.putExtra("productModelVersion",productModelVersion)
                    intent.putExtra("modelId",modelId)
                    intent.putExtra("id",id)
                    startActivity(intent)
                }else{
                    Toast.makeText(context, "亲，正在升级中哦！", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onModelImgClick(position: Int) {
        val entity: ControllerPanelBean.Row.listRow = adapter!!.getData()[position]
        LogUtil.showProgress(context as AppCompatActivity)
        // regionalMode!! throws if the row carries no mode; the progress shown here is dismissed
        // by httpRequest5's callbacks.
        httpRequest5(entity.regionalMode!!)
    }


    /**
     * Works only for rows whose state is 1. frontEndColor 1 sends value 0 (plus subcmd 4 when
     * typeRecognition is 106) and becomes 2. frontEndColor 2 sends a value by type (105: value 1;
     * 106: subcmd 4, value 100; 107: value 80; any other type: "{}") and becomes 1. Null or any
     * other frontEndColor sends nothing.
     */
    override fun onImgClick(position: Int) {
        val entity: ControllerPanelBean.Row.listRow = adapter!!.getData()[position]
        // mData is the adapter's own list, so redrawing it shows the frontEndColor changed on
        // entity.
        val mData = adapter!!.getData()
        val typeId = entity.typeRecognition
        if(entity.state!=null && entity.state==1){


            if(entity.frontEndColor==null || entity.frontEndColor!=1){
                if(entity.frontEndColor!=null && entity.frontEndColor==2){
                    val json =JSONObject()


                    when (typeId) {
                        105 -> {
                            json.put("value",1)
                        }
                        106 -> {
                            json.put("subcmd",4)
                            json.put("value",100)

                        }
                        107 -> {
                            json.put("value",80)


                        }
                    }
                    // The new colour is set on the row before the request is sent, so the row
                    // changes at once whatever the server answers.
                    entity.frontEndColor = 1
                    val param = json.toString()
                    val eiid = entity.id!!
                    httpRequest4(param,eiid)
                }

            }else {

                val json =JSONObject()

                if(typeId!=null && typeId==106){
                    try {
                        json.put("subcmd",4)
                        json.put("value",0)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } else {
                    json.put("value",0)
                }
                entity.frontEndColor =  2
                val param = json.toString()
                val eiid = entity.id!!
                httpRequest4(param,eiid)
            }
            // Runs for every state-1 row, even when no request was sent.
            adapter!!.updateDta(mData)
        }
    }


    /**
     * Opens the details screen with the row's fields and the controller id; id!! throws if the
     * intent had no id.
     */
    override fun onEditorClick(position: Int) {
        val entity: ControllerPanelBean.Row.listRow = adapter!!.getData()[position]
        val intent = Intent(context, MyControllerEquipmentDetailsActivity::class.java)
        intent.putExtra("id",id!!)
        intent.putExtra("name",entity.name)
        intent.putExtra("regionalId", entity.regionalId)
        intent.putExtra("remarks", entity.remarks)
        intent.putExtra("typeId", entity.typeId)
        intent.putExtra("channel", entity.channel)
        intent.putExtra("subcmd", entity.subcmd)
        startActivity(intent)
    }

    /**
     * channel and subcmd identify the device within this controller. Nothing is removed until the
     * user confirms in the popup.
     */
    override fun onDeleteClick(position: Int) {
        val entity: ControllerPanelBean.Row.listRow = adapter!!.getData()[position]
        val channel = entity.channel
        val subcmd = entity.subcmd
        showQuitePopup(subcmd,channel)
    }
    /**
     * Posts piid and the mode's modeId. On success the server's msg is shown and the progress
     * closed. The list is not reloaded.
     */
    private fun httpRequest5(bean: ControllerPanelBean.Row.listRow.regionalModeBean) {
        val urlStringBuffer = StringBuffer()
        urlStringBuffer.append(HttpUrl.Http(context)).append("equipmentContral/regionalModeControl")
        val url = urlStringBuffer.toString()
        LogUtil.e(url)
        val parameter: MutableList<RequestParameter> = java.util.ArrayList()
        parameter.add(RequestParameter("piid",piid))
        parameter.add(RequestParameter("regionalModeId",bean.modeId))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameter)
            .formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {

                override fun onSuccess(response: String) {
                    val str = response.toString()
                    LogUtil.e(str)
                    try {
                        val origin = JSONObject(response.toString())
                        // The code value is not compared, but a missing or non-integer code throws
                        // and routes the response to p401.
                        origin.getInt("code")
                        val msg = origin.getString("msg")
                        ToastUtils.show(context, msg.toString(), Toast.LENGTH_SHORT)
                        succeed()
                    } catch (e: Exception) {
                        p401(response,e)
                    }
                }

                override fun onError(error: Int) {
                    error(error)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }
    /**
     * key is the JSON text built in onImgClick and is sent as the "param" form field for the
     * device eiid.
     */
    private fun httpRequest4(key: String,eiid:String) {
        val urlStringBuffer = StringBuffer()
        urlStringBuffer.append(HttpUrl.Http(context)).append("equipmentContral/contral")
        val url = urlStringBuffer.toString()
        LogUtil.e(url)
        val parameter: MutableList<RequestParameter> = java.util.ArrayList()
        parameter.add(RequestParameter("piid",piid!!))
        parameter.add(RequestParameter("eiid",eiid))
        parameter.add(RequestParameter("param",key))
        // This request shows its own progress dialog, so onImgClick does not.
        LogUtil.showProgress(context as AppCompatActivity)
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameter)
            .formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {

                override fun onSuccess(response: String) {
                    LogUtil.e(response.toString())
                    try {
                        val origin = JSONObject(response.toString())
                        // The code is only read here, so any code with a msg is shown as success;
                        // a missing code goes to p401.
                        origin.getInt("code")
                        val msg = origin.getString("msg")
                        ToastUtils.show(context, msg.toString(), Toast.LENGTH_SHORT)
                        succeed()
                    } catch (e: Exception) {
                        p401(response,e)
                    }

                }

                override fun onError(error: Int) {
                    error(error)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }


    /**
     * Builds a confirmation popup. The confirm button dismisses it and calls httpRequest3 with the
     * row's channel and subcmd; the cancel button only dismisses.
     */
    fun showQuitePopup(subcmd:String?,channel:String?) {
        val view: View = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips = view.findViewById<View>(R.id.tips) as TextView
        val cancel = view.findViewById<View>(R.id.cancel_rb) as RadioButton
        val save = view.findViewById<View>(R.id.save_rb) as RadioButton
        tips.text = "您是否解除当前控制器下的设备"
        // The confirm button's text is drawn in the red colour resource.
        save.setTextColor(resources.getColor(R.color.red))
        save.text = "同意"
        cancel.text = "拒绝"

        cancel.setOnClickListener { quitePopup.dismiss() }
        save.setOnClickListener {
            quitePopup.dismiss()
            httpRequest3(subcmd,channel)
        }

        // Focusable plus outside-touchable lets a tap outside close the popup, which also runs the
        // dismiss listener below.
        quitePopup.setFocusable(true)
        quitePopup.setOutsideTouchable(true)
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        //设置窗口进入动画(注意,如果popwindow没有背景的话,不会有动画的)
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0) //这里view不能为null

        // The window is dimmed while the popup is open; every way of closing the popup restores it
        // through the dismiss listener.
        backgroundAlpha(0.6f)

        //弹框关闭时恢复背景透明度
        quitePopup.setOnDismissListener {
            backgroundAlpha(1f)
        }
    }
    /**
     * Sets the window alpha and adds FLAG_DIM_BEHIND for any value other than 1, clearing it at
     * exactly 1. The attributes must be assigned back for the change to take effect.
     */
    fun backgroundAlpha(bgAlpha:Float) {
        val lp: WindowManager.LayoutParams = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * Unbinds the device identified by channel and subcmd from this controller, sending
     * isDelEquipment as "0".
     */
    private fun httpRequest3(subcmd:String?,channel:String?) {
        val urlStringBuffer = StringBuffer()
        urlStringBuffer.append(HttpUrl.Http(this)).append("controllerAccessEquipment/del")
        val url = urlStringBuffer.toString()
        LogUtil.e(url)
        val parameter: MutableList<RequestParameter> = java.util.ArrayList()
        parameter.add(RequestParameter("themeEquipmentId",id))
        parameter.add(RequestParameter("channel",channel))
        parameter.add(RequestParameter("subcmd",subcmd))
        parameter.add(RequestParameter("isDelEquipment","0"))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameter)
            .formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {

                override fun onSuccess(response: String) {
                    val str = response.toString()
                    LogUtil.e(str)
                    try {
                        val origin = JSONObject(response.toString())
                        val code = origin.getInt("code")
                        val msg = origin.getString("msg")
                        LogUtil.e(code.toString())
                        // Code 0 shows the message and reloads the list; any other code closes the
                        // progress and shows the server's message.
                        if (code == 0) {
                            ToastUtils.show(context, msg.toString(), Toast.LENGTH_SHORT)
                            httpRequest()
                        } else {
                            LogUtil.dismissProgress(context as AppCompatActivity)
                            ToastUtils.show(context, msg.toString(), Toast.LENGTH_SHORT)
                        }


                        // Runs after both branches, so the progress is closed even while the
                        // reload from the success branch is still in flight.
                        succeed()
                    } catch (e: Exception) {
                        p401(response,e)
                    }
                }

                override fun onError(error: Int) {
                    error(error)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }
    /**
     * Loads all controller rows for this piid and controller id. hqhttp keeps only the row whose
     * id equals id.
     */
    private fun httpRequest() {
        val urlStringBuffer = StringBuffer()
        urlStringBuffer.append(HttpUrl.Http(context)).append("controllerAccessEquipment/selectControllerByThemeEquipmentId")
        val url = urlStringBuffer.toString()
        LogUtil.e(url)
        val parameter: MutableList<RequestParameter> = java.util.ArrayList()
        parameter.add(RequestParameter("piid",piid!!))
        parameter.add(RequestParameter("themeEquipmentId",id))

        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameter)
            .formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {

                override fun onSuccess(response: String) {
                    LogUtil.loge(response.toString())
                    try {
                        // Malformed JSON, or a null rows field (rows!!), throws here and is
                        // handled by p401.
                        hqhttp(response)
                        succeed()
                    } catch (e: Exception) {
                        p401(response,e)
                    }
                }

                override fun onError(error: Int) {
                    error(error)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }
    /**
     * Parses with Gson, finds the row whose id equals this controller's id, fills blank device
     * names, caches the upgrade fields and sets the upgrade button. Then the adapter is redrawn
     * from datas.
     */
    private fun hqhttp(response: String) {
        val bean = Gson().fromJson(response, ControllerPanelBean::class.java)
        val beanBeanList: List<ControllerPanelBean.Row> = bean.rows!!
        if (beanBeanList.isNotEmpty()) {
            val size = beanBeanList.size
            for (i in 0 until size) {
                if (beanBeanList[i].id == id!!) {
                    val dataBeanList: List<ControllerPanelBean.Row.listRow> = beanBeanList[i].list!!
                    val size1 = dataBeanList.size
                    for (j in 0 until size1) {
                        // A null or empty name becomes "通道" plus the channel, e.g. channel "3"
                        // gives "通道3".
                        if (dataBeanList[j].name == null || dataBeanList[j].name!!.isEmpty()) {
                            dataBeanList[j].name = ("通道" + dataBeanList[j].channel)
                        }
                    }
                    // Null isUpgrade, upgradeStatus or state count as 0.
                    val isUpgrade = (beanBeanList[i].isUpgrade ?: 0)==1
                    val upgradeStatus = beanBeanList[i].upgradeStatus ?: 0
                    val state = beanBeanList[i].state ?: 0

                    upgradeRemark = if(beanBeanList[i].upgradeRemark == null) "" else beanBeanList[i].upgradeRemark!!
                    equipmentVersion = if(beanBeanList[i].equipmentVersion == null) "" else beanBeanList[i].equipmentVersion!!
                    productModelVersion = if(beanBeanList[i].productModelVersion == null) "" else beanBeanList[i].productModelVersion!!
                    modelId = if(beanBeanList[i].modelId == null) "" else beanBeanList[i].modelId!!

                    // With state 1: isUpgrade and status 0 or 2 show a clickable button; not
                    // isUpgrade and status 0 hides it; status 1 or 3 shows a non-clickable
                    // in-progress label whatever isUpgrade is. Other combinations, such as not
                    // isUpgrade with status 2, keep the button's previous state.
                    if(state==1){
                        if (isUpgrade && upgradeStatus==0){
                            findViewById<View>(R.id.upgrade).visibility  = View.VISIBLE
                            upgradeClick = true
                            findViewById<View>(R.id.upgrade).let { (it as AppCompatTextView).text = "设备升级" }
                        }

                        if (isUpgrade && upgradeStatus==2){
                            findViewById<View>(R.id.upgrade).visibility  = View.VISIBLE
                            upgradeClick = true
                            findViewById<View>(R.id.upgrade).let { (it as AppCompatTextView).text = "设备升级" }
                        }
                        if (!isUpgrade && upgradeStatus==0){
                            findViewById<View>(R.id.upgrade).visibility  = View.GONE
                            upgradeClick = false
                        }

                        if(upgradeStatus==1||upgradeStatus==3){
                            findViewById<View>(R.id.upgrade).visibility  = View.VISIBLE
                            upgradeClick = false
                            findViewById<View>(R.id.upgrade).let { (it as AppCompatTextView).text = "正在升级中" }
                        }
                    }else{
                        // Any state other than 1, including null, hides the button and blocks it.
                        findViewById<View>(R.id.upgrade).visibility  = View.GONE
                        upgradeClick = false
                    }

                    // datas is replaced only when a row matches; if none matches, the old rows
                    // stay and are redrawn below.
                    datas.clear()
                    datas.addAll(dataBeanList)
                }
            }
            // Reached whenever rows is non-empty, so the empty view is hidden even when no row
            // matched.
            adapter!!.updateDta(datas)
            showData()
        } else {
            // An empty rows list shows the empty view but leaves datas and the adapter unchanged.
            showNoData()
        }
    }

    /**
     * 显示数据
     */
    private fun showData() {
        // The null check keeps layouts without relativeLayout3 from crashing.
        if(findViewById<View>(R.id.relativeLayout3)!=null){
            findViewById<View>(R.id.relativeLayout3).visibility  = View.GONE
        }
    }
    /**
     * 显示无数据画面
     */
    private fun showNoData() {
        if(findViewById<View>(R.id.relativeLayout3)!=null){
            findViewById<View>(R.id.relativeLayout3).visibility  = View.VISIBLE
        }
    }



    /**
     * Reached when a success response cannot be handled. It parses the response again and reads
     * code as a string, so a numeric 401 also matches.
     */
    private fun p401(
        response: String?,
        e: Exception,
    ) {
        try {
            val origin = JSONObject(response)
            val str = origin.getString("code")
            val code = str.toInt()
            // A 401 code opens the login screen; any other code goes to the generic data-error
            // path.
            if (code == 401) {
                goLoginActivity()
            } else {
                Exception(response, e)
            }
        } catch (e1: Exception) {
            Exception(response, e1)
        }
    }

    /**
     * Common data-error path: closes the progress, shows the empty view, shows the data-error
     * toast and prints the stack trace.
     */
    private fun Exception(
        response: String?,
        e: Exception,
    ) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        showNoData()
        exception(response)
        e.printStackTrace()
    }

    /**
     * Called for OkHttp transport failures; the empty view is shown, hiding the current list until
     * the next successful load.
     */
    private fun failure(e: IOException?) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Called with the error code passed by BaseCallBack; the code is logged after the
     * network-error string resource.
     */
    private fun error(error: Int) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception)+error)
    }

    /**
     * Finishes this activity after starting login, so back does not return to a screen without a
     * valid token.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    private fun exception(response: String?) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Only closes the progress dialog; any reload is started by the caller.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }
}
