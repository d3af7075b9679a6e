/*
 * Shows a list of environmental detector devices and their latest readings. initView reads the
 * token and piid saved in the "login_info" preferences and attaches DetectorAdapter to a
 * one-column grid. Every onResume, and every tap on the toolbar's right-hand text, posts a form
 * request carrying piid in the body and token in a header. On success, hqhttp parses the body with
 * Gson, turns each row's readings into strings with units, and hands the rows to the adapter. Any
 * failure while handling the body goes to p401, which either opens the login screen or shows the
 * empty view with a toast.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RelativeLayout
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
import com.welvarix.hyzn.intelligent_office.view.adapter.DetectorAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.DetectorBean

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONObject

/**
 * 探测器设备管理
 */
class DetectorActivity : BaseActivity(), View.OnClickListener {

    /**
     * 初始化adapter和context
     */
    private  lateinit var adapter: DetectorAdapter
    private  val context = this
    /**
     * Starts empty and is given to the adapter at setup. Each successful response replaces it with
     * the parsed list, which is then passed on through updateDta.
     */
    private var rows1: MutableList<DetectorBean.Row> = ArrayList()

    /**
     * 初始化sharedPreferences
     */
    private  lateinit var sharedPreferencesLogin: SharedPreferences
    private  lateinit var edit: SharedPreferences.Editor
    private  lateinit var token: String
    private  lateinit var piid: String

    override fun getContentViewID(): Int {
        return R.layout.activity_detector
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "探测器设备管理"
        findViewById<AppCompatTextView>(R.id.toolbar_right).text = "刷新"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.GONE

        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // A missing key gives an empty string rather than null, so the request is still sent with
        // an empty value.
        token = sharedPreferencesLogin.getString("token", "")!!
        piid = sharedPreferencesLogin.getString("piid", "")!!

        // A span count of 1 makes the grid act as a plain vertical list.
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager =GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        adapter = DetectorAdapter(rows1, context)
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter
        setViewClickListener()
    }

    /**
     * Reloads each time the screen comes back to the foreground. No progress dialog is shown for
     * this load.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(context)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(context)
        findViewById<AppCompatTextView>(R.id.toolbar_right).setOnClickListener(context)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
            R.id.toolbar_right -> {
                // The progress dialog is opened only here, on a manual refresh. Every other path
                // that ends a request dismisses it, except the redirect to login.
                LogUtil.showProgress(context)
                httpRequest()
            }
        }
    }

    private fun httpRequest() {
        LogUtil.e(token)
        // The full address is the base returned by HttpUrl.Http(context) followed by this endpoint
        // path.
        val url = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("equipmentInfo/queryEnvironmentalDetector")
            .toString()
        LogUtil.e(url)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())

                    // Any exception thrown while parsing or mapping the body is caught here and
                    // sent to p401, so the screen does not crash. Examples are a non-JSON body or
                    // a null rows or equipWorkVal. succeed runs only when hqhttp finishes without
                    // throwing.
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
     * Only the keys TMP, HMT, CO2 and LIT are read; other keys are ignored. For example, the
     * entries {mqKey "TMP", jobInfo "23.5"} and {mqKey "HMT", jobInfo null} set TMP to "23.5℃" and
     * HMT to the literal text "null". If the same key appears twice, the later entry wins.
     */
    private fun hqhttp(t: String?) {
        val detectorBean: DetectorBean = Gson().fromJson(t, DetectorBean::class.java)
        rows1 = detectorBean.rows!!

        for (i in rows1.indices) {
            for (j in 0 until rows1[i].equipWorkVal!!.size) {

                if ("TMP" == rows1[i].equipWorkVal!![j].mqKey){
                    if ( rows1[i].equipWorkVal!![j].jobInfo == null){
                        rows1[i].TMP = "null"
                    }else{
                        rows1[i].TMP = rows1[i].equipWorkVal!![j].jobInfo + "℃"
                    }
                }
                if ("HMT" == rows1[i].equipWorkVal!![j].mqKey){
                    if ( rows1[i].equipWorkVal!![j].jobInfo == null){
                        rows1[i].HMT = "null"
                    }else{
                        rows1[i].HMT = rows1[i].equipWorkVal!![j].jobInfo + "%rh"
                    }
                }
                if ("CO2" == rows1[i].equipWorkVal!![j].mqKey){
                    if ( rows1[i].equipWorkVal!![j].jobInfo == null){
                        rows1[i].CO2 = "null"
                    }else{
                        rows1[i].CO2 = rows1[i].equipWorkVal!![j].jobInfo + "ppm"
                    }
                }
                if ("LIT" == rows1[i].equipWorkVal!![j].mqKey){
                    if ( rows1[i].equipWorkVal!![j].jobInfo == null){
                        rows1[i].LIT = "null"
                    }else{
                        rows1[i].LIT = rows1[i].equipWorkVal!![j].jobInfo + "lux"
                    }
                }
            }

        }

        // An empty list shows the no-data view but does not call updateDta, so the adapter keeps
        // whatever rows it showed before.
        if (rows1.isEmpty()) {
            showNoData()
        } else {
            adapter.updateDta(rows1)
            showData()
        }
    }

    private fun showData() {
        // findViewById returns null when the layout has no such view, so the check avoids a crash
        // in that case.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) findViewById<RelativeLayout>(
            R.id.relativeLayout3).visibility = View.GONE
    }

    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) findViewById<RelativeLayout>(
            R.id.relativeLayout3).visibility = View.VISIBLE
    }

    /**
     * Reads "code" from the body. For example, {"code":401} or {"code":"401"} opens the login
     * screen. Any other code, a missing code, or a body that is not JSON goes to the generic
     * data-error handling. In the catch block, e is the JSON or parse exception, not the one
     * passed in.
     */
    private fun p401(t: String?, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val string: String = jsonObject.getString("code")
            if (Integer.parseInt(string) == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e: Exception) {
            Exception(t, e)
        }
    }

    /**
     * Dismisses the progress dialog, shows the empty view, shows the data-error toast, and prints
     * the stack trace.
     */
    private fun Exception(t: Any?, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called when the server cannot be reached at all. It shows the empty view and a
     * connection-failure toast.
     */
    private fun failure(e: IOException?) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Called when the request completes but reports an error. The code is added to the logged
     * message.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Finishing the activity means that pressing back on the login screen does not return here.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Only closes the progress dialog; hqhttp has already updated the list.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

}
