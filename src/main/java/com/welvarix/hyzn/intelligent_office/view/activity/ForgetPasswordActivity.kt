/*
 * Password-reset screen that sends a verification code to a phone number and then submits the
 * phone, code and new password. Both requests go through the same OkHttp builder and use the token
 * read from the "login_info" preferences as a header. Their callbacks share one routing path. A
 * parsed reply dismisses the progress dialog, while a reply that throws is passed to p401. HTTP
 * errors and connection failures each show their own toast. The preferences, editor and token are
 * lateinit and set only in initView, so both requests depend on it having run first.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.View
import android.widget.EditText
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
import com.welvarix.hyzn.intelligent_office.utils.Tools

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

class ForgetPasswordActivity : BaseActivity(),View.OnClickListener {

    private val context : ForgetPasswordActivity = this
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Read once in initView and sent as the "token" header on both requests; it is an empty string
     * when none is stored.
     */
    private lateinit var token: String

    override fun initView() {
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        editor = sharedPreferencesLogin.edit()
        // getString can return null, so the elvis operator keeps the lateinit non-null by falling
        // back to "".
        token = sharedPreferencesLogin.getString("token","") ?: ""

        val toolbar_title = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbar_title.text = "忘记密码"
        setViewClickListener()
    }

    /**
     * All seven views route clicks to onClick, but only back, btn_verification and confirm have
     * branches there; clicks on the input fields match nothing and do nothing.
     */
    private fun setViewClickListener() {
        val back = findViewById<AppCompatImageView>(R.id.back)
        back.setOnClickListener(this)

        val confirm = findViewById<AppCompatTextView>(R.id.confirm)
        confirm.setOnClickListener(this)

        val confirm_new_password = findViewById<AppCompatEditText>(R.id.confirm_new_password)
        confirm_new_password.setOnClickListener(this)

        val new_password = findViewById<AppCompatEditText>(R.id.new_password)
        new_password.setOnClickListener(this)

        val btn_verification = findViewById<TextView>(R.id.btn_verification)
        btn_verification.setOnClickListener(this)

        val verification = findViewById<EditText>(R.id.verification)
        verification.setOnClickListener(this)

        val phone = findViewById<AppCompatEditText>(R.id.phone)
        phone.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                finish()
            }
            // The phone is trimmed before Tools.isPhone. The progress dialog is shown only for a
            // valid number and is dismissed later by one of the request callbacks.
            R.id.btn_verification -> {
                val phone = findViewById<AppCompatEditText>(R.id.phone)
                var content = phone.text.toString()
                content = content.trim()
                if (Tools.isPhone(content)){
                    LogUtil.showProgress(context)
                    httpRequest(content)
                }else{
                    Toast.makeText(this, "请输入正确的手机号",Toast.LENGTH_SHORT).show()
                }
            }
            R.id.confirm -> {
                val phone = findViewById<AppCompatEditText>(R.id.phone)
                val s = phone.text.toString()
                val phone1 = s.trim()
                val s1 = findViewById<EditText>(R.id.verification).text.toString().trim()
                val s2 = findViewById<AppCompatEditText>(R.id.new_password).text.toString().trim()
                val s3 = findViewById<AppCompatEditText>(R.id.confirm_new_password).text.toString().trim()
                // The checks run in order and report only the first failure. For example, new
                // passwords "abc" and "abd" pass every empty check and reach the mismatch branch.
                // Because both are trimmed first, " abc" and "abc" count as equal.
                if (TextUtils.isEmpty(phone1)) {
                    Toast.makeText(this, "手机号不能为空哦！", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(s1)) {
                    Toast.makeText(this, "验证码不能为空哦！", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(s2)) {
                    Toast.makeText(this, "新密码不能为空哦！", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(s3)) {
                    Toast.makeText(this, "确认密码不能为空哦！", Toast.LENGTH_SHORT).show()
                } else if (s2 != s3) {
                    Toast.makeText(this, "两次的新密码不一样哦！", Toast.LENGTH_SHORT).show()
                } else {
                    LogUtil.showProgress(context)
                    httpRequest2(s1,s2,phone1)
                }
            }
        }
    }

    /**
     * The argument order is code, password, phone; yzm is sent as "verifyCode".
     */
    private fun httpRequest2( yzm: String, password: String, phone1: String) {
        val userToken = StringBuffer().append(HttpUrl.Http(this)).append("auth/forgetPassModify").toString()
        LogUtil.e(userToken)
        val list = ArrayList<RequestParameter>().apply {
            add(RequestParameter("phone",phone1))
            add(RequestParameter("password",password))
            add(RequestParameter("verifyCode",yzm))
        }
        BaseOkHttpClient.newBuilder()
            .addHeader("token",token)
            .addParamList(list)
            .formPost()
            .url(userToken)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(response: String) {
                    LogUtil.e(response.toString())
                    try {
                        val objss = JSONObject(response.toString())
                        val code = objss.getInt("code")
                        LogUtil.e(code.toString())
                        // Only code 0 returns to LoginActivity and clears both login flags. Any
                        // other code leaves this screen open without a message. succeed() runs in
                        // both cases to dismiss the progress dialog.
                        if (code == 0) {
                            startActivity(Intent(context,LoginActivity::class.java))
                            editor.putBoolean("have_logined", false)
                            editor.putBoolean("islogin", false)
                            // apply() writes the two flags asynchronously, which is enough because
                            // the activity finishes right after.
                            editor.apply()
                            finish()
                        }
                        succeed()
                    } catch (e: Exception) {
                        // The handler is reached when the body is not JSON or has no integer
                        // "code", and p401 then decides between the login screen and the
                        // data-error path.
                        p401(response,e)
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

    private fun httpRequest(content: String) {
        val userToken = StringBuffer().append(HttpUrl.Http(this)).append("auth/sendVerifyCode").toString()
        LogUtil.e(userToken)
        val list = ArrayList<RequestParameter>().apply {
            add(RequestParameter("phone",content))
        }
        BaseOkHttpClient.newBuilder()
            .addHeader("token",token)
            .addParamList(list)
            .formPost()
            .url(userToken)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(response: String) {
                    LogUtil.e(response.toString())
                    try {
                        val objss = JSONObject(response.toString())
                        val code = objss.getInt("code")
                        LogUtil.e(code.toString())
                        // The server "msg" is toasted whatever the code value is. getInt still
                        // throws on a missing or non-numeric code, which diverts the reply to p401
                        // before any toast appears.
                        hqhttp(response)
                        succeed()
                    } catch (e: Exception) {
                        p401(response,e)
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
     * Throws JSONException when "msg" is absent; the caller's catch then routes the body to p401.
     */
    private fun hqhttp(response: String) {
        val objss = JSONObject(response.toString())
        val msg = objss.getString("msg")
        ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
    }

    /**
     * The body is parsed again and "code" is read as a string and then parsed, so both 401 and
     * "401" lead to the login screen. Any other value, or a body that cannot be parsed, such as an
     * HTML error page, ends in the data-error toast.
     */
    private fun p401(response: String,e:Exception) {
        try {
            val objStr = JSONObject(response)
            val code_w = objStr.getString("code")
            val int = Integer.parseInt(code_w)
            if (int == 401){
                goLoginActivity()
            }else{
                Exception(response,e)
            }
        } catch (e2:Exception){
            Exception(response,e2)
        }
    }

    /**
     * This private member shares its name with the Exception constructor. Because members of the
     * implicit receiver win resolution, the calls in p401 invoke this function rather than create
     * exception objects.
     */
    private fun Exception(response: String, e: Exception) {
        LogUtil.dismissProgress(context)
        // exception() dismisses the dialog again and shows the "data error" toast; the stack trace
        // printed is the one passed in.
        exception(response)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        startActivity(Intent(context,LoginActivity::class.java))
        finish()
    }



    /**
     * Handles transport-level IOExceptions, where no HTTP response arrived.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(String.format("onFailure:%s", e))
    }

    /**
     * Receives the HTTP status code from BaseCallBack and appends it to the logged message.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(response: String) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Dismisses the progress dialog opened before either request.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_forget_password
    }

    /**
     * Only delegates to the superclass; requests already in flight are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
