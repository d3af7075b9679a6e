/*
 * Shows the equipment returned for the current piid as a single-column RecyclerView list and
 * reloads it on every resume. initView reads token and piid from the "login_info" preferences
 * rather than from intent extras, and binds a NewSceneAdapter to the datas list. onResume shows
 * progress and calls httpRequest, which posts piid to "equipmentInfo/systemEquipment". A
 * successful body goes through hqhttp, which resets each row's click flag, replaces datas and uses
 * relativeLayout3 as the no-data view. If that processing throws, p401 checks the body for code
 * 401 and opens LoginActivity; other failures show the no-data view and a toast.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RelativeLayout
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
import com.welvarix.hyzn.intelligent_office.view.adapter.NewSceneAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean
import okhttp3.Call
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList

class PrewiredOptionsActivity : BaseActivity() {

    //声明上下文
    private val context: PrewiredOptionsActivity = this

    //声明SharedPreferences.Editor文件编辑对象
    private lateinit var edit: SharedPreferences.Editor

    //声明SharedPreferences登录信息文件
    private lateinit var sharedPreferencesLogin: SharedPreferences

    //RecyclerView适配器
    private lateinit var adapter: NewSceneAdapter
    /**
     * One list instance is owned by the activity for its whole life. The adapter receives it in
     * its constructor, and hqhttp refills it in place rather than replacing it.
     */
    private val datas: MutableList<EquipmentByRegionalBean.Row> = ArrayList()

    //声明token
    private lateinit var token: String

    /**
     * Read once in initView, so changes to the stored "piid" made while this activity exists are
     * not picked up until it is recreated.
     */
    private lateinit var piid: String

    override fun getContentViewID(): Int {
        return R.layout.activity_prewired_options
    }

    override fun initView() {
        //获取SharedPreferences登录信息文件
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        //获取sharedPreferences的编辑对象
        edit = sharedPreferencesLogin.edit()
        //获取存入的token值
        token = sharedPreferencesLogin.getString("token", "").toString()
        piid = sharedPreferencesLogin.getString("piid", "").toString()
        val recyclerView=findViewById<RecyclerView>(R.id.recyclerView9)
        // A GridLayoutManager with a span count of 1 lays the rows out as one vertical column.
        recyclerView.layoutManager = GridLayoutManager(context,1, RecyclerView.VERTICAL,false)
        adapter = NewSceneAdapter(datas,context)
        findViewById<RecyclerView>(R.id.recyclerView9).adapter=adapter

    }

    /**
     * 服务器请求
     */
    override fun onResume() {
        // The request repeats on every resume, so coming back from another screen reloads the
        // list.
        super.onResume()
        LogUtil.showProgress(context)
        httpRequest()
    }

    /**
     * 设备服务器请求
     */
    private fun httpRequest() {
        val url = StringBuffer().append(HttpUrl.Http(context))
            .append("equipmentInfo/systemEquipment")
            .toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList()
        parameterList.add(RequestParameter("piid", piid))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList)
            .formPost()//使用表单形式提交数据
            .post()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        // hqhttp throws on malformed JSON or a null rows field (rows!!), so
                        // succeed runs only after the list was applied, and any failure is routed
                        // to p401.
                        hqhttp(t)
                        succeed()
                    } catch (e: Exception) {
                        // The original exception travels with the body, so it can be reported if
                        // the body turns out not to be a 401 reply.
                        p401(t, e)
                    }
                }
                override fun onError(errorCode: Int) {
                    error(errorCode)
                }
                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }
            })
    }
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }
    /**
     * Handles a body that could not be shown as a list. Both {"code":401} and {"code":"401"} give
     * "401" from getString and lead to login. A body such as {"code":500} goes to the Exception
     * handler with the original error. A non-JSON body throws inside the try, and the inner e,
     * which shadows the parameter, is what gets reported.
     */
    private fun p401(t: String, e: Exception,) {
        /**
         * 返回401重新登录
         * */
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                // goLoginActivity also finishes this screen, so pressing back after logging in
                // does not return here.
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e: Exception) {
            Exception(t, e)
        }
    }
    /**
     * The Exception(t, e) calls in p401 resolve to this private function, not the exception
     * constructor. It hides the progress, shows the no-data view and the toast, and prints the
     * stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        // The user sees the fixed toast text, while the log receives the R.string.data_exception
        // resource text.
        LogUtil.e(resources.getString(R.string.data_exception))
    }
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
    private fun error(errorCode: Int) {
        // A failed request switches to the no-data view but leaves the rows from the previous load
        // in datas and the adapter.
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + "$errorCode")
    }
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        // Logs the IOException's toString, which carries its class and message.
        LogUtil.e("onFailure:$e")
    }

    /**
     * 显示数据不显示没数据提示
     */
    private fun hqhttp(t: String) {
        // rows!! throws NullPointerException when the reply has no rows, and that failure reaches
        // p401 through the caller's catch.
        val systemEquipmentList = Gson().fromJson(t, EquipmentByRegionalBean::class.java)
        val list = systemEquipmentList.rows!!
        if (list.isNotEmpty()) {
            val size = list.size
            for (i in 0 until size) {
                // Every row starts with click set to false, whatever the server sent.
                list[i].click = false
            }
            // clear plus addAll keeps the same instance the adapter was built with; updateDta is
            // then called with that instance.
            datas.clear()
            datas.addAll(list)
            showData()
            adapter.updateDta(datas)
        } else {
            // An empty reply also clears rows from the previous load, so outdated equipment does
            // not remain listed.
            showNoData()
            datas.clear()
            adapter.updateDta(datas)
        }
    }

    private fun showData() {
        // findViewById returns null when the content layout has no relativeLayout3, and in that
        // case the call does nothing.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }

    /**
     * 显示没有数据
     */
    private fun showNoData() {
        // Making relativeLayout3 visible is what signals an empty or failed load; showData hides
        // it again.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }
}
