/*
 * Shows and edits a single device's details: its name and the area it belongs to. It can also
 * delete the device. On start it reads the login token and piid from SharedPreferences and the
 * device fields from the launching Intent, then fetches the area list. The result of that fetch
 * fills `area`, sets `isArea` and picks a default `areaId`, which the area picker popup and the
 * save request both use later. Save and delete each post a form request. On code 0 the screen
 * closes. Every response path, whether success, server error, network failure or bad JSON, ends by
 * dismissing the progress indicator that the triggering click showed.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaNameAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

class MyEquipmentDetailsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the activity itself, so the callbacks and helpers below can use it as a Context, a
     * Window owner and a progress host.
     */
    private var context: MyEquipmentDetailsActivity = this
    /**
     * Opened in initView from the "login_info" preferences. The token and piid are read from it
     * once there.
     */
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Sent as the "token" header on every request. It falls back to an empty string when no login
     * has been stored.
     */
    private var token: String? = null
    private var piid: String? = null
    private var id: String? = null
    /**
     * Starts as the "regionalId" extra, is replaced by the area fetch and by picker selections,
     * and is posted as "regionId" on save.
     */
    private var areaId: String? = null
    /**
     * Taken from the Intent and posted back unchanged on save, because this screen has no field to
     * edit it.
     */
    private var remarks: String? = null
    /**
     * Becomes true only once the area fetch returns at least one row, and gates whether tapping
     * the area label opens the picker.
     */
    private var isArea = false
    /**
     * Picker data. After a successful fetch, index 0 is a synthetic entry with an empty id,
     * followed by the server rows in order.
     */
    private var area = mutableListOf<AreaBean.Row>()

    /**
     * Pre-fills the name field from the "name" extra and wires the clicks, then starts the area
     * fetch so the picker has data before the first tap.
     */
    override fun initView() {
        val toolbar: AppCompatTextView = findViewById(R.id.toolbar_title)
        toolbar.text = "设备管理"
        val right: AppCompatTextView = findViewById(R.id.toolbar_right)
        right.text = "删除"
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        id = intent.getStringExtra("id")
        val name = intent.getStringExtra("name")
        areaId = intent.getStringExtra("regionalId")
        remarks = intent.getStringExtra("remarks")
        val name_edit: EditText = findViewById(R.id.name)
        name_edit.text = Editable.Factory.getInstance().newEditable(name)
        setViewClickListener()
        httpRequest5()
    }


    /**
     * Routes all four clickable views to onClick below. The delete action reuses the toolbar's
     * right-hand text view.
     */
    private fun setViewClickListener() {
        val back: AppCompatImageView = findViewById(R.id.back)
        back.setOnClickListener(this)
        val area_name: TextView = findViewById(R.id.area_name)
        area_name.setOnClickListener(this)
        val preserve: AppCompatTextView = findViewById(R.id.preserve)
        preserve.setOnClickListener(this)
        val delete: AppCompatTextView = findViewById(R.id.toolbar_right)
        delete.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.back ->
                finish()

            R.id.toolbar_right ->
                showQuitePopup()

            // The area label opens the picker only after the list has loaded. Otherwise it shows a
            // message, shows progress and fetches again, so the user has to tap a second time once
            // data arrives.
            R.id.area_name -> {
                if (isArea) {
                    statePopupWindow() //区域
                } else {
                    Toast.makeText(context, "没有数据！", Toast.LENGTH_SHORT).show()
                    LogUtil.showProgress(context as AppCompatActivity)
                    httpRequest5()
                }
            }

            // Save is blocked while the trimmed name is blank. Only a non-blank name shows
            // progress and sends the edit request.
            R.id.preserve -> {
                val name: EditText = findViewById(R.id.name)
                val nameText = name.text.toString()
                    .trim()
                if (nameText.isEmpty()) {
                    Toast.makeText(context, "设备名称不能为空！", Toast.LENGTH_SHORT).show()
                } else {
                    LogUtil.showProgress(context as AppCompatActivity)
                    httpRequest4()
                }
            }
        }
    }

    /**
     * Confirmation dialog for delete. It reuses a save-style layout, rewrites its tip text and
     * tints the confirm button red. Confirming dismisses the dialog and starts the delete request.
     */
    fun showQuitePopup() {
        @SuppressLint("InflateParams")
        val contentView: View = LayoutInflater.from(context)
            .inflate(R.layout.popupwindow_user_detail_info_save, null)
        val popupWindow = PopupWindow(
            contentView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val tvExit2: TextView = contentView.findViewById(R.id.tips)
        val cancel: RadioButton = contentView.findViewById(R.id.cancel_rb)
        val save: RadioButton = contentView.findViewById(R.id.save_rb)

        tvExit2.text = "确定要删除吗？"
        save.setTextColor(resources.getColor(R.color.red))

        cancel.setOnClickListener { popupWindow.dismiss() }
        // Dismissing before the request matters: the dismiss listener restores the window alpha,
        // so the dimming is not left on while progress shows.
        save.setOnClickListener {
            popupWindow.dismiss()
            LogUtil.showProgress(this@MyEquipmentDetailsActivity)
            httpRequest3()
        }
        //设置PopupWindow可获取焦点
        popupWindow.isFocusable = true
        //设置PopupWindow是否能响应外部点击事件
        popupWindow.isOutsideTouchable = true
        //更新popupWindow的状态
        popupWindow.update()
        //设置背景，不设置的话back键不起作用
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        //设置窗口进入的动画
        popupWindow.animationStyle = R.style.camera
        //设置窗口显示的位置
        popupWindow.showAtLocation(tvExit2, Gravity.CENTER, 0, 0)
        //设置屏幕透明度
        backgroundAlpha((0.6).toFloat())
        //设置窗口隐藏的监听事件  弹窗由于背景变暗时，界面操作不了 所以这里给他设置监听事件，在其窗口隐藏恢复原来的透明度
        popupWindow.setOnDismissListener { backgroundAlpha(1f) }
    }

    /**
     * 选择区域
     */
    @SuppressLint("NewApi")
    private fun statePopupWindow() {
        //设置contentView
        val contentView: View = LayoutInflater.from(context)
            .inflate(R.layout.popupwindow_area, null)
        // Area picker. It lists `area` in a single-column grid sized to the area label's width and
        // anchored directly under that label.
        val popupWindow = PopupWindow(
            contentView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Measures the inflated content so it has a measured size before the popup is positioned.
        CommonUtil.measureWidthAndHeight(contentView!!)
        val location = IntArray(2) //放置在坐标值的数组
        val recyclerView: RecyclerView = contentView!!.findViewById(R.id.rv_consultant_list)
        // The label's measured height is used as a vertical offset. For example, a label at screen
        // position (40, 300) with height 48 places the popup at (40, 348), just below it.
        val top =
            findViewById<TextView>(R.id.area_name).measuredHeight
        //设置contentView大小
        popupWindow.width = findViewById<TextView>(R.id.area_name).measuredWidth
        //2.配置recyclerview
        recyclerView.layoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
        //创建适配器
        val adapter = AreaNameAdapter(area!!)
        //设置适配器
        recyclerView.adapter = adapter
        /**  3.设置item点击事件 */
        adapter.setOnItemClickLitener(object : AreaNameAdapter.onRecyclerViewItemClick {
            // A tap shows the chosen name in the label and stores its id for saving. Choosing the
            // synthetic first entry stores an empty id.
            override fun onItemClick(view: View, position: Int) {
                popupWindow.dismiss()
                val areaName: TextView = findViewById(R.id.area_name)
                areaName.text = area!![position].name
                areaId = area!![position].id!!
            }
        })
        //设置PopupWindow可获取焦点
        popupWindow.isFocusable = true
        //设置PopupWindow是否能响应外部点击事件
        popupWindow.isOutsideTouchable = true
        //获取area_name在屏幕上的坐标
        findViewById<TextView>(R.id.area_name).getLocationOnScreen(location)
        //更新popupWindow的状态
        popupWindow.update()
        //设置背景，不设置的话back键不起作用
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        //设置窗口进入的动画
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        //设置窗口显示的位置
        popupWindow.showAtLocation(
            findViewById<TextView>(R.id.area_name), Gravity.NO_GRAVITY,
            location[0], top + location[1]
        )
        //设置屏幕透明度
        backgroundAlpha((0.6).toFloat())
        //设置窗口隐藏的监听事件  弹窗由于背景变暗时，界面操作不了 所以这里给他设置监听事件，在其窗口隐藏恢复原来的透明度
        popupWindow.setOnDismissListener { backgroundAlpha(1f) }
    }

    // 设置手机屏幕透明效果(0.0 - 1.0 ： 全透明 - 不透明)
    fun backgroundAlpha(bgAlpha: Float) {
        // Dims the whole activity window. A value of 1 clears FLAG_DIM_BEHIND, and any other value
        // sets it. Both popups pass 0.6 when shown and 1 from their dismiss listeners.
        val params: WindowManager.LayoutParams = context.window.attributes
        params.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = params
    }

    /**
     * 获取区域列表
     */
    private fun httpRequest5() {//网络请求
        //构建请求
        val url_pgls = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("projectRegional/selectProjectRegionalList")
        // Posts piid to the area-list endpoint. The reply is parsed by hqhttp5, and any exception
        // there falls through to p401.
        val prl = url_pgls.toString()
        LogUtil.e(prl)

        val mParamList: MutableList<RequestParameter> = mutableListOf()
        mParamList.add(RequestParameter("piid", piid));

        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mParamList)
            .formPost()
            .url(prl)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        // hqhttp5 runs before succeed, so the progress indicator only hides after
                        // the UI state has been updated.
                        hqhttp5(t)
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
     * Parses the area list with Gson. An empty rows list leaves the state untouched and `isArea`
     * false, while a null rows list throws into the caller's catch. Otherwise it rebuilds `area`
     * with the synthetic first entry and selects the first real row. A row matching the
     * "regionalId" extra then overrides that choice. For example, with rows [A id "3", B id "7"]
     * and extra "7", the list becomes [synthetic, A, B] and the label and areaId end on B and "7".
     * With extra "9" they stay on A and "3".
     */
    @SuppressLint("SetTextI18n")
    private fun hqhttp5(t: String) {
        val gson = Gson()
        val areaBean = gson.fromJson<AreaBean>(
            t.toString(),
            AreaBean::class.java
        )
        if (areaBean.rows!!.isNotEmpty()) {
            area?.clear()
            area?.add(AreaBean.Row("", "", "", false, "全局", ""))
            area?.addAll(areaBean.rows!!)
            isArea = true
            val area: TextView = findViewById(R.id.area_name)
            area.text = areaBean.rows!![0].name
            areaId = areaBean.rows!![0].id!!
            val regionalId = intent.getStringExtra("regionalId")
            if (!regionalId.isNullOrEmpty()) {
                // The loop does not stop at a match. If several rows share the id, the last one
                // wins.
                for (i in areaBean.rows!!.indices) {
                    if (regionalId == areaBean.rows!![i].id) {
                        val areaName: TextView = findViewById(R.id.area_name)
                        areaName.text =areaBean.rows!![i].name
                        areaId = areaBean.rows!![i].id!!
                    }
                }
            }
        }
    }

    /**
     * Sends the edited device as a form post of id, trimmed name, areaId and remarks.
     */
    private fun httpRequest4() {//网络请求
        //构建请求
        val url_pgls = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("equipmentInfo/edit")
        val prl = url_pgls.toString()
        LogUtil.e(prl)

        val mParamList: MutableList<RequestParameter> = mutableListOf()
        mParamList.add(RequestParameter("id", id));
        val name: EditText = findViewById(R.id.name)
        mParamList.add(RequestParameter("name", name.text.toString().trim()));
        mParamList.add(RequestParameter("regionId", areaId));
        mParamList.add(RequestParameter("remarks", remarks));

        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mParamList)
            .formPost()
            .url(prl)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t.toString())
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        LogUtil.e(code.toString())
                        // Code 0 shows the server message and closes the screen. Any other code
                        // keeps the screen open, hides progress and shows the message.
                        if (code == 0) {
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            finish()
                        } else {
                            LogUtil.dismissProgress(context as AppCompatActivity)
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        }
                        // Runs on both branches, so progress is hidden even on the success path
                        // that already finished the activity.
                        succeed()
                    } catch (e: Exception) {
                        // Also reached when the body lacks an integer "code" or a "msg", because
                        // getInt and getString throw for missing keys.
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
     * Deletes this device by posting its single id under the "ids" key. The response is handled
     * the same way as in the edit request.
     */
    private fun httpRequest3() {//网络请求
        //构建请求
        val url_pgls = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("equipmentInfo/delete")
        val prl = url_pgls.toString()
        LogUtil.e(prl)

        val mParamList: MutableList<RequestParameter> = mutableListOf()
        mParamList.add(RequestParameter("ids", id));

        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mParamList)
            .formPost()
            .url(prl)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t.toString())
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        LogUtil.e(code.toString())
                        if (code == 0) {
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            finish()
                        } else {
                            LogUtil.dismissProgress(context as AppCompatActivity)
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        }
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
     * Second-chance parse of a body that failed normal handling. A "code" of 401 sends the user to
     * login. Any other code, or a body that is not JSON or has no numeric code, goes to the
     * generic data-error path. In this class, the bare Exception(t, e) calls resolve to the
     * private member below rather than the standard exception constructor, so nothing is
     * constructed or thrown.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (Integer.parseInt(code) == 401) {
                goLoginActivity()
            } else Exception(t, e)
        } catch (e: Exception) {
            Exception(t, e)
        }
    }

    /**
     * Generic data-error path: hides progress, shows the data-error toast through exception and
     * prints the original stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called for transport failures reported through onFailure. It shows a connection-failure
     * toast and logs the IOException.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")

    }

    /**
     * Called when the callback reports an error code. The code is appended to a logged resource
     * message after a generic failure toast.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Opens the login screen and finishes this one, so going back does not return here.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Both Exception and this method dismiss progress, so the dismiss runs twice on the data-error
     * path.
     */
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Shared by every success path to hide the progress indicator that the triggering click or
     * onClick branch showed.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }

    /**
     * Supplies the layout resource whose views initView and the click handlers look up.
     */
    override fun getContentViewID(): Int {
        return R.layout.activity_my_equipment_details
    }

}
