/*
 * Registers a new account with a phone number, a password and an SMS verification code. Every tap
 * goes through onClick, which either navigates to another screen, toggles the agreement flag,
 * requests a verification code, or validates the form and posts it. Both network calls send the
 * token loaded from the "login_info" preferences in initView. Each call shows a progress indicator
 * before sending, and its outcome goes through shared handlers that dismiss the indicator and show
 * a toast. A 60-second countdown on the code button, together with isinit, stops a second code
 * request from being sent until the timer finishes.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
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
import okhttp3.Call
import org.json.JSONObject
import java.io.IOException

class RegistrationActivity : BaseActivity(), View.OnClickListener {
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Read once in initView and sent as the "token" header on both requests. initView must run
     * before either request, because the builders dereference this value with !!.
     */
    private var token: String? = null
    /**
     * Records whether the agreement box is ticked. register() only submits when this is true, and
     * it starts false each time the screen is created.
     */
    private var isCheck: Boolean = false
    private val context = this;
    /**
     * True when a verification code may be requested. It is cleared when a code is sent and set
     * again only by the countdown's onFinish, so taps during those 60 seconds do nothing.
     */
    private var isinit = true
    private var isOut = true
    override fun initView() {
        sharedPreferencesLogin = context.getSharedPreferences("login_info", MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        // Listeners are attached only after the token is loaded, and onClick handles every tap.
        setViewClickListener()
    }

    /**
     * 设置控件点击监听
     */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.return1).setOnClickListener(this)//返回按钮
        findViewById<AppCompatImageView>(R.id.check).setOnClickListener(this)//勾选按钮
        findViewById<AppCompatTextView>(R.id.login).setOnClickListener(this)//登录按钮
        findViewById<TextView>(R.id.btn_verification).setOnClickListener(this)//发送验证码按钮
        findViewById<AppCompatTextView>(R.id.register1).setOnClickListener(this)//注册按钮
        findViewById<AppCompatTextView>(R.id.privacy).setOnClickListener(this)//隐私政策
        findViewById<AppCompatTextView>(R.id.protocol).setOnClickListener(this)//用户协议
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.return1 -> {
                finish()
            }
            // Flips isCheck and swaps the image, so the icon always matches the flag.
            R.id.check -> {
                if (isCheck) {
                    isCheck = false
                    findViewById<AppCompatImageView>(R.id.check).setImageResource(R.mipmap.img_check_no)
                } else {
                    isCheck = true
                    findViewById<AppCompatImageView>(R.id.check).setImageResource(R.mipmap.img_check_yes)
                }
            }
            R.id.login -> {
                // The login button replaces this screen with LoginActivity instead of stacking on
                // top of it.
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            R.id.btn_verification -> {
                // The phone number is trimmed and checked with Tools.isPhone before anything else.
                // An invalid number only shows a toast and leaves the countdown and flags
                // untouched.
                val phone = findViewById<AppCompatEditText>(R.id.phone).getText().toString()
                val phone1 = phone.trim()
                if (Tools.isPhone(phone1)) {
                    if (isinit) {
                        isinit = false
                        isOut=false
                        // The countdown starts before the request is sent and is not cancelled
                        // when the request fails, so the button stays locked for the full 60
                        // seconds either way.
                        countdown()
                        LogUtil.showProgress(context);
                        httpRequest(phone1)
                    }
                } else {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.register1 -> {
                // If the agreement is not ticked, nothing is validated or sent, and the ll2 layout
                // shakes instead.
                if (isCheck==false){
                    val shake: Animation = AnimationUtils.loadAnimation(this, R.anim.translate_checkbox_shake)
                    findViewById<LinearLayout>(R.id.ll2).startAnimation(shake)
                }else{
                    register()
                }
            }
            R.id.privacy -> {
                // Both policy pages open in WebActivity. Each URL is HttpUrl.http plus a fixed
                // page path, and a title is passed as "name".
                val intent = Intent(this, WebActivity::class.java)
                val stringBuffer = StringBuffer()
                stringBuffer.append(HttpUrl.http(context))
                stringBuffer.append("/html/yszc.html")
                intent.putExtra("url", stringBuffer.toString())//路径
                intent.putExtra("name", "隐私政策")
                startActivity(intent)
            }
            R.id.protocol -> {
                val intent = Intent(this, WebActivity::class.java)
                val stringBuffer = StringBuffer()
                stringBuffer.append(HttpUrl.http(context))
                stringBuffer.append("/html/yhfwxy.html")
                intent.putExtra("url", stringBuffer.toString())//路径
                intent.putExtra("name", "用户协议")
                startActivity(intent)
            }
        }
    }

    /**
     * 倒计时
     */
    private fun countdown() {
        // Runs for 60000 ms and ticks every 1000 ms on the screen that started it.
        object : CountDownTimer(60000, 1000) {
            //计时过程
            override fun onTick(millisUntilFinished: Long) {
                // Integer division of the remaining milliseconds gives a whole number. For
                // example, 30000 ms left shows "29 s".
                findViewById<TextView>(R.id.btn_verification).setText((millisUntilFinished / 1001).toString() + " s")
            }

            //计时完毕的方法
            override fun onFinish() {
                // Re-enables code requests by restoring isinit and putting back the button's
                // original label.
                isOut = true
                isinit = true
                findViewById<TextView>(R.id.btn_verification).setText("获取验证码")
            }
        }.start()
    }

    /**
     * 注册
     */
    private fun register() {
        val phone = findViewById<AppCompatEditText>(R.id.phone).getText().toString()
        val phone1 = phone.trim()
        val password = findViewById<AppCompatEditText>(R.id.password).getText().toString()
        val password1 = password.trim()
        val password_to = findViewById<AppCompatEditText>(R.id.password_to).getText().toString()
        val password_to1 = password_to.trim()
        val verification = findViewById<EditText>(R.id.verification).getText().toString()
        val verification2 = verification.trim()

        // The checks run in this order and stop at the first failure with a toast: empty phone,
        // empty password, empty confirmation, empty code, then mismatched passwords. All values
        // are compared after trimming, and the phone's format is not checked here.
        if (TextUtils.isEmpty(phone1)){
            Toast.makeText(this, "手机号不能为空哦！", Toast.LENGTH_SHORT).show()
        }else if(TextUtils.isEmpty(password1)){
            Toast.makeText(this, "密码不能为空哦！", Toast.LENGTH_SHORT).show()
        }else if(TextUtils.isEmpty(password_to1)){
            Toast.makeText(this, "再次输入的密码不能为空哦！", Toast.LENGTH_SHORT).show()
        }else if (TextUtils.isEmpty(verification2)){
            Toast.makeText(this, "验证码不能为空哦！", Toast.LENGTH_SHORT).show()
        }else if (password1!=password_to1){
            Toast.makeText(this, "两次的密码不一样哦！", Toast.LENGTH_SHORT).show()
        }else{
            // The progress shown here is dismissed by succeed, error, failure or exception once
            // the request settles.
            LogUtil.showProgress(context);
            httpRequest2(phone1,password1,verification2)
        }
    }

    /**
     * 注册请求
     */
    private fun httpRequest2(phone1: String, password1: String, verification2: String) {
        // Sends phone, password and verifyCode as a form POST to "auth/register", appended to
        // HttpUrl.Http, with the stored token as a header.
        val stringBuffer = StringBuffer()
        stringBuffer.append(HttpUrl.Http(this))
        stringBuffer.append("auth/register")
        LogUtil.e(stringBuffer.toString());
        var parms = ArrayList<RequestParameter>()
        parms.add(RequestParameter("phone", phone1))
        parms.add(RequestParameter("password", password1))
        parms.add(RequestParameter("verifyCode", verification2))
        val okHttpClient: BaseOkHttpClient = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parms)
            .formPost()
            .url(stringBuffer.toString())
            .tag("1")
            .build()
        okHttpClient.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                LogUtil.e(result.toString())
                try {
                    val jsonObject = JSONObject(result.toString())
                    val code = jsonObject.getInt("code")
                    LogUtil.e(code.toString())
                    // A code of 0 opens LoginActivity and finishes this screen, and any other code
                    // keeps the user here. In both cases the server's "msg" is then shown as a
                    // toast and the progress is dismissed.
                    if (code == 0) {
                        val intent = Intent(this@RegistrationActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    hqhttp(result)
                    succeed()
                }
                catch (e: Exception) {
                    // Reached when the body is not JSON, lacks an int "code", or lacks a "msg" for
                    // hqhttp. p401 then decides between a return to login and the data-error
                    // toast.
                    p401(result, e)
                }
            }

            override fun onError(code: Int) {
                error(code)
                // Only the registration error path also reveals the no_data view.
                findViewById<TextView>(R.id.no_data).visibility = View.VISIBLE
            }

            override fun onFailure(call: Call?, e: IOException?) {
                failure(e)
            }

        })
    }

    /**
     * 获取验证码
     */
    private fun httpRequest(phone: String) {
        // Builds the same kind of request as httpRequest2, but sends only the phone to
        // "auth/sendVerifyCode". The response's code must exist but is not acted on, and its msg
        // is shown as a toast.
        val stringBuffer = StringBuffer()
        stringBuffer.append(HttpUrl.Http(this))
        stringBuffer.append("auth/sendVerifyCode")
        LogUtil.e(stringBuffer.toString());
        var parms = ArrayList<RequestParameter>()
        parms.add(RequestParameter("phone", phone))
        val okHttpClient: BaseOkHttpClient = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parms)
            .formPost()
            .url(stringBuffer.toString())
            .tag("1")
            .build()
        okHttpClient.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                LogUtil.e(result.toString())
                try {
                    val jsonObject = JSONObject(result.toString())
                    val code = jsonObject.getInt("code")
                    LogUtil.e(code.toString())
                    hqhttp(result)
                    succeed()
                }
                catch (e: Exception) {
                    p401(result, e)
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
     * Throws if the body is not JSON or has no "msg". Callers rely on their try block to send that
     * case to p401.
     */
    private fun hqhttp(result: String) {
        //获取code msg 值的变化
        val jsonObject = JSONObject(result.toString())
        val msg = jsonObject.getString("msg")
        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_registration

    }

    /**
     * Reparses the body and reads "code" as a string before parsing it. A body of {"code":401}
     * with no msg fails in hqhttp and arrives here, which then opens LoginActivity. Any other
     * code, or a body that cannot be parsed at all, dismisses the progress and shows the generic
     * data-error toast.
     */
    private fun p401(result: String, e: Exception) {
        try {
            val jsonObject = JSONObject(result)
            val code = jsonObject.getString("code")
            val codeInt = Integer.parseInt(code)
            if (codeInt == 401) {
                goLoginActivity()

            } else {
                LogUtil.dismissProgress(context);
                exception(result)
                e.printStackTrace()
            }
        } catch (e1: Exception) {
            LogUtil.dismissProgress(context);
            exception(result)
            e1.printStackTrace()
        }
    }
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Handles connection-level IOExceptions. The server answering with an error is handled
     * separately by error.
     */
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context);
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e);
    }

    /**
     * The code passed by BaseCallBack.onError appears only in the log line, and the toast text is
     * fixed.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context);
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.network_request_exception) + code);
    }

    private fun exception(result: Any?) {
        LogUtil.dismissProgress(context);
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.data_exception));
    }

    /**
     * 成功
     */
    private fun succeed() {
        LogUtil.dismissProgress(context);
    }
}
