/*
 * Lets the user enter a house name, saves it to the server and then opens NewRoomActivity for the
 * house the server created. initView reads the token from the "login_info" preferences and the
 * "type" extra, then wires the close and save controls to onClick. Saving trims the name, rejects
 * a blank one with a toast, and otherwise shows a progress indicator and posts the name as the
 * form field "projectName". A reply whose code is 0 forwards the returned piid and the received
 * type to NewRoomActivity and closes this screen; every other outcome hides the progress and shows
 * a toast.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.bean.projectInfo
import okhttp3.Call
import java.io.IOException
import java.util.ArrayList

class NewHouseActivity: BaseActivity(), View.OnClickListener {

    //声明上下文
    private var context: NewHouseActivity = this
    //声明SharedPreferences.Editor文件编辑对象
    private lateinit var edit: SharedPreferences.Editor
    //声明SharedPreferences登录信息文件
    private lateinit var sharedPreferencesLogin: SharedPreferences
    /**
     * Read from the launching intent, defaulting to 0. This screen does not use it except to pass
     * it unchanged to NewRoomActivity, where a value of 1 sends the user to MainActivity on
     * leaving.
     */
    private var type = 0

    //声明token
    private lateinit var token: String

    override fun getContentViewID(): Int {
        return R.layout.activity_new_house
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "创建房屋"
        //获取SharedPreferences登录信息文件
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        //获取sharedPreferences的编辑对象
        edit = sharedPreferencesLogin.edit()
        //获取存入的token值
        token = sharedPreferencesLogin.getString("token", "").toString()
        // getStringExtra is not needed here: a missing "type" extra yields the default 0.
        type = intent.getIntExtra("type", 0)
        // The back control shows a close icon, and onClick makes it only finish this screen.
        findViewById<AppCompatImageView>(R.id.back).setImageResource(R.mipmap.img_close)
        // Listeners are attached after the layout is set, because the findViewById lookups need
        // the views to exist.
        setViewClickListener()
    }
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.preserve).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                finish()
            }
            R.id.preserve -> {
                val houseName = findViewById<AppCompatEditText>(R.id.house_name)
                // Trimming turns a whitespace-only entry such as "   " into an empty value, so
                // isEmpty rejects it and no request is sent.
                val trim = houseName.text.toString().trim()
                if (TextUtils.isEmpty(trim)) {
                    Toast.makeText(this, "房屋名称不能为空哦！", Toast.LENGTH_SHORT).show()
                } else {
                    // The progress is shown before the asynchronous request, and every callback
                    // path below dismisses it.
                    LogUtil.showProgress(this)
                    httpRequest2(trim)
                }
            }
        }
    }
    /**
     * 新增修改房屋接口
     * trim:房屋名称
     */
    private fun httpRequest2(trim:String) {
        // The endpoint path is appended directly to the base address returned by HttpUrl.Http,
        // with no separator added here.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("projectInfo/save").toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList()
        parameterList.add(RequestParameter("projectName", trim))
        // The request sends the stored token as a header and the name as a form field; its result
        // arrives in exactly one of the three callbacks below.
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(parameterList)
            .formPost() //使用表单形式提交数据
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        LogUtil.dismissProgress(context)
                        // Gson maps the reply onto the projectInfo bean; only code, msg and
                        // data.piid are read.
                        val projectInfo = Gson().fromJson(t, projectInfo::class.java)
                        if (projectInfo.code==0){
                            //并将参数传给房间页面
                            val intent = Intent(context, NewRoomActivity::class.java)
                            // The double !! throws NullPointerException if data or piid is absent,
                            // and the catch below turns that into the "数据异常" toast instead of
                            // opening the room screen.
                            intent.putExtra("piid", projectInfo.data!!.piid!!)
                            intent.putExtra("type", type)
                            startActivity(intent)
                            // finish removes this form from the back stack, so leaving
                            // NewRoomActivity does not return to it.
                            finish()
                        }else{
                            LogUtil.dismissProgress(context)
                            // The server's own message is shown; if msg is null the !! throws and
                            // the catch shows the generic toast instead.
                            Toast.makeText(context, projectInfo.msg!!, Toast.LENGTH_SHORT).show()
                        }

                    } catch (e: Exception) {
                        // Reached for malformed JSON as well as for missing fields in a success
                        // reply.
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(errorCode: Int) {
                    // The integer error code from BaseCallBack is only logged; the user sees the
                    // same toast for every code.
                    LogUtil.e("$errorCode")
                    LogUtil.dismissProgress(context)
                    Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Called with the IOException from the OkHttp Call when no response was
                    // obtained.
                    LogUtil.e(e.toString())
                    LogUtil.dismissProgress(context)
                    Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                }

            })
    }
}
