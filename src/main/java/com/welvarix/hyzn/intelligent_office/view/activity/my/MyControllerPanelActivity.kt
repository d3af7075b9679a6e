/*
 * Fetches the controllers of the project whose piid and token are read from the "login_info"
 * preferences, shows them in a single-column list, and lets the user open, edit, unbind (delete)
 * or bulk-upgrade them. initView reads the credentials and builds the adapter over the shared
 * datas list; each onResume empties that list and calls httpRequest, whose success path goes
 * through hqhttp to fill the list, set the upgrade button and attach the item listeners. Delete
 * and upgrade each go through a confirmation popup and then their own form POST. Every request
 * ends in succeed, error, failure or p401, and those paths dismiss the progress dialog.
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
import android.widget.RelativeLayout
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
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyControllerAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.ControllerBean
import com.welvarix.hyzn.intelligent_office.view.bean.RowXXX
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import okhttp3.Call

import java.io.IOException

import org.json.JSONObject

class MyControllerPanelActivity : BaseActivity(), View.OnClickListener {
    /**
     * The activity itself, used both as the Context for views, toasts and intents and as the
     * target of finish and getWindow.
     */
    private var context: MyControllerPanelActivity = this
    /**
     * The same list instance is handed to the adapter at construction, and delete removes rows
     * from it by the position the adapter reports.
     */
    private var datas = mutableListOf<RowXXX>()
    private var adapter: MyControllerAdapter? = null

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * Nullable because SharedPreferences.getString returns String?; both are filled in initView
     * with "" as the default when the key is missing.
     */
    private var token: String? = ""
    private var piid: String? = ""
    /**
     * Set only by hqhttp: true when at least one online controller still needs an upgrade. onClick
     * shows the upgrade confirmation only while it is true.
     */
    private var upgradeClick: Boolean = false    //升级设备点击

    override fun getContentViewID(): Int {
        return R.layout.activity_my_scene
    }


    override fun initView() {
        val toolbar_title: AppCompatTextView = findViewById(R.id.toolbar_title)
        toolbar_title.text = "控制器面板管理"

        val toolbar_right: AppCompatTextView = findViewById(R.id.toolbar_right)
        toolbar_right.text = "刷新"

        val add: AppCompatImageView = findViewById(R.id.add)
        // The add button stays hidden on this screen even though setViewClickListener registers a
        // listener on it.
        add.visibility = View.GONE

        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE) //私有数据
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        val upgrade: AppCompatTextView = findViewById(R.id.upgrade)
        // Stays hidden until hqhttp decides from the loaded rows whether to show it and with which
        // text.
        upgrade.visibility = View.GONE

        // DPIUtil is given the display density before any dp conversion is made with it.
        DPIUtil.setDensity(resources.displayMetrics.density)
        val dip2px = DPIUtil.dip2px(100f)
        val root: View? = findViewById(R.id.root)
        // The touch hook is attached only when the root view is a CustomLinearLayout; each
        // reported touch point goes to the adapter's restoreItemView, and a null point would throw
        // at the !!.
        if (root is CustomLinearLayout) {
            val customLinearLayout = root
            customLinearLayout.setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                override fun doTouch(point: Point?) {
                    if (adapter != null) {
                        adapter!!.restoreItemView(point!!)
                    }
                }
            })
        }
        val recyclerView7: RecyclerView = findViewById(R.id.recyclerView7)
        // A GridLayoutManager with one span in vertical orientation lays the items out as a plain
        // vertical list.
        recyclerView7.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        adapter = MyControllerAdapter(datas, context, recyclerView7)
        recyclerView7.adapter = adapter

        setViewClickListener()
    }


    override fun onResume() {
        super.onResume()
        // Clearing before the request means the list is empty until the response arrives, so
        // returning from the edit or equipment screens always shows freshly loaded rows.
        datas.clear()
        adapter?.notifyDataSetChanged()
        httpRequest()
    }

    /**
     * 设置监听
     */
    private fun setViewClickListener() {
        //左侧返回
        val back: AppCompatImageView = findViewById(R.id.back)
        back.setOnClickListener(this)
        //右上角添加
        val add = findViewById<AppCompatImageView>(R.id.add)
        add.setOnClickListener(this)

        //右上方刷新
        val toolbar_right: AppCompatTextView = findViewById(R.id.toolbar_right)
        toolbar_right.setOnClickListener(this)

        //升级设备：
        val upgrade: AppCompatTextView = findViewById(R.id.upgrade)
        upgrade.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {  //左侧返回按钮
                finish()
            }
            R.id.toolbar_right -> {  //右上方刷新
                // The progress shown here is dismissed later by succeed, error, failure or the
                // exception paths.
                LogUtil.showProgress(this)
                httpRequest()
            }
            R.id.upgrade -> {
                // While an upgrade is running or nothing needs one, the button only shows a toast
                // instead of the confirmation popup.
                if (upgradeClick) {
                    showQuitePopup2()
                } else {
                    Toast.makeText(context, "亲，正在升级中哦！", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 网络请求：
     */
    private fun httpRequest() {
        // The endpoint is the base address from HttpUrl.Http followed by the controller list path.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("controllerAccessEquipment/controllerList").toString()
        LogUtil.e(url)
        val builder = BaseOkHttpClient.newBuilder()  //普通表格形式
        val list = mutableListOf<RequestParameter>()
        list.add(RequestParameter("piid", piid!!))
        // The same fixed typeRecognition value is sent by httpRequest3.
        list.add(RequestParameter("typeRecognition", "112"))

        builder.addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                // Any exception while parsing or filling the list, including a null rows field
                // hitting the !!, is routed to p401, which checks whether the body carries a 401
                // code.
                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())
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

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    /**
     * Parses the body into ControllerBean and, when rows is non-empty, counts rows per upgrade
     * state, sets the upgrade button, refills datas and attaches the item, edit and delete
     * listeners; an empty rows list only shows the empty view.
     */
    private fun hqhttp(t: String) {
        val rooms = Gson().fromJson<ControllerBean>(t, ControllerBean::class.java)
        val rows = rooms.rows!!
        if (rows.isNotEmpty()) {
            datas.clear()
            var upgradeCount: Int = 0
            var upgradCount: Int = 0
            var upgrad: Int = 0
            // 按在线状态、是否需要升级和升级状态分别计数
            for (i in rows.indices) {
                val needUpgrade = rows[i].isUpgrade ?: 0
                var isUpgrade: Boolean = needUpgrade == 1
                val upgradeStatus = rows[i].upgradeStatus ?: 0
                val state = rows[i].state ?: 0
                if (state == 1) {
                    // Example: rows A(state 1, isUpgrade 1, status 0), B(state 0), C(state 1,
                    // isUpgrade 0, status 3) give upgradeCount 1, upgradCount 1, upgrad 1, so the
                    // button reads "一键升级" and is clickable.
                    if (isUpgrade && upgradeStatus == 0) {
                        upgradeCount++
                    }
                    if (isUpgrade && upgradeStatus == 2) {
                        upgradeCount++
                    }
                    if (!isUpgrade && upgradeStatus == 0) {
                        upgradCount++
                    }
                    if (upgradeStatus == 1 || upgradeStatus == 3) {
                        upgrad++
                    }
                } else {
                    upgradCount++
                }
            }

            val upgrade: AppCompatTextView = findViewById(R.id.upgrade)
            upgrade.visibility = View.GONE

            // Without A in that example, upgradeCount is 0, upgradCount 1 is not rows.size 2, and
            // upgrad is 1, so "正在升级中" is shown with upgradeClick false. If no branch matches, the
            // button stays hidden and upgradeClick keeps its earlier value.
            if (upgradeCount > 0) {
                upgradeClick = true
                upgrade.visibility = View.VISIBLE
                upgrade.text = "一键升级"
            } else {
                if (upgradCount == rows.size) {
                    upgradeClick = false
                    upgrade.visibility = View.GONE
                }
                if (upgrad > 0) {
                    upgradeClick = false
                    upgrade.visibility = View.VISIBLE
                    upgrade.text = "正在升级中"
                }
            }

            // datas was already cleared at the top of this branch, so the rows replace the
            // previous content instead of being appended to it.
            datas.addAll(rows)
            adapter!!.updateDta(datas)
            showData()
            // The three listeners are set again after every non-empty load.
            adapter!!.setOnItemClickLitener(object : MyControllerAdapter.onRecyclerViewItemClick {
                override fun onItemClick(view: View?, position: Int) {
                    try {
                        // Any exception here, including a bad position or a failed cast, is
                        // swallowed and the tap does nothing.
                        val dataList = adapter!!.getData()[position] as RowXXX
                        // A controller with neither weakCurrent nor strongCurrent entries only
                        // gets a toast; otherwise its id opens the equipment screen.
                        if (dataList.weakCurrent.isNullOrEmpty() && dataList.strongCurrent.isNullOrEmpty()) {
                            Toast.makeText(this@MyControllerPanelActivity.context, "控制器下面没有设备", Toast.LENGTH_SHORT).show()
                        } else {
                            val intent = Intent(this@MyControllerPanelActivity.context, MyControllerPanelEquipmentActivity::class.java)
                            intent.putExtra("id", dataList.id)
                            startActivity(intent)
                        }
                    } catch (e: Exception) {
                    }
                }

            })

            adapter!!.setOnCompileClickLitener(object : MyControllerAdapter.onRecyclerViewCompileClick {
                override fun onCompileClick(position: Int) {
                    //编辑
                    val dataList = adapter!!.getData()[position] as RowXXX
                    val intent = Intent(this@MyControllerPanelActivity.context, MyEditorControllerActivity::class.java)
                    // The editor receives type 1 together with the controller's current fields;
                    // regionalId is passed in its string form.
                    intent.putExtra("type", 1)
                    intent.putExtra("name", dataList.name)
                    intent.putExtra("id", dataList.id)
                    intent.putExtra("regionalId", dataList.regionalId.toString())
                    intent.putExtra("remarks", dataList.remarks)
                    intent.putExtra("sn", dataList.sn)
                    startActivity(intent)
                }

            })

            adapter!!.setOnDeleteClickLitener(object : MyControllerAdapter.onRecyclerViewDeleteClick {
                override fun onDeleteClick(position: Int) {
                    //删除
                    showQuitePopup(position)
                }


            })
        } else {
            showNoData()
        }

    }


    /**
     * Shows a centred delete confirmation. The position is captured when the popup opens and is
     * used by httpRequest2 after confirmation.
     */
    fun showQuitePopup(position: Int) {
        val window = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips: TextView = window.findViewById(R.id.tips)
        val cancel_rb: RadioButton = window.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = window.findViewById(R.id.save_rb)

        tips.text = "确定要删除吗？"

        save_rb.setTextColor(resources.getColor(R.color.red))
        cancel_rb.setOnClickListener { quitePopup.dismiss() }
        save_rb.setOnClickListener {
            quitePopup.dismiss()
            LogUtil.showProgress(this)
            httpRequest2(position)
        }

        // Focusable and outside-touchable, so a tap outside also closes it, and every way of
        // closing it reaches the dismiss listener that restores full window alpha.
        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // Dims the activity window to 0.6 while the popup is open.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener { backgroundAlpha(1f) }
    }


    /**
     * Same popup as showQuitePopup with the upgrade prompt; confirming shows progress and calls
     * httpRequest3.
     */
    fun showQuitePopup2() {
        val window = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips: TextView = window.findViewById(R.id.tips)
        val cancel_rb: RadioButton = window.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = window.findViewById(R.id.save_rb)

        tips.text = "确定要一键升级设备吗？"

        save_rb.setTextColor(resources.getColor(R.color.red))
        cancel_rb.setOnClickListener { quitePopup.dismiss() }
        save_rb.setOnClickListener {
            quitePopup.dismiss()
            LogUtil.showProgress(this)
            httpRequest3()
        }

        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener { backgroundAlpha(1f) }
    }


    /**
     * 设置添加屏幕的背景透明度
     *
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Sets the window alpha and adds FLAG_DIM_BEHIND for any value other than exactly 1f; 1f
        // clears the flag again.
        val lp: WindowManager.LayoutParams = this.context.getWindow().getAttributes()
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            this.context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            this.context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        this.context.getWindow().setAttributes(lp)
    }

    private fun httpRequest2(position: Int) {
        val url = StringBuffer().append(HttpUrl.Http(this)).append("equipmentDelivery/unBindProject").toString()
        val list = mutableListOf<RequestParameter>()
        // The controller id is read from datas at the given position and sent as eiid.
        val id = datas[position].id
        list.add(RequestParameter("eiid", id))
        LogUtil.e(url)
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp12(t, position)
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
     * A code of 0 shows the server message and removes the row locally instead of reloading;
     * succeed then dismisses the progress. Any other code dismisses the progress and shows the
     * message, and a missing code or msg throws into p401.
     */
    private fun hqhttp12(t: String, position: Int) {
        val jsonObject = JSONObject(t.toString())
        val code: Int = jsonObject.getInt("code")
        val msg: String = jsonObject.getString("msg")
        LogUtil.e("$code")
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            datas.removeAt(position)
            adapter!!.notifyDataSetChanged()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Asks the server to upgrade the controllers of this piid; the response is handled by hqhttp3.
     */
    private fun httpRequest3() {
        val url = StringBuffer().append(HttpUrl.Http(this)).append("equipmentInfo/oneClickUpgrade").toString()
        val list = mutableListOf<RequestParameter>()
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("typeRecognition","112"))
        LogUtil.e(url)
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp3(t)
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
     * On code 0 only the button text changes to "正在升级中"; upgradeClick is not touched here, so it
     * stays as the last hqhttp set it until the list is loaded again.
     */
    private fun hqhttp3(t: String) {
        val jsonObject = JSONObject(t.toString())
        val code: Int = jsonObject.getInt("code")
        val msg: String = jsonObject.getString("msg")
        LogUtil.e("$code")
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            val upgrade: AppCompatTextView = findViewById(R.id.upgrade)
            upgrade.text = "正在升级中"
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 显示数据：
     */

    private fun showData() {
        // The lookup is null-checked because the empty-state view may be absent from the layout;
        // when present it is hidden once data is shown.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            val relativeLayout3: RelativeLayout = findViewById(R.id.relativeLayout3)
            relativeLayout3.visibility = View.GONE
        }
    }

    /**
     * 无数据显示：
     */
    private fun showNoData() {
        // Same null check as showData, here making the empty-state view visible.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            val relativeLayout3: RelativeLayout = findViewById(R.id.relativeLayout3)
            relativeLayout3.visibility = View.VISIBLE
        }
    }

    /**
     * Reads "code" as a string and converts it: 401 opens the login screen. Any other code goes to
     * the Exception helper, and so does any failure to read or convert it, in which case the parse
     * error is passed instead of the original one.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val rs = jsonObject.getString("code")
            if (rs.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e: Exception) {
            Exception(t, e)
        }
    }

    /**
     * A private method named Exception, not a constructor call: it dismisses the progress, shows
     * the empty view, toasts through exception and prints the stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Runs when OkHttp reports an IOException, meaning no response was received.
     */
    private fun failure(e: IOException?) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Runs for an error response code; the logged line joins the network error resource string
     * with that code.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(getResources().getString(R.string.network_request_exception) + code)
    }

    /*
    * 跳转登录界面
    * */
    private fun goLoginActivity() {
        // Finishing this activity after starting the login screen means back navigation does not
        // return to the controller list.
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /*
    * 数据异常
    * */
    private fun exception(t: Any?) {
        // The body t is not used; only a generic data-error toast and log line are produced.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        val information = getResources().getString(R.string.data_exception)
        LogUtil.e(information)
    }

    /**
     * 成功后隐藏进度条
     */
    private fun succeed() {
        // Only dismisses the progress, after the success handler has finished updating the views.
        LogUtil.dismissProgress(context)
    }


}
