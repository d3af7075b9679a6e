/*
 * Lets a logged-in user change their password. Tapping save checks three fields, shows a progress
 * indicator and posts oldPassword and newPassword, with the stored token, to user/modifyPassword.
 * A reply with code 0 clears the login flags in the login_info preferences and opens
 * LoginActivity; any other code toasts the server's msg. When parsing the reply throws,
 * handleResponseError sends code 401 to login and, for everything else, shows a data-error toast
 * and the no_data view. HTTP errors and connection failures have their own toast helpers, which
 * also dismiss the progress indicator.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View
import android.widget.TextView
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
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONObject

/**
 * 修改密码
 */
class ChangePasswordActivity : BaseActivity(), View.OnClickListener {
    private val context = this

    /**
     * Both are opened in initView. edit is kept so that hqhttp can clear the login flags after a
     * successful change.
     */
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor

    private var token: String? = null


    override fun initView() {
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.setText("修改密码")

        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()

        // Read once here. httpRequest unwraps it with !!, so initView must run before save is
        // tapped.
        token = sharedPreferencesLogin.getString("token", "")
        setViewClickListener()
    }

    /**
     * 点击事件
     */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.save).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.forget_password).setOnClickListener(this)
    }


    /**
     * 点击事件
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {//返回
                finish()
            }
            //修改密码
            R.id.save -> {
                // All three inputs are trimmed first. A field holding only spaces therefore counts
                // as empty, and "abc " matches "abc".
                val currentPassword = findViewById<AppCompatEditText>(R.id.current_password).text.toString().trim()//旧密码
                val newPassword = findViewById<AppCompatEditText>(R.id.new_password).text.toString().trim()//新密码
                val newPasswordTo = findViewById<AppCompatEditText>(R.id.new_password_to).text.toString().trim()//确认新密码
                // The checks run in this order and stop at the first failure, so each tap shows at
                // most one toast. For example, an empty current password hides a mismatch between
                // the two new ones.
                if (TextUtils.isEmpty(currentPassword)){
                    Toast.makeText(this,"密码不能为空哦！", Toast.LENGTH_SHORT).show()
                }else if (TextUtils.isEmpty(newPassword)){
                    Toast.makeText(this,"新密码不能为空哦！", Toast.LENGTH_SHORT).show()
                }else if (TextUtils.isEmpty(newPasswordTo)){
                    Toast.makeText(this,"确认密码不能为空哦！", Toast.LENGTH_SHORT).show()
                } else if (newPassword!=newPasswordTo){
                    Toast.makeText(this,"两次的新密码不一样哦！", Toast.LENGTH_SHORT).show()
                }else{
                    // This progress indicator is dismissed by succeed, error, failure or
                    // exception, depending on how the request ends.
                    LogUtil.showProgress(context)
                    httpRequest(currentPassword,newPassword)
                }
            }
            //忘记密码
            R.id.forget_password->{
                startActivity(Intent(this,ForgetPasswordActivity::class.java))
            }
        }
    }

    /**
     * 网络请求
     */
    private fun httpRequest(trim: String, trim1: String) {
        // The endpoint path is appended to the base from HttpUrl.Http(this) with no separator
        // added.
        val url = StringBuffer().append(HttpUrl.Http(this)).append("user/modifyPassword").toString()
        LogUtil.e(url)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("oldPassword", trim))
        list.add(RequestParameter("newPassword", trim1))
        // Sent as a form POST, with the token as a header and the old and new passwords as form
        // fields tagged "1".
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {

                        LogUtil.e(t.toString())

                        // succeed runs only if hqhttp returns normally. If it throws,
                        // handleResponseError takes over with the same body.
                        try {
                            hqhttp(t)
                            succeed()
                        } catch (e: Exception) {
                            handleResponseError(t, e)
                        }

                    }

                    override fun onError(code: Int) {
                        error(code)
                        findViewById<TextView>(R.id.no_data).visibility = View.VISIBLE
                    }

                    override fun onFailure(call: Call?, e: IOException?) {

                        failure(e)

                    }

                })
    }

    /**
     * 请求到的数据
     */
    private fun hqhttp(t: String) {
        val json = JSONObject(t.toString())

        // getInt throws when code is missing or not numeric, which sends the body on to
        // handleResponseError.
        val code = json.getInt("code")

        LogUtil.e(code.toString())

        if (code == 0) {
            // Both flags are cleared and applied before LoginActivity starts, so the stored login
            // state is already off when that screen opens.
            edit.putBoolean("have_logined", false)
            edit.putBoolean("islogin", false)
            edit.apply()
            startActivity(Intent(context, LoginActivity::class.java))
            finish()
        } else {
            // getString throws if msg is missing. For example, {"code":500} with no msg goes to
            // handleResponseError, which shows the data-error toast because 500 is not 401.
            val msg=json.getString("msg")
            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
        }
    }

    /**
     * 处理响应错误
     */
    private fun handleResponseError(t: String, e: Exception) {
        try {
            val json = JSONObject(t)
            // The code is read as a string and then converted, so a numeric 401 and the string
            // "401" both match. A non-numeric code throws and goes to the outer catch.
            val code: String = json.getString("code")
            // Only 401 skips the toast and the no_data view and goes straight to LoginActivity.
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                LogUtil.dismissProgress(context)
                exception(t)
                e.printStackTrace()
                findViewById<TextView>(R.id.no_data).visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            LogUtil.dismissProgress(context)
            exception(t)
            e.printStackTrace()
            findViewById<TextView>(R.id.no_data).visibility = View.VISIBLE
        }
    }

    /**
     * 跳转登录页面
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * 请求失败
     */
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context)
        val toast = Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT)
        toast.show()
        LogUtil.e("onFailure:" + e)
    }

    /**
     * 网络请求错误
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        val toast = Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT)
        toast.show()
        // Appends the HTTP status code to the log message so the failing status can be seen.
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * 数据异常
     */
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        val toast = Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT)
        toast.show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * 请求成功
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    override fun getContentViewID(): Int = R.layout.activity_change_password
}
