/*
 * Lets the user name a room and add it to the house whose piid arrived in the launching intent.
 * initView loads the token from "login_info" and reads the "piid" and "type" extras. Saving trims
 * the name, refuses a blank one, and posts piid, the name and an empty remarks field to
 * "projectRegional/addProjectRegional". The reply is read as raw JSON: code 0 counts as success,
 * any other code shows the server's "msg", and parse errors or transport failures show generic
 * toasts. Both the close button and a successful save open MainActivity first when type is 1, and
 * otherwise just finish.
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
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import okhttp3.Call
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList

class NewRoomActivity: BaseActivity(), View.OnClickListener {

    //声明上下文
    private var context: NewRoomActivity = this
    //声明SharedPreferences.Editor文件编辑对象
    private lateinit var edit: SharedPreferences.Editor
    //声明SharedPreferences登录信息文件
    private lateinit var sharedPreferencesLogin: SharedPreferences
    /**
     * Always set in initView from getIntExtra, so it holds 0 when the extra is missing. Only the
     * value 1 changes where back and a successful save lead.
     */
    private var type:Int? = null
    //声明token
    private lateinit var token: String
    /**
     * Filled by NewHouseActivity from its save reply. It must be present before a save, because
     * httpRequest2 dereferences it with !!.
     */
    private var piid: String? = null
    override fun getContentViewID(): Int {
        return R.layout.activity_new_room
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "创建房间"
        //获取SharedPreferences登录信息文件
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        //获取sharedPreferences的编辑对象
        edit = sharedPreferencesLogin.edit()
        //获取存入的token值
        token = sharedPreferencesLogin.getString("token", "").toString()
        piid = intent.getStringExtra("piid")
        type = intent.getIntExtra("type", 0)
        findViewById<AppCompatImageView>(R.id.back).setImageResource(R.mipmap.img_close)
        setViewClickListener()
    }
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.keep).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                // With type 1, MainActivity is started before finishing. Any other value,
                // including the default 0, simply finishes and reveals whatever screen lies below.
                if (type==1){
                    startActivity(Intent(context, MainActivity::class.java))
                    finish()
                }else{
                    finish()
                }
            }
            R.id.keep -> {
                val houseName = findViewById<AppCompatEditText>(R.id.room_name)
                // Trimming makes an entry of only spaces count as empty, so the toast shows and no
                // request is made.
                val trim = houseName.text.toString().trim()
                if (TextUtils.isEmpty(trim)) {
                    Toast.makeText(this, "房间名称不能为空哦！", Toast.LENGTH_SHORT).show()
                } else {
                    // The progress stays visible until one of the callbacks in httpRequest2
                    // dismisses it.
                    LogUtil.showProgress(this)
                    httpRequest2(trim)
                }
            }
        }
    }
    /**
     * 新增房间接口
     * trim:房间名称
     */
    private fun httpRequest2(trim:String) {
        // The relative path is appended straight onto the base address from HttpUrl.Http.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("projectRegional/addProjectRegional").toString()
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList()
        //piid:房屋id name:房间名称 remarks:备注
        parameterList.add(RequestParameter("piid", piid!!))
        parameterList.add(RequestParameter("name", trim))
        // Remarks are always submitted empty, because this form has no field for them.
        parameterList.add(RequestParameter("remarks", ""))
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
                        // JSONObject is used instead of a bean. getInt throws JSONException if
                        // "code" is missing or not numeric, and the catch below handles that case.
                        val jsonObject = JSONObject(t)
                        val code = jsonObject.getInt("code")
                        if (code == 0) {
                            // Mirrors the back-button branch, so a successful save leaves the
                            // screen the same way closing it does.
                            if (type==1){
                                val intent = Intent(context, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            }else{
                                finish()
                            }

                        } else {
                            // getString throws when the reply has no "msg", and the generic "数据异常"
                            // toast is shown instead.
                            val msg =jsonObject.getString("msg")
                            LogUtil.dismissProgress(context)
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Catches JSON parse errors and missing keys from the reply.
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(errorCode: Int) {
                    // Only the integer code is logged; the user-facing toast is the same for every
                    // code.
                    LogUtil.e("$errorCode")
                    LogUtil.dismissProgress(context)
                    Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Runs when OkHttp could not complete the call, for example when the server
                    // cannot be reached.
                    LogUtil.e(e.toString())
                    LogUtil.dismissProgress(context)
                    Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                }

            })
    }
}
