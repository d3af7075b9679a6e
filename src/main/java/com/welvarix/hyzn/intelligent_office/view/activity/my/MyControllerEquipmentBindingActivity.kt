/*
 * Lists equipment that a controller can still bind, lets the user pick one row, and posts the
 * chosen pairing back to the server. On each resume, httpRequest fetches the list, hqhttp fills
 * the shared data list with every row unselected, and the adapter redraws it. Tapping a row
 * through onImgClick marks only that row and changes the right toolbar text, so the same button
 * then sends httpRequest2. Both requests report through the same helpers: succeed dismisses the
 * progress dialog, failure, error and p401 show the empty view and a toast, and a 401 code returns
 * to LoginActivity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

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
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyControllerEquipmentBindingAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentBindingBean

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

class MyControllerEquipmentBindingActivity :BaseActivity(),MyControllerEquipmentBindingAdapter.onRecyclerViewImgClick,View.OnClickListener{
    private var context: MyControllerEquipmentBindingActivity = this
    private lateinit var adapter: MyControllerEquipmentBindingAdapter
    /**
     * The adapter is handed this same list and redrawn through updateDta after each change. The
     * click flag on each row marks the one chosen for binding.
     */
    private var data: MutableList<EquipmentBindingBean.Row> = mutableListOf()
    private var isclick = false
    /**
     * Filled from the launching Intent extras "id", "subcmd" and "channel" in initView, then
     * forwarded unchanged in the bind request, with id_2 sent as themeEquipmentId.
     */
    private var id_2 : String ?= null
    private var subcmd : String ?= null
    private var channel : String ?= null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Read from the "login_info" preferences with an empty-string default, then sent as the token
     * header and the piid form field.
     */
    private var token : String ?= null
    private var piid : String ?= null
    override fun getContentViewID(): Int {
        return R.layout.activity_my_controller_equipment_binding
    }




    override fun initView() {
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token","")
        piid = sharedPreferencesLogin.getString("piid","")
        id_2 = intent.getStringExtra("id")
        subcmd = intent.getStringExtra("subcmd")
        channel = intent.getStringExtra("channel")

        val  text =findViewById<AppCompatTextView>(R.id.toolbar_title)
        text.text="绑定设备"
        val  text_right = findViewById<AppCompatTextView>(R.id.toolbar_right)
        // The right toolbar text doubles as a mode flag: onClick compares it with 刷新 to refresh,
        // and any other text, such as 绑定 set by onImgClick, sends the bind request.
        text_right.text="刷新"

        val add = findViewById<AppCompatImageView>(R.id.add)
        add.visibility = View.GONE

        setViewClickListener()
        val  recyclerView  = findViewById<RecyclerView>(R.id.recyclerView8)
        // A vertical grid with one span lays the rows out as a single column.
        recyclerView.layoutManager = GridLayoutManager(context,1,RecyclerView.VERTICAL,false)
        adapter = MyControllerEquipmentBindingAdapter(data,context,findViewById<RecyclerView>(R.id.recyclerView8))
        findViewById<RecyclerView>(R.id.recyclerView8).adapter = adapter
        adapter.setOnImgClickLitener(this)


    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.toolbar_right).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {
                finish()
            }
            R.id.toolbar_right ->{
                // Both branches show the progress dialog first, and succeed or one of the error
                // helpers dismisses it when the response arrives.
                if(findViewById<AppCompatTextView>(R.id.toolbar_right).text=="刷新"){
                    LogUtil.showProgress(this)
                    httpRequest()
                }else{
                    LogUtil.showProgress(this)
                    httpRequest2()
                }
            }
        }
    }



    /**
     * Reloads on every resume, including the first, without showing a progress dialog; only the
     * toolbar button shows one.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
    }

    /**
     * Clears the flag on every row before setting the tapped one, so at most one row is selected;
     * for example, tapping position 2 after position 0 leaves only row 2 marked.
     */
    override fun onImgClick(position: Int) {
        findViewById<AppCompatTextView>(R.id.toolbar_right).text="绑定"
        isclick=true
        for (item in data) {
            item.click = false
        }
        data[position].click = true
        adapter.updateDta(data)
    }


    private fun httpRequest2() {
        val url = StringBuffer()
                .append(HttpUrl.Http(context))
                .append("controllerAccessEquipment/choiceControllerAccessEquipment")
                .toString()
        LogUtil.e(url)
        var id =""
        // Scans all rows and keeps the id of the last row whose click is true. Because onImgClick
        // keeps a single selection, that is the chosen row; with none selected, id stays empty.
        for (item in data) {
            if(item.click!!){
                id= item.id!!
            }
        }
        // Form fields sent: piid from login, themeEquipmentId from the Intent id, channel, subcmd
        // and the chosen row id.
        val listParam: MutableList<RequestParameter> = ArrayList()
        listParam.add(RequestParameter("piid",piid!!))
        listParam.add(RequestParameter("themeEquipmentId",id_2))
        listParam.add(RequestParameter("channel",channel!!))

        listParam.add(RequestParameter("subcmd",subcmd))
        listParam.add(RequestParameter("id",id))

        BaseOkHttpClient.newBuilder()
                .addHeader("token",token!!)
                .addParamList(listParam)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        LogUtil.loge(t.toString())
                        try {
                            val jsonObject = JSONObject(t.toString())
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
                            LogUtil.e(code.toString())
                            // Code 0 shows the server message and closes the screen; any other
                            // code keeps the screen open, dismisses progress and shows the
                            // message.
                            if(code==0) {
                                ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                                finish()
                            }
                            else {
                                LogUtil.dismissProgress(context)
                                ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                            }
                            // Runs for both codes and dismisses the progress dialog.
                            succeed()
                        } catch (e: Exception) {
                            // A body that is not JSON or lacks code or msg lands here, and p401
                            // then chooses between the login screen and the data-error path.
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
     * Posts only the token header with no form fields, and hands the response body to hqhttp.
     */
    private fun httpRequest() {
        val url = StringBuffer()
                .append(HttpUrl.Http(context))
                .append("controllerAccessEquipment/selectControllerNotAccessEquipmentList")
                .toString()
        LogUtil.e(url)

        BaseOkHttpClient.newBuilder()
                .addHeader("token",token!!)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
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
                    override fun onFailure(call: Call, e: IOException) {
                        failure(e)
                    }
                })
    }

    /**
     * Parses the body with Gson, and a null rows or total throws, which onSuccess routes to p401.
     * When total is above 0, the list is replaced with rows whose click flags are reset and the
     * empty view is hidden. Otherwise the list is emptied and the empty view shown.
     */
    private fun hqhttp(t: String) {
        val allTypeBean = Gson().fromJson(t, EquipmentBindingBean::class.java)
        val list = allTypeBean.rows!!
        if (allTypeBean.total!! > 0) {
            data.clear()
            for (item in list) {
                item.click = false
            }
            data.addAll(list)
            adapter.updateDta(data)
            showData()

        } else {
            data.clear()
            adapter.updateDta(data)
            showNoData()
        }
    }

    /**
     * relativeLayout3 acts as the empty-state view: showData hides it and showNoData shows it,
     * each only if the layout contains it.
     */
    private fun showData() {
        if (null != findViewById<RelativeLayout>(R.id.relativeLayout3)) {
            val relativeLayout = findViewById<RelativeLayout>(R.id.relativeLayout3)
            relativeLayout.visibility = View.GONE
        }
    }
    private fun showNoData() {
        if (null != findViewById<RelativeLayout>(R.id.relativeLayout3)) {
            val relativeLayout = findViewById<RelativeLayout>(R.id.relativeLayout3)
            relativeLayout.visibility = View.VISIBLE
        }
    }
    // A response code of 401 sends the user back to the login screen
    private fun p401(t: String, e: Exception) {
        // code is read as a string and converted, so both 401 and "401" match. A body that cannot
        // be parsed, or a code that is not a number, falls to the catch and takes the same
        // data-error path as other codes.
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t,e)
            }
        } catch (ex: Exception) {
            Exception(t,ex)
        }
    }
    /**
     * Shared data-error path: closes the progress dialog, shows the empty view, shows a toast
     * through exception and prints the original stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }
    /**
     * Called from onFailure for transport errors: shows the empty view, dismisses progress and
     * shows a fixed connection-failure toast.
     */
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Called from onError with the status code, which is logged after the
     * network_request_exception string; the user sees the same toast whatever the code is.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }
    /**
     * Finishes this screen after starting LoginActivity, so it is removed from the back stack.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }
    /**
     * Closes the progress dialog and leaves the list and empty view as the response handling set
     * them.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

}
