/*
 * Shows the devices attached to one panel controller, picked by the "id" intent extra, in a
 * one-column list, and lets the user switch a device, edit it, delete it, trigger a mode or a
 * scene, or open the upgrade screen. onResume clears the shared data list and calls httpRequest.
 * Its success path hqhttp rebuilds the adapter, refills the list from the row whose id matches
 * id_2, and decides whether the upgrade button is shown and clickable. The adapter reports clicks
 * through four callback interfaces with a position. Those handlers read the adapter's data and
 * send form POSTs that carry the stored token header and, for most of them, piid. All requests
 * share one failure path: p401 sends the user to login on a 401 code, and anything else gives a
 * toast and the empty-state view.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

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
import com.welvarix.hyzn.intelligent_office.view.activity.NewSceneActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyControllerPanelEquipmentAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.ControllerPanelBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

/**
 * 面板设备
 */
class MyControllerPanelEquipmentActivity : BaseActivity(), View.OnClickListener,
    MyControllerPanelEquipmentAdapter.onRecyclerViewEditorClick,
    MyControllerPanelEquipmentAdapter.onRecyclerViewImgClick,
    MyControllerPanelEquipmentAdapter.onRecyclerViewDeleteClick,
    MyControllerPanelEquipmentAdapter.onRecyclerViewModelImgClick {


    /**
     * Supplies the layout resource that BaseActivity uses for this screen.
     */
    override fun getContentViewID(): Int {
        return R.layout.activity_my_controller_equipment
    }

    /**
     * Stays null until the first successful load returns at least one row; the click handlers use
     * !! on it, so they assume the list has been loaded.
     */
    private var adapter: MyControllerPanelEquipmentAdapter? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Controller id taken from the launching intent. It is sent as themeEquipmentId and used to
     * pick the matching row out of the server reply.
     */
    private var id_2: String = ""
    private lateinit var token: String
    private lateinit var piid: String
    private val context = this
    /**
     * The single list given to the adapter. It is cleared and refilled in place, so the adapter
     * and this field always hold the same object.
     */
    private val data =
        mutableListOf<ControllerPanelBean.Row.listRow>()
    /**
     * True only when the upgrade button reads "设备升级"; onClick opens the upgrade screen only while
     * it is set.
     */
    private var upgradeClick = false

    /**
     * These four values are copied from the matched row, with "" when the server omits them, and
     * are forwarded as extras to MyEquipmentUpgradeActivity.
     */
    private var upgradeRemark = ""
    private var equipmentVersion = ""
    private var productModelVersion = ""
    private var modelId = ""

    @SuppressLint("SetTextI18n")
    override fun initView() {
        // Because a non-null default is passed, a missing token or piid key gives an empty string.
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")!!
        piid = sharedPreferencesLogin.getString("piid", "")!!
        // The !! throws if the activity is started without an "id" extra.
        id_2 = intent.getStringExtra("id")!!
        val textView = findViewById<TextView>(R.id.toolbar_title)
        textView.text = "面板设备管理"

        val textView2 = findViewById<TextView>(R.id.toolbar_right)
        textView2.text = "刷新"

        val add = findViewById<ImageView>(R.id.add)
        // The add button is hidden, although setViewClickListener still attaches the click
        // listener to it.
        add.visibility = View.GONE
        //初始化
        DPIUtil.setDensity(resources.displayMetrics.density)
        DPIUtil.dip2px(100f)
        // Only when the root view is a CustomLinearLayout does a touch on it pass the point to
        // adapter.restoreItemView; the touch is ignored until the adapter exists.
        if (findViewById<View>(R.id.root) is CustomLinearLayout) {
            val linearLayout = findViewById<View>(R.id.root) as CustomLinearLayout
            linearLayout.setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                override fun doTouch(point: Point?) {
                    if (adapter != null)
                        adapter!!.restoreItemView(point!!)
                }

            })
        }
        setViewClickListener()
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Clearing and notifying first means that, when the user returns from an edit, delete or
        // upgrade screen, stale rows disappear before the reload. The upgrade button stays hidden
        // until hqhttp decides again.
        data.clear()
        adapter?.notifyDataSetChanged()
        val upGrade = findViewById<TextView>(R.id.upgrade)
        upGrade.visibility = View.GONE
        httpRequest()
    }

    /**
     * 获取控制器信息
     */
    private fun httpRequest() {
        // Builds the full URL from the base that HttpUrl.Http returns plus the endpoint path.
        val url =
            StringBuffer().append(HttpUrl.Http(context))
                .append("controllerAccessEquipment/selectControllerByThemeEquipmentId").toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> =
            mutableListOf<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid))
        parameterList.add(RequestParameter("themeEquipmentId", id_2))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList).formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())
                    // Any exception thrown while parsing or filling the list, including the !! in
                    // hqhttp, goes to p401, which checks whether the server reported 401.
                    try {
                        hqhttp(t)
                        succeed()
                    } catch (e: java.lang.Exception) {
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

    private fun hqhttp(t: String) {
        // bean.rows!! throws when the reply has no rows field, so that reply takes the p401 path
        // instead of the empty-state branch.
        val bean: ControllerPanelBean =
            Gson().fromJson<ControllerPanelBean>(t, ControllerPanelBean::class.java)
        val rows: List<ControllerPanelBean.Row> = bean.rows!!

        if (rows.isNotEmpty()) {
            // A new adapter is created on each successful load, always around the same data list,
            // and this activity is registered for all four item callbacks.
            findViewById<RecyclerView>(R.id.recyclerView7).layoutManager =
                GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
            adapter = MyControllerPanelEquipmentAdapter(
                data,
                context,
                findViewById(R.id.recyclerView7)
            )
            findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter
            adapter!!.setOnEditorlickLitener(this)
            adapter!!.setOnModelImgClickLitener(this)
            adapter!!.setOnImgClickLitener(this)
            adapter!!.setOnDeleteClickLitener(this)
            // The loop variable t shadows the response string parameter. Only rows whose id equals
            // id_2 change data or the upgrade state. If none match, data keeps its earlier
            // contents: empty after onResume, or the previous list after a toolbar refresh.
            for (t in 0 until rows.size) {
                if (rows[t].id == id_2) {
                    val list = rows[t].list!!
                    for (i in 0 until list.size) {
                        val name = list[i].name
                        // A device with a null or empty name is labelled by its channel; for
                        // example, channel "3" becomes "通道3".
                        if (name == null || name.isEmpty())
                            list[i].name = "通道" + list[i].channel
                    }
                    // A null isUpgrade counts as 0, so it means no upgrade is available.
                    val isupGrade =
                        if ((rows[t].isUpgrade ?: 0) == 1) true else false//true代表有升级；false代表没有升级
                    val upGrade = rows[t].upgradeStatus ?: 0
                    val state = rows[t].state ?: 0
                    LogUtil.e(upGrade.toString())
                    upgradeRemark = rows[t].upgradeRemark ?: ""
                    equipmentVersion = rows[t].equipmentVersion ?: ""
                    productModelVersion = rows[t].productModelVersion ?: ""
                    modelId = rows[t].modelId ?: ""
                    // The upgrade button is decided only for state 1. For example, isUpgrade=1
                    // with status 0 or 2 shows "设备升级" and makes it clickable. Status 1 or 3 shows
                    // "正在升级中" and is not clickable. isUpgrade=0 with status 0 hides it. Any other
                    // combination leaves the button hidden, as onResume set it, and leaves
                    // upgradeClick unchanged.
                    if (state == 1) {
                        if (isupGrade && upGrade == 0) {//有升级并且未开始升级
                            val upGrade = findViewById<TextView>(R.id.upgrade)
                            upGrade.visibility = View.VISIBLE
                            upgradeClick = true
                            upGrade.text = "设备升级"
                        }
                        if (isupGrade && upGrade == 2) {
                            val upGrade = findViewById<TextView>(R.id.upgrade)
                            upGrade.visibility = View.VISIBLE
                            upgradeClick = true
                            upGrade.text = "设备升级"
                        }
                        if (!isupGrade && upGrade == 0) {//无法升级并且升级状态是未发起
                            val upGrade = findViewById<TextView>(R.id.upgrade)
                            upGrade.visibility = View.GONE
                            upgradeClick = false
                        }
                        if (upGrade == 1) {//正在升级，不能再进行升级
                            val upGrade = findViewById<TextView>(R.id.upgrade)
                            upGrade.visibility = View.VISIBLE
                            upgradeClick = false
                            upGrade.text = "正在升级中"
                        }
                        if (upGrade == 3) {
                            val upGrade = findViewById<TextView>(R.id.upgrade)
                            upGrade.visibility = View.VISIBLE
                            upgradeClick = false
                            upGrade.text = "正在升级中"
                        }
                    } else {
                        // Any state other than 1, including a null state, hides the upgrade button
                        // and blocks the click.
                        val upGrade = findViewById<TextView>(R.id.upgrade)
                        upGrade.visibility = View.GONE
                        upgradeClick = false
                    }
                    // The shared list's contents are replaced, not the list object, so the
                    // adapter's reference stays valid.
                    data.clear()
                    data.addAll(list)
                }
            }
            // Runs after the loop, so the adapter is refreshed once with whatever the matched row
            // left in data.
            adapter!!.updateDta(data)
            showData()
        } else {
            showNoData()
        }

    }

    private fun showData() {
        // The null check lets these two helpers run on a layout that has no relativeLayout3; in
        // that case they do nothing.
        if (findViewById<View>(R.id.relativeLayout3) != null) {
            val noData = findViewById<RelativeLayout>(R.id.relativeLayout3)
            noData!!.visibility = View.GONE
        }
    }

    private fun showNoData() {
        if (findViewById<View>(R.id.relativeLayout3) != null) {
            val noData = findViewById<RelativeLayout>(R.id.relativeLayout3)
            noData!!.visibility = View.VISIBLE
        }
    }


    /**
     * Parses the reply again as JSON. A "code" that converts to 401 opens the login screen. A
     * different code, a missing field, a non-numeric value or invalid JSON falls through to
     * handleException.
     */
    private fun p401(t: String, e: java.lang.Exception) {
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                handleException(t, e)
            }
        } catch (e: java.lang.Exception) {
            handleException(t, e)
        }
    }

    /**
     * Shared end of a failed parse: closes the progress dialog, shows the empty state, shows the
     * data-error toast and prints the original exception.
     */
    private fun handleException(t: String?, e: java.lang.Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called when the request never got a response. It shows the empty state and a
     * connection-failure toast.
     */
    private fun failure(e: IOException?) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT)
            .show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Called when BaseCallBack reports an error code. The code only goes into the log, appended to
     * the network_request_exception string.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT)
            .show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun goLoginActivity() {
        val intent =
            Intent(context, LoginActivity::class.java)
        startActivity(intent)
        // Finishing means Back from the login screen does not return to this screen with an
        // expired token.
        context.finish()
    }

    private fun exception(t: String?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT)
            .show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Only closes the progress dialog. Every success path calls it after its own work.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    private fun setViewClickListener() {
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
        val add = findViewById<ImageView>(R.id.add)
        add.setOnClickListener(this)
        val toolbarRight = findViewById<TextView>(R.id.toolbar_right)
        toolbarRight.setOnClickListener(this)
        val upgrade = findViewById<TextView>(R.id.upgrade)
        upgrade.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> {
                finish()
            }
            R.id.upgrade -> {//点击设备升级
                // The upgrade screen receives the values hqhttp stored from the matched row. When
                // upgradeClick is false and the button is visible, its text is "正在升级中", which
                // matches this toast.
                if (upgradeClick) {
                    val intent = Intent(context, MyEquipmentUpgradeActivity::class.java)
                    intent.putExtra("upgradeRemark", upgradeRemark)
                    intent.putExtra("equipmentVersion", equipmentVersion)
                    intent.putExtra("productModelVersion", productModelVersion)
                    intent.putExtra("modelId", modelId)
                    intent.putExtra("id", id_2)
                    startActivity(intent)
                } else {
                    Toast.makeText(context, "亲，正在升级中哦！", Toast.LENGTH_SHORT).show()
                }

            }
            R.id.toolbar_right -> {
                // Unlike onResume, a manual refresh does not clear data first; hqhttp replaces the
                // contents when a row matches.
                LogUtil.showProgress(context)
                httpRequest()
            }
        }
    }

    /**
     * Reads the item from the adapter's list at the clicked position. Nothing is deleted until the
     * user presses "同意" in the popup.
     */
    override fun onDeleteClick(position: Int) {
        LogUtil.e("111111111111111111111111")
        val data = adapter!!.data
        val bean = data[position]
        showQuitePopup(bean.subcmd, bean.channel, bean.id)
    }

    override fun onModelImgClick(position: Int) {
        val data = adapter!!.data
        val bean = data[position]
        LogUtil.showProgress(context)
        // The !! throws if the clicked item has no regionalMode.
        httpRequest5(bean.regionalMode!!)
    }

    override fun onImgClick(position: Int) {
        val data = adapter!!.data
        val bean = data[position]
        // A subcmd of "-1" marks a scene item, which triggers mode control with its own id. For
        // other items, only state 1 allows switching, and frontEndColor holds the current on (1)
        // or off (2) state.
        if (bean.subcmd == "-1") {
            httpRequest5(bean.sceneId, bean.id)
        } else {
            val typeRecognition = bean.typeRecognition
            val setValue = JSONObject()
            if (bean.state != null && bean.state == 1) {
                if (bean.frontEndColor != null && bean.frontEndColor == 1) {
                    //改成关闭
                    if (typeRecognition != null && typeRecognition == 106) {
                        try {
                            setValue.put("subcmd", 4)
                            setValue.put("value", 0)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        setValue.put("value", 0)
                    }
                    // The on or off state is flipped locally before the request is sent, so the
                    // list shows the new state straight away.
                    bean.frontEndColor = 2
                    httpRequest4(setValue.toString(), bean.id!!)
                } else if (bean.frontEndColor != null && bean.frontEndColor == 2) {
                    //改成开启
                    when (typeRecognition) {
                            105 -> {
                                setValue.put("value", 1)
                            }
                            107 -> {
                                setValue.put("value", 80)
                            }
                            106 -> {
                                setValue.put("subcmd", 4)
                                setValue.put("value", 100)
                            }
                        }
                    bean.frontEndColor = 1
                    httpRequest4(setValue.toString(), bean.id!!)
                }
                // Re-binds the same list so the changed frontEndColor is drawn. This runs for any
                // item with state 1, even when frontEndColor is neither 1 nor 2.
                adapter!!.updateDta(data)
            }
        }
    }

    override fun onEditorClick(position: Int) {
        val data = adapter!!.data
        val bean = data[position]
        // A scene item asks whether to choose an existing scene or create a new one. Any other
        // item opens the details screen, and each null field is passed as "".
        if (bean.subcmd == "-1") {//场景设备
            showQuitePopup2(bean.channel, bean.name)
        } else {
            val intent =
                Intent(context, MyControllerEquipmentDetailsActivity::class.java)
            intent.putExtra("id", id_2)
            intent.putExtra("regionalId", bean.regionalId ?: "")
            intent.putExtra("channel", bean.channel ?: "")
            intent.putExtra("subcmd", bean.subcmd ?: "")
            intent.putExtra("typeId", bean.typeId ?: "")
            intent.putExtra("remarks", bean.remarks ?: "")
            intent.putExtra("name", bean.name ?: "")
            //模式数据传递
            var regionalId2: String = ""
            var modelId: String = ""
            var modelName: String = ""
            var switchRegionModeId: String = ""
            var mode = false
            // The mode extras are always sent. If there is no regionalMode, mode is false and all
            // four ids are empty strings, so the details screen can check the flag.
            if (bean.regionalMode != null) {
                mode = true
                regionalId2 = bean.regionalMode!!.regionalId ?: ""
                modelId = bean.regionalMode!!.modeId ?: ""
                modelName = bean.regionalMode!!.modeName ?: ""
                switchRegionModeId = bean.regionalMode!!.switchRegionModeId ?: ""
            }
            intent.putExtra("mode", mode)
            intent.putExtra("regionalId2", regionalId2)
            intent.putExtra("modeId", modelId)
            intent.putExtra("modeName", modelName)
            intent.putExtra("switchRegionModeId", switchRegionModeId)
            startActivity(intent)
        }
    }

    /**
     * 快捷控制模式
     */
    private fun httpRequest5(regionalMode: ControllerPanelBean.Row.listRow.regionalModeBean) {
        // Sends only the mode's modeId as regionalModeId, together with piid; the reply's msg is
        // shown as a toast.
        val url =
            StringBuffer().append(HttpUrl.Http(context))
                .append("equipmentContral/regionalModeControl").toString()
        LogUtil.e(url)
        val parameterList = mutableListOf<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid))
        parameterList.add(RequestParameter("regionalModeId", regionalMode.modeId))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList).formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t.toString())
                        // The result is not used; the call only makes a missing or non-integer
                        // code throw, which sends the reply to p401.
                        jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        succeed()
                    } catch (e: java.lang.Exception) {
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

    private fun httpRequest5(sceneId: String?, id: String?) {
        // Has the same endpoint and reply handling as the other overload, but the item's own id is
        // sent as regionalModeId.
        val url =
            StringBuffer().append(HttpUrl.Http(context))
                .append("equipmentContral/regionalModeControl").toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> =
            mutableListOf<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid))
        parameterList.add(RequestParameter("regionalModeId", id))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList).formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t.toString())
                        jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        succeed()
                    } catch (e: java.lang.Exception) {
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
     * 控制设备
     */
    private fun httpRequest4(setValue: String, id1: String) {
        // eiid is the item id and param is the JSON text built in onImgClick. The progress dialog
        // opens here and closes on success or in the error helpers.
        val url =
            StringBuffer().append(HttpUrl.Http(context)).append("equipmentContral/contral")
                .toString()
        LogUtil.e(url)
        val parameterList = mutableListOf<RequestParameter>()
        parameterList.add(RequestParameter("piid", piid))
        parameterList.add(RequestParameter("eiid", id1))
        parameterList.add(RequestParameter("param", setValue))
        LogUtil.showProgress(context)
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList).formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    try {
                        val jsonObject = JSONObject(t.toString())
                        jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        succeed()
                    } catch (e: java.lang.Exception) {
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

    @SuppressLint("MissingInflatedId", "InvalidWakeLockTag", "CutPasteId")
    fun showQuitePopup2(channel: String?, name: String?) {
        // The "创建" label sits on cancel_rb and opens NewSceneActivity with the channel as "type1".
        // The "选择" label sits on save_rb and opens ChooseScenarioActivity with the channel as
        // "channel".
        val itemView = LayoutInflater.from(this).inflate(R.layout.popupwindow_model, null)
        // -2 is WRAP_CONTENT for both width and height.
        val popupWindow = PopupWindow(itemView, -2, -2)

        val title = itemView.findViewById<TextView>(R.id.tips) as TextView
        val edittKey = itemView.findViewById<RadioButton>(R.id.cancel_rb) as RadioButton
        val canelOrder = itemView.findViewById<RadioButton>(R.id.save_rb) as RadioButton
        val cancel = itemView.findViewById<ImageView>(R.id.cancel) as ImageView
        title.text = "选择场景还是创建新场景"
        canelOrder.setTextColor(resources.getColor(R.color.red))
        canelOrder.text = "选择"
        edittKey.text = "创建"
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popupWindow.dismiss()
            }
        })
        edittKey.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popupWindow.dismiss()
                val intent = Intent(context, NewSceneActivity::class.java)
                intent.putExtra("type", "0")
                intent.putExtra("type1", channel)
                intent.putExtra("name", name)
                intent.putExtra("id", id_2)
                startActivity(intent)

            }
        })
        canelOrder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popupWindow.dismiss()
                val intent = Intent(context, ChooseScenarioActivity::class.java)
                intent.putExtra("type", "0")
                intent.putExtra("channel", channel)
                intent.putExtra("name", name)
                intent.putExtra("id", id_2)
                startActivity(intent)
            }
        })
        // With focus, outside touch and a transparent background set, an outside tap or Back also
        // closes the popup, and closing it runs the dismiss listener below.
        popupWindow.setFocusable(true)
        popupWindow.setOutsideTouchable(true)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.setAnimationStyle(R.style.camera)
        popupWindow.showAtLocation(title, Gravity.CENTER, 0, 0)
        /*************弹出popupwindow使背景变暗********************/
        backgroundAlpha(0.6f)
        /*************弹出popupwindow使背景变暗********************/
        //添加pop窗口关闭事件
        //添加pop窗口关闭事件，弹窗消失后恢复背景为不透明
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            // Every way the popup closes passes through here — a button, an outside tap or Back —
            // so the dimmed window is always restored.
            override fun onDismiss() {
                /*************弹出popupwindow使背景恢复不透明********************/
                backgroundAlpha(1f)
            }
        })
    }


    @SuppressLint("MissingInflatedId", "InvalidWakeLockTag", "CutPasteId")
    fun showQuitePopup(subcmd: String?, channel: String?, id: String?) {
        val itemView = LayoutInflater.from(this)
            .inflate(R.layout.popupwindow_user_detail_info_save, null)
        val popupWindow = PopupWindow(itemView, -2, -2)
        val title =
            itemView.findViewById<TextView>(R.id.tips) as TextView
        val edittKey =
            itemView.findViewById<RadioButton>(R.id.cancel_rb) as RadioButton
        val canelOrder =
            itemView.findViewById<RadioButton>(R.id.save_rb) as RadioButton
        // Only "同意", which sits on save_rb, sends the delete request; "拒绝" only closes the popup.
        title.text = "您是否删除当前控制器下的设备"
        canelOrder.setTextColor(resources.getColor(R.color.red))
        canelOrder.text = "同意"
        edittKey.text = "拒绝"
        edittKey.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popupWindow.dismiss()
            }
        })
        canelOrder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popupWindow.dismiss()
                httpRequest3(subcmd, channel, id)
            }
        })
        popupWindow.setFocusable(true)
        popupWindow.setOutsideTouchable(true)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.setAnimationStyle(R.style.camera)
        popupWindow.showAtLocation(title, Gravity.CENTER, 0, 0)

        /*************弹出popupwindow使背景变暗********************/
        backgroundAlpha(0.6f)
        /*************弹出popupwindow使背景变暗********************/
        //添加pop窗口关闭事件
        //添加pop窗口关闭事件，弹窗消失后恢复背景为不透明
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }


    /**
     * Sets the alpha of the whole activity window. For example, 0.6f adds FLAG_DIM_BEHIND while a
     * popup is open, and 1f clears the flag again.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp: WindowManager.LayoutParams = context.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * 删除面板设备
     */
    private fun httpRequest3(subcmd: String?, channel: String?, id: String?) {
        // Deletes one channel of the controller. It sends themeEquipmentId, channel and subcmd
        // with isDelEquipment "1", and, unlike the other requests, it does not send piid.
        val url =
            StringBuffer().append(HttpUrl.Http(this)).append("controllerAccessEquipment/del")
                .toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> =
            mutableListOf<RequestParameter>()
        parameterList.add(RequestParameter("themeEquipmentId", id_2))
        parameterList.add(RequestParameter("channel", channel))
        parameterList.add(RequestParameter("subcmd", subcmd))
        parameterList.add(RequestParameter("isDelEquipment", "1"))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList).formPost()
            .url(url)
            .tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t.toString())
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        LogUtil.e(code.toString() + "")
                        // Code 0 reloads the list through httpRequest. Any other code closes the
                        // progress dialog and shows the server's msg. succeed then runs in both
                        // cases.
                        if (code == 0) {
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            httpRequest()
                        } else {
                            LogUtil.dismissProgress(context)
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        }
                        succeed()
                    } catch (e: java.lang.Exception) {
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
}
