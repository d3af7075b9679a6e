/*
 * Shows the current project's controllers in a swipeable list. From it the user can refresh the
 * list, open a controller's equipment or editor screen, unbind a controller, and start a one-click
 * upgrade. initView reads the token and piid from the "login_info" preferences and builds the
 * list, then onResume clears it and calls httpRequest, whose reply hqhttp parses into datas and
 * uses to decide how the upgrade button looks. Every request is a form POST carrying the token
 * header and ends in succeed, error or failure. Any exception thrown while handling a reply is
 * routed to p401, which opens LoginActivity when the reply code is 401. The two confirmation
 * popups dim the window through backgroundAlpha and lead to httpRequest3 (upgrade) or httpRequest2
 * (unbind).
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

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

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

import java.io.IOException

import kotlinx.android.synthetic.main.activity_my_scene.*

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

class MyControllerActivity : BaseActivity(), View.OnClickListener {
    /**
     * Read once in initView and sent as the "token" header on every request; the token!! uses
     * throw if it is null.
     */
    private var token: String? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var piid: String? = null

    private var context: MyControllerActivity = this
    private var adapter: MyControllerAdapter? = null
    /**
     * Backing list handed to the adapter: onResume empties it, hqhttp refills it, and hqhttp12
     * removes a row from it, so delete positions index this list.
     */
    private val datas: MutableList<RowXXX> = ArrayList()
    /**
     * True only after a parse that found at least one upgradable row; onClick uses it to choose
     * between the confirmation popup and a toast.
     */
    private var upgradeClick = false

    override fun getContentViewID(): Int {
        return R.layout.activity_my_scene
    }

    override fun initView() {
        toolbar_title.text = "控制器管理"
        toolbar_right.text = "刷新"
        // Both buttons start hidden, and only hqhttp can make the upgrade button visible again.
        add.visibility = View.GONE
        upgrade.visibility = View.GONE

        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        //像素调试
        DPIUtil.setDensity(this@MyControllerActivity.resources.displayMetrics.density)
        DPIUtil.dip2px(100F)

        // Each touch point reported by CustomLinearLayout is passed to the adapter's
        // restoreItemView; the point!! throws if the layout reports a null point.
        if (root is CustomLinearLayout) {
            root.setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                override fun doTouch(point: Point?) {
                    if (adapter != null)
                        adapter!!.restoreItemView(point!!)
                }
            })
        }

        // A grid with a span count of 1 lays the items out as a single vertical column.
        recyclerView7.layoutManager = GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL, false)
        adapter = MyControllerAdapter(datas, context, recyclerView7)
        recyclerView7.adapter = adapter

        setViewClickListener()
    }


    private fun setViewClickListener() {
        back.setOnClickListener(this)
        add.setOnClickListener(this)
        toolbar_right.setOnClickListener(this)
        upgrade.setOnClickListener(this)
    }

    /**
     * Clearing and refetching here reloads the list each time the screen returns to the
     * foreground, for example after the editor or equipment screens. notifyDataSetChanged runs
     * first so the adapter does not show rows that are no longer in datas while the request is
     * pending.
     */
    override fun onResume() {
        super.onResume()
        datas.clear()
        adapter?.notifyDataSetChanged()
        httpRequest()
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {
                finish()
            }

            R.id.toolbar_right -> {
                // The progress shown here is dismissed by succeed, error, failure or the Exception
                // handler, whichever the reply leads to.
                LogUtil.showProgress(context)
                httpRequest()
            }

            R.id.upgrade -> {
                // While upgradeClick is false, for example while rows are upgrading, the button
                // only shows a toast.
                if (upgradeClick)
                    showQuitePopup2()
                else
                    Toast.makeText(context, "亲，正在升级中哦！", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 获取控制器数据
     *
     */
    private fun httpRequest() {
        // The endpoint is the base address from HttpUrl.Http followed by the path. The request
        // sends piid and typeRecognition as form parameters.
        val apiUrl = StringBuffer().append(HttpUrl.Http(context)).append("controllerAccessEquipment/controllerList")
            .toString()
        LogUtil.e(apiUrl)

        val listParameter: MutableList<RequestParameter> =
            ArrayList()
        listParameter.add(RequestParameter("piid", piid!!))
        listParameter.add(RequestParameter("typeRecognition", "104"))
        val client = BaseOkHttpClient.newBuilder()
            .addHeader(
                "token",
                token!!
            )
            .addParamList(listParameter).formPost().url(apiUrl).tag("1").build()
        // Callback routing shared by all three requests: onSuccess parses and then dismisses the
        // progress, onError reports an HTTP error code, and onFailure reports a transport
        // IOException.
        client.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.loge(t.toString())
                try {
                    // Any exception from hqhttp, such as malformed JSON or a missing rows field,
                    // skips succeed and goes to p401.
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
     * 解析控制器列表
     *
     * @param t
     */
    private fun hqhttp(t: String) {
        val gson = Gson()
        val bean = gson.fromJson(t, ControllerBean::class.java)
        val rows = bean.rows!!
        // When the list is empty, datas is not touched here and only the no-data view is shown.
        if (rows.isNotEmpty()) {
            datas.clear()
            var state = 0
            var upgradable = 0
            var upgrading = 0
            // Each row is classified by state, isUpgrade and upgradeStatus, with missing values
            // treated as 0. For example, rows {state 1, isUpgrade 1, upgradeStatus 0} and {state
            // 0} give upgradable 1 and state 1. An online row with upgradeStatus 1 or 3 counts as
            // upgrading.
            for (i in 0 until rows.size) {
                val u = if (rows[i].isUpgrade == 1) 1 else 0
                val us = rows[i].upgradeStatus ?: 0
                val s = rows[i].state ?: 0
                if (s == 1) {
                    if (u == 1 && us == 0)  //可升级
                        upgradable += 1
                    if (u == 1 && us == 2)  //可再次升级
                        upgradable += 1
                    if (u == 0 && us == 0)  //在线
                        state += 1
                    if (us == 1 || us == 3)  //升级中
                        upgrading += 1
                } else {  //离线
                    state += 1
                }
            }
            // Hiding the button first means it stays hidden unless one of the branches below shows
            // it. In the case that matches neither inner branch, upgradeClick keeps its value from
            // the previous parse.
            upgrade.visibility = View.GONE
            if (upgradable > 0) {
                upgradeClick = true
                upgrade.visibility = View.VISIBLE
                upgrade.text = "一键升级"
            } else {
                // state counts offline rows plus online rows that are neither upgradable nor
                // upgrading. For two rows, one offline and one online with isUpgrade 0 and
                // upgradeStatus 0, state is 2, which equals rows.size, so the button stays hidden.
                if (state == rows.size) {
                    upgradeClick = false
                    upgrade.visibility = View.GONE
                }
                // Upgrading rows win over the hidden case here: the button shows its in-progress
                // text but is not clickable.
                if (upgrading > 0) {
                    upgradeClick = false
                    upgrade.visibility = View.VISIBLE
                    upgrade.text = "正在升级中"
                }
            }
            datas.addAll(rows as MutableCollection<RowXXX>)
            adapter!!.updateDta(datas)
            showData()

            // The three listeners are registered again after every successful parse, and each
            // reads its row from adapter.data at the clicked position.
            adapter!!.setOnItemClickLitener(object: MyControllerAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View?, position: Int) {
                    val rowsX: RowXXX = adapter!!.data[position] as RowXXX

                    // A controller whose weakCurrent and strongCurrent are both null or empty gets
                    // a toast instead of the equipment screen.
                    if (rowsX.weakCurrent.isNullOrEmpty() &&
                        rowsX.strongCurrent.isNullOrEmpty())
                        Toast.makeText(context,"控制器下面没有设备",Toast.LENGTH_SHORT).show()
                    else {
                        val intent = Intent(context, MyControllerEquipmentActivity::class.java)
                        intent.putExtra("id", rowsX.id)
                        startActivity(intent)
                    }
                }
            })

            adapter!!.setOnCompileClickLitener(object : MyControllerAdapter.onRecyclerViewCompileClick {
                override fun onCompileClick(position: Int) {
                    val rowsX: RowXXX = adapter!!.data[position] as RowXXX

                    val intent = Intent(context, MyEditorControllerActivity::class.java)
                    // The editor receives type 1 and the controller's fields, with regionalId
                    // converted to a string.
                    intent.putExtra("type", 1)
                    intent.putExtra("name", rowsX.name)
                    intent.putExtra("id", rowsX.id)
                    intent.putExtra("regionalId", rowsX.regionalId.toString() + "")
                    intent.putExtra("remarks", rowsX.remarks)
                    startActivity(intent)
                }
            })

            adapter!!.setOnDeleteClickLitener(object : MyControllerAdapter.onRecyclerViewDeleteClick {
                override fun onDeleteClick(position: Int) {
                    showQuitePopup(position)
                }
            })
        } else {
            showNoData()
        }
    }

    /**
     * 一键升级
     *
     */
    private fun httpRequest3() {
        // Sends the one-click upgrade request with the same piid and typeRecognition values as the
        // list request; its reply goes to hqhttp3.
        val apiUrl = StringBuffer().append(HttpUrl.Http(this)).append("equipmentInfo/oneClickUpgrade")
            .toString()
        val listParameter: MutableList<RequestParameter> =
            ArrayList()
        listParameter.add(RequestParameter("piid", piid))
        listParameter.add(RequestParameter("typeRecognition", "104"))
        LogUtil.e(apiUrl)
        val client = BaseOkHttpClient.newBuilder()
            .addHeader(
                "token",
                token!!
            )
            .addParamList(listParameter).formPost().url(apiUrl).tag("1").build()
        client.enqueue(object : BaseCallBack<String>() {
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

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }


    /**
     * 解析一键升级结果
     *
     * @param t
     */
    @Throws(JSONException::class)
    private fun hqhttp3(t: String) {
        // getInt and getString throw JSONException when code or msg is missing, and the caller's
        // catch passes that to p401.
        val json = JSONObject(t.toString())
        val code = json.getInt("code")
        val msg = json.getString("msg")
        LogUtil.e(code.toString())
        // On code 0 only the button text changes; upgradeClick and the list keep their values
        // until the next refresh.
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)

            upgrade.text = "正在升级中"
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 弹出一键升级
     *
     */
    fun showQuitePopup2() {
        // Both popups inflate the same confirmation layout and differ only in the tip text and the
        // action run by the save button.
        val popupView: View = LayoutInflater.from(context).inflate(
            R.layout.popupwindow_user_detail_info_save,
            null
        )
        val popRightBottom =
            PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tipsView = popupView.findViewById(R.id.tips) as TextView
        val cancelView = popupView.findViewById(R.id.cancel_rb) as RadioButton
        val saveView = popupView.findViewById(R.id.save_rb) as RadioButton

        tipsView.text = "确定要一键升级设备吗？"
        saveView.setTextColor(resources.getColor(R.color.red))

        // Each button dismisses the popup first, and the dismiss listener then restores full
        // window brightness.
        cancelView.setOnClickListener(View.OnClickListener { view -> popRightBottom.dismiss() })
        saveView.setOnClickListener(View.OnClickListener { view ->
            popRightBottom.dismiss()
            LogUtil.showProgress(this@MyControllerActivity)
            httpRequest3()
        })

        // Focusable plus outside-touchable lets a tap outside the popup close it, which also fires
        // the dismiss listener.
        popRightBottom.isFocusable = true
        popRightBottom.isOutsideTouchable = true
        popRightBottom.update()
        popRightBottom.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popRightBottom.animationStyle = R.style.camera
        popRightBottom.showAtLocation(tipsView, Gravity.CENTER, 0, 0)
        // The window is dimmed to 0.6 while the popup is open and brought back to 1 in the dismiss
        // listener.
        backgroundAlpha(0.6f)
        popRightBottom.setOnDismissListener(PopupWindow.OnDismissListener { backgroundAlpha(1f) })
    }

    /**
     * 弹出删除
     *
     */
    fun showQuitePopup(position: Int) {
        val popupView: View = LayoutInflater.from(context).inflate(
            R.layout.popupwindow_user_detail_info_save,
            null
        )
        val popRightBottom =
            PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tipsView = popupView.findViewById(R.id.tips) as TextView
        val cancelView = popupView.findViewById(R.id.cancel_rb) as RadioButton
        val saveView = popupView.findViewById(R.id.save_rb) as RadioButton

        tipsView.text = "确定要删除吗？"
        saveView.setTextColor(resources.getColor(R.color.red))

        cancelView.setOnClickListener(View.OnClickListener { view -> popRightBottom.dismiss() })
        saveView.setOnClickListener(View.OnClickListener { view ->
            popRightBottom.dismiss()
            LogUtil.showProgress(this@MyControllerActivity)
            // The position comes from the adapter's delete callback and is carried through to
            // httpRequest2 and hqhttp12.
            httpRequest2(position)
        })

        popRightBottom.isFocusable = true
        popRightBottom.isOutsideTouchable = true
        popRightBottom.update()
        popRightBottom.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popRightBottom.animationStyle = R.style.camera
        popRightBottom.showAtLocation(tipsView, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        popRightBottom.setOnDismissListener(PopupWindow.OnDismissListener { backgroundAlpha(1f) })
    }

    /**
     * 设置页面透明度
     *
     * @param bgAlpha
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Sets the alpha on the window's own attributes. Any value other than 1 also adds
        // FLAG_DIM_BEHIND, and exactly 1 clears it, and the attributes are then written back so
        // the change takes effect.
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
     * 删除控制器
     * @param position
     */
    private fun httpRequest2(position: Int) {
        val apiUrl = StringBuffer().append(HttpUrl.Http(this)).append("equipmentDelivery/unBindProject")
            .toString()
        val listParameter: MutableList<RequestParameter> =
            ArrayList()
        // The controller's id is sent as "eiid". datas[position] is read when the request is
        // built, so the position must still be valid in datas at that time.
        listParameter.add(RequestParameter("eiid", datas[position].id))
        LogUtil.e(apiUrl)
        val client = BaseOkHttpClient.newBuilder()
            .addHeader(
                "token",
                token!!
            )
            .addParamList(listParameter).formPost().url(apiUrl).tag("1").build()
        client.enqueue(object : BaseCallBack<String>() {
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

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }


    /**
     * 解析删除结果
     *
     * @param t
     */
    @Throws(JSONException::class)
    private fun hqhttp12(t: String, position: Int) {
        val json = JSONObject(t.toString())
        val code = json.getInt("code")
        val msg = json.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            // The row is removed locally only after the server returns code 0, using the same
            // position that was sent in the request.
            datas.removeAt(position)
            adapter!!.notifyDataSetChanged()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 显示数据
     *
     */
    private fun showData() {
        // The synthetic view lookup is checked for null before it is used, because these helpers
        // run from network callbacks.
        if (relativeLayout3 == null) return
        relativeLayout3.visibility = View.GONE
    }


    /**
     * 显示无数据
     *
     */
    private fun showNoData() {
        if (relativeLayout3 == null) return
        relativeLayout3.visibility = View.VISIBLE
    }

    /**
     * 401
     *
     * @param t
     * @param e
     */
    private fun p401(t: String, e: java.lang.Exception) {
        // Any reply whose code parses to 401 leads to the login screen. Every other case,
        // including a reply that is not JSON or a code that is not numeric, goes to the Exception
        // handler with the original text.
        try {
            val json = JSONObject(t)
            val code = json.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                // This calls the private Exception method below, which shows the error state and
                // logs the stack trace.
                Exception(t, e)
            }
        } catch (e1: java.lang.Exception) {
            Exception(t, e1)
        }
    }

    /**
     * 解析异常处理
     */
    private fun Exception(t: Any, e: java.lang.Exception) {
        // Dismisses the progress, shows the no-data view, shows a data-error toast through
        // exception, and prints the stack trace of the caught error.
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }


    /**
     * 登录失效到重新登录
     *
     */
    private fun goLoginActivity() {
        // Finishing this activity after starting LoginActivity removes the controller list from
        // the back stack.
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    /**
     * 失败
     */
    private fun failure(e: IOException) {
        // failure handles transport errors (IOException) and error handles an HTTP error code.
        // Both show the no-data view, dismiss the progress and toast, but with different messages.
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * 错误
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * 成功
     */
    private fun succeed() {
        // Called only after a reply was parsed without throwing, including replies whose code is
        // not 0.
        LogUtil.dismissProgress(context)
    }
}
