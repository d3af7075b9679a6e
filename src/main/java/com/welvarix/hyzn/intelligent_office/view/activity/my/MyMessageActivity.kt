/*
 * Lists message notices fetched from the server and lets the user accept or refuse each one in a
 * popup. initView reads the login token from the "login_info" preferences and binds the datas list
 * to the RecyclerView. onResume clears the list and calls httpRequest, so the data is reloaded
 * every time the screen returns to the foreground. A successful response goes through hqhttp,
 * which fills datas and sets the item click that opens showQuitePopup; its buttons call
 * httpRequest2 with status 1 or 2. Every failure path ends in failure, error, p401 or Exception,
 * which hide the progress indicator and show relativeLayout3, the empty-state view.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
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
import com.welvarix.hyzn.intelligent_office.view.adapter.MessageAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean
import java.io.IOException
import okhttp3.Call
import org.json.JSONObject

class MyMessageActivity : BaseActivity(), View.OnClickListener {

    /**
     * The activity itself, used both as a Context and for window access in backgroundAlpha.
     */
    private val context = this

    /**
     * The same list instance is handed to MessageAdapter, replaced by hqhttp, and indexed by
     * position in httpRequest2 to pick the row id.
     */
    private val datas: MutableList<MessageBean.Row> = mutableListOf()

    private lateinit var sharedPreferencesLogin: SharedPreferences

    private lateinit var edit: SharedPreferences.Editor

    private lateinit var adapter: MessageAdapter

    /**
     * Read once in initView and sent as the "token" header on both requests.
     */
    private var token: String? = null
    private var piid: String? = null

    override fun getContentViewID(): Int {
        return R.layout.activity_my_message
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "我的消息"

        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        setViewClickListener()

        // A span count of 1 with vertical orientation makes the grid lay out as a single-column
        // list.
        findViewById<RecyclerView>(R.id.recyclerView6)!!.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        adapter = MessageAdapter(datas, context)
        findViewById<RecyclerView>(R.id.recyclerView6)!!.adapter = adapter
    }

    /**
     * The adapter is lateinit and assigned in initView, so it must run before this. Clearing first
     * removes stale rows while the new request is in flight.
     */
    override fun onResume() {
        super.onResume()
        datas.clear()
        adapter.notifyDataSetChanged()
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
        }
    }

    /**
     * Only page 1 with pageSize 100 is requested, so at most the first 100 notices are ever
     * listed.
     */
    private fun httpRequest() {
        LogUtil.e(token!!)
        val url = StringBuffer().append(HttpUrl.Http(context)).append("messageNotice/noticeList").toString()
        LogUtil.e(url)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("pageSize", "100"))//一页最多100条数据
        params.add(RequestParameter("pageNum", "1"))

        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(params)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                // Any exception thrown while parsing or binding is sent to p401 together with the
                // raw body, so that an error body can still be recognized.
                override fun onSuccess(response: String) {
                    val s = response.toString()
                    LogUtil.loge(s)
                    try {
                        hqhttp(s)
                        succeed()
                    } catch (e: Exception) {
                        p401(response, e)
                    }

                }

                override fun onError(i: Int) {
                    error(i)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    /**
     * When the body has no rows, the rows!! check throws. For example, a body whose code is 401
     * and which has no rows fails here and reaches p401, which then opens login. An empty rows
     * list instead only shows the empty view, and datas stays as onResume cleared it.
     */
    private fun hqhttp(t: String) {
        val data = Gson().fromJson(t.toString(), MessageBean::class.java)
        if (!data.rows!!.isEmpty()) {
            datas.clear()
            datas.addAll(data.rows!!)
            adapter!!.updateDta(datas)
            // The listener is set again on each non-empty load. The clicked position indexes
            // adapter.data and is also passed on for httpRequest2 to use.
            adapter!!.setOnItemClickLitener(object : MessageAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    val bean = adapter!!.data[position]
                    showQuitePopup(bean, position)
                }
            })
            findViewById<RelativeLayout>(R.id.relativeLayout3)!!.visibility = View.GONE
        } else {
            showNoData()
        }
    }

    //是否同意弹出框
    fun showQuitePopup(row: MessageBean.Row, position: Int) {
        // Builds a WRAP_CONTENT popup from its own layout, with the RadioButtons cancel_rb and
        // save_rb used as refuse and accept buttons.
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.popupwindow_user_detail_info_save, null)
        val mPopupWindow = PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

        val tips = v.findViewById<TextView>(R.id.tips)
        val cancelRb = v.findViewById<RadioButton>(R.id.cancel_rb)
        val saveRb = v.findViewById<RadioButton>(R.id.save_rb)

        tips!!.text = "你是否同意添加“" + row.projectName + "”"

        saveRb.setTextColor(resources.getColor(R.color.red))
        saveRb!!.text = "同意"
        cancelRb!!.text = "拒绝"

        // Each button first dismisses the popup, which runs the dismiss listener and restores the
        // window alpha, then shows progress before sending the request.
        cancelRb!!.setOnClickListener { //拒绝
            mPopupWindow.dismiss()
            LogUtil.showProgress(context)
            httpRequest2(position, 2)

        }
        saveRb!!.setOnClickListener { //同意
            mPopupWindow.dismiss()
            LogUtil.showProgress(context)
            httpRequest2(position, 1)

        }
        // 设置可以获取焦点
        mPopupWindow.setFocusable(true)
        // 设置点击外部可以dismiss
        mPopupWindow.setOutsideTouchable(true)
        // update 一下
        mPopupWindow.update()
        // A background drawable is set so that touches outside the popup can dismiss it.
        mPopupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        // 设置window出现的动画
        mPopupWindow.setAnimationStyle(R.style.camera)
        // 设置window显示的位置
        mPopupWindow.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // 设置背景色为黑色半透明
        backgroundAlpha(0.6f)
        // 消失的监听，回复背景色为原来的颜色
        mPopupWindow.setOnDismissListener { backgroundAlpha(1f) }
    }

    /**
     * 设置window背后背景的透明度
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Values below 1 dim the window and add FLAG_DIM_BEHIND, while 1f clears that flag. The
        // attributes are assigned back at the end because changing lp alone does not update the
        // window.
        val lp = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f)
            context.window
                .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        else
            context.window
                .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        context.window.attributes = lp
    }

    /**
     * The position is the one clicked in the popup, and the row id is read from datas at that
     * position when the request is built. Status 1 means accept and 2 means refuse.
     */
    private fun httpRequest2(position: Int, status: Int) {
        LogUtil.e(token!!)
        val urlStr = StringBuffer().append(HttpUrl.Http(this)).append("user/agreeOrRefuse").toString()
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("id", datas[position].id))
        params.add(RequestParameter("status", status.toString()))//1是同意，2是拒绝
        LogUtil.e(urlStr)
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(params)
            .formPost()
            .url(urlStr)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(p0: String) {
                    LogUtil.e(p0.toString())
                    try {
                        hqhttp2(p0, position, status)
                        succeed()
                    } catch (e: Exception) {
                        p401(p0, e)
                    }

                }

                override fun onError(p0: Int) {
                    error(p0)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }

            })
    }

    /**
     * With code 0, the server's msg is toasted and the unchanged datas is rebound, so the handled
     * row stays visible until the next onResume reload. Any other code shows the empty view and
     * toasts msg. If "code" or "msg" is missing, the exception reaches p401 through onSuccess.
     */
    private fun hqhttp2(t: String, position: Int, status: Int) {
        val jsonObject = JSONObject(t.toString())
        val code = jsonObject.getInt("code")
        val msg = jsonObject.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            adapter!!.updateDta(datas)
            findViewById<RelativeLayout>(R.id.relativeLayout3)!!.visibility = View.GONE
        } else {
            showNoData()
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)

        }
    }

    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE

        }
    }

    /**
     * "code" is read as a string and then parsed, so both 401 and "401" in the JSON match. Any
     * other code, an unparseable body or a missing field falls through to Exception.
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
     * The shared handler for bodies that cannot be used: it hides the progress, shows the empty
     * view, toasts through exception and prints the stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called when the request itself fails with an IOException, so no response is available to
     * parse.
     */
    private fun failure(e: IOException?) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * The numeric code i is appended to the network_request_exception text and goes only to the
     * log, while the user sees a generic toast.
     */
    private fun error(i: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        val string = resources.getString(R.string.network_request_exception) + i
        LogUtil.e(string)
    }

    /**
     * This activity finishes after login starts, so going back does not return to the
     * unauthenticated list.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()//服务器数据出现异常
        val string = resources.getString(R.string.data_exception)
        LogUtil.e(string)
    }

    /**
     * Called after hqhttp or hqhttp2 returns without throwing. It is the point where a successful
     * request hides the progress indicator.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }
}
