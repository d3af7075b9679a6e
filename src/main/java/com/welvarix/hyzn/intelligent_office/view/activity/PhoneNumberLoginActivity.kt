/*
 * Signs a user in with a phone number and a verification code, then picks the next screen from the
 * server's replies. Tapping the code button validates the number, starts a 60-second countdown and
 * posts the number to sendVerifyCode. Tapping login posts the number and code to verifyCodelogin.
 * On success the name and token are saved in the "login_info" preferences, and
 * selectAuthorizerLogList is queried. A non-empty list opens an agree/refuse popup whose answer
 * goes to agreeOrRefuse; an empty list makes projectInfo/list choose between NewHouseActivity and
 * MainActivity. The isinit and isOut flags and the token field are shared by the click handler,
 * the countdown and the network callbacks.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.utils.Tools
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

/**
 * Acts as the single click listener for all its buttons, so onClick tells them apart by view id.
 */
class PhoneNumberLoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the activity so that anonymous callbacks, where `this` means the callback object, can
     * reach it for toasts, progress and intents.
     */
    private val context: PhoneNumberLoginActivity = this
    /**
     * True while a new code may be requested. It is cleared on a valid request and set again only
     * by the countdown's onFinish, so extra taps during the 60 s do nothing.
     */
    private var isinit = true
    /**
     * True until a code has been requested and again once the countdown ends; login is refused
     * locally while it is true.
     */
    private var isOut = true

    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Read from preferences in initView and sent as the "token" header. It is replaced after a
     * successful code login, so later calls that read the field use the new value.
     */
    private lateinit var token: String

    override fun getContentViewID(): Int {
        return R.layout.activity_phone_number_login
    }

    override fun initView() {
        //获取登录信息
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        editor = sharedPreferencesLogin.edit()
        // A missing key falls back to the default, so the lateinit field is set before any request
        // reads it; initView must therefore run before any click is handled.
        token = sharedPreferencesLogin?.getString("token","").toString()

        setViewClickListener()
    }

    /**
     * Only the five clickable controls are wired here; the phone and code fields are looked up
     * again on each click, so their current text is always read.
     */
    private fun setViewClickListener(){
        val phoneLogin = findViewById<View>(R.id.login) as AppCompatTextView
        phoneLogin.setOnClickListener(this)
        val toClose= findViewById<View>(R.id.close) as AppCompatImageView
        toClose.setOnClickListener(this)
        val zhucebtn= findViewById<View>(R.id.register) as AppCompatTextView
        zhucebtn.setOnClickListener(this)
        val togologin= findViewById<View>(R.id.password_login) as AppCompatTextView
        togologin.setOnClickListener(this)
        val verificationBtn= findViewById<View>(R.id.btn_verification) as TextView
        verificationBtn.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_verification->{
                val number = findViewById<View>(R.id.phone) as AppCompatEditText //手机号
                val telephone = number.text.toString().trim()//去掉首尾所有左右空格
                // Three outcomes are possible: an invalid number shows a toast; a valid number
                // with isinit true sends a request; a valid number while the countdown runs is
                // silently ignored.
                when {
                    //判断手机号是否合法
                    Tools.isPhone(telephone)->{
                        // Both flags flip before the request is sent, so a second tap before the
                        // response arrives is ignored. Login is also enabled at once, whether or
                        // not the send succeeds.
                        if(isinit){
                            isinit=false
                            isOut=false
                            //验证码倒计时
                            countdown()
                            LogUtil.showProgress(context as AppCompatActivity?)
                            httpRequest(telephone)
                        }
                    }else->{
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.register->{
                val intent = Intent(context, RegistrationActivity::class.java)
                startActivity(intent)
            }
            R.id.close ->{
                finish()
            }
            // Finishes this screen after opening the password login, unlike register, which leaves
            // this screen on the back stack.
            R.id.password_login->run {
                val intent: Intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
            // Checks run in the order empty code, expiry, empty phone. Example: a user who types a
            // code without ever tapping the code button still has isOut true and sees the expiry
            // toast, even if the phone field is empty. The phone is only checked for emptiness
            // here, not with Tools.isPhone.
            R.id.login->run{
                val number = findViewById<View>(R.id.phone) as AppCompatEditText //手机号
                val telephone = number.text.toString().trim() //手机号
                val VerificationCode = findViewById<View>(R.id.verification) as EditText //验证码
                val verificationCode = VerificationCode.text.toString().trim()//去掉首尾所有左右空格
                //判断验证码是否为空
                if(TextUtils.isEmpty(verificationCode)){
                    Toast.makeText(this, "验证码不能为空哦！", Toast.LENGTH_SHORT).show()
                }else if(isOut){
                    Toast.makeText(this, "验证码已过时", Toast.LENGTH_SHORT).show()
                }else if(TextUtils.isEmpty(telephone)){
                    Toast.makeText(this, "手机号不能为空哦！",Toast.LENGTH_SHORT).show()
                }else{
                    LogUtil.showProgress(context as AppCompatActivity?)
                    httpRequest2(verificationCode,telephone)
                }
            }
        }
    }
    /**
     * The timer runs for 60000 ms and ticks every 1000 ms; it starts before the send request and
     * does not depend on that request's result.
     */
    private fun countdown() {
        object :CountDownTimer(60000,1000){
            override fun onTick(millisUntilFinished: Long) {
                val verificationBtn= findViewById<View>(R.id.btn_verification) as TextView
                // Integer division of the remaining time gives the label. Example: 59000 / 1001 =
                // 58, shown as "58 s".
                verificationBtn.text =""+(millisUntilFinished/1001)+" s"
            }

            /**
             * Re-opens both gates, so a new code can be requested and a login attempt is then
             * rejected as expired.
             */
            override fun onFinish() {
                isOut = true
                isinit = true

                val verificationBtn= findViewById<View>(R.id.btn_verification) as TextView
                verificationBtn.text="获取验证码"
            }

        }.start()
    }

    /**
     * Builds the URL from the HttpUrl.Http base plus the path and form-posts the phone number with
     * the token header. Success shows the server's msg. A network failure goes to failure(), and
     * an HTTP error status goes to error(); both dismiss the progress shown in onClick.
     */
    private fun httpRequest(phone: String) {
        val mstringBuffer: StringBuffer =
            StringBuffer().append(HttpUrl.Http(this)).append("auth/sendVerifyCode")
        val url: String = mstringBuffer.toString()
        LogUtil.e(url)
        val formParams: MutableList<RequestParameter?> = ArrayList()
        formParams.add(RequestParameter("phone", phone))
        val client: BaseOkHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(formParams).formPost().url(url).tag("1").build()
        client.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(bean: String) {
                LogUtil.e(bean.toString())
                try{
                    // If hqhttp throws because the body is not JSON or has no msg, succeed is
                    // skipped, and p401 has to dismiss the progress instead.
                    hqhttp(bean)
                    succeed()
                }catch (e: Exception){
                    p401(bean, e)
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                failure(e)
            }

            override fun onError(statusCode: Int) {
                error(statusCode)
            }
        })
    }

    /**
     * Shows the msg text whatever code the server returned; the countdown keeps running either
     * way.
     */
    private fun hqhttp(bean: String) {
        val jsonObject = JSONObject(bean.toString())
        val msg = jsonObject.getString("msg")
        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
    }

    /**
     * Uses the HttpUrl.tablet base, not HttpUrl.Http like the other requests, and sends both phone
     * and verifyCode as form fields.
     */
    private fun httpRequest2(verificationCode: String, phone: String) {
        val mstringBuffer: StringBuffer =
            StringBuffer().append(HttpUrl.tablet(this)).append("verifyCodelogin")
        val url: String = mstringBuffer.toString()
        LogUtil.e(url)
        val formParams: MutableList<RequestParameter?> = ArrayList()
        formParams.add(RequestParameter("phone", phone))
        formParams.add(RequestParameter("verifyCode", verificationCode))
        val client: BaseOkHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(formParams).formPost().url(url).tag("1").build()
        client.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(bean: String) {
                try{
                    // succeed runs as soon as goMainActivity returns. On the code 0 path that is
                    // before the follow-up request it enqueued has answered.
                    goMainActivity(bean)
                    succeed()
                }catch (e: Exception){
                    p401(bean, e)
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                failure(e)
            }

            override fun onError(statusCode: Int) {
                error(statusCode)
            }
        })
    }

    /**
     * Code 0 means the login was accepted. Missing keys or a non-JSON body throw, and the caller
     * routes that to p401.
     */
    private fun goMainActivity(bean: Any) {
        val jsonObject = JSONObject(bean.toString())
        val code = jsonObject.getInt("code")
        LogUtil.e(code.toString())
        if(code==0){
            val userName = jsonObject.getString("userName")
            // The token field is overwritten here so that httpRequest4, which reads the field
            // rather than taking a parameter, sends the new token.
            token = jsonObject.getString("token")

            val carnumber = findViewById<View>(R.id.phone) as AppCompatEditText
            editor.putString("login_name", carnumber.text.toString())
            editor.putString("username", userName)
            editor.putString("piid", "")
            editor.putString("token", token)
            editor.putBoolean("islogin", true)
            // apply() writes the preferences asynchronously. The in-memory token is what the
            // following requests use.
            editor.apply()
            httpRequestAuthorizerLogList(token)

        }else{
            LogUtil.dismissProgress(context as AppCompatActivity?)
            val msg = jsonObject.getString("msg")
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Loads the authorizer log list with form field status "0". Only the first row is offered in
     * the popup; an empty list leads to httpRequest3.
     */
    private fun httpRequestAuthorizerLogList(token: String) {
        val mstringBuffer: StringBuffer =
            StringBuffer().append(HttpUrl.Http(this)).append("user/selectAuthorizerLogList")
        val url: String = mstringBuffer.toString()
        LogUtil.e(url)
        val formParams: MutableList<RequestParameter?> = ArrayList()
        formParams.add(RequestParameter("status", 0.toString() + ""))
        val client: BaseOkHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(formParams).formPost().url(url).tag("1").build()
        client.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(bean: String) {
                LogUtil.e(bean.toString())
                try{
                    val messageBean0 = Gson().fromJson(bean.toString(), MessageBean::class.java)
                    val rows = messageBean0.rows
                    // A null rows value makes the `!!` throw, which the catch below turns into the
                    // "数据异常" toast.
                    if (rows!!.isNotEmpty()){
                        LogUtil.dismissProgress(context as AppCompatActivity?)
                        showQuitePopup(rows!![0],0)
                    }else{
                        httpRequest3(token)
                    }
                }catch (e:Exception){
                    LogUtil.dismissProgress(context as AppCompatActivity?)
                    Toast.makeText(context,"数据异常", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.e(e.toString())
                LogUtil.dismissProgress(context as AppCompatActivity?)
                Toast.makeText(context,"链接服务器失败", Toast.LENGTH_SHORT).show()
            }

            override fun onError(statusCode: Int) {
                LogUtil.e(statusCode.toString() + "")
                LogUtil.dismissProgress(context as AppCompatActivity?)
                Toast.makeText(context,"网络请求失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds a popup asking whether to accept the row's projectName. Refuse sends status 2 and
     * agree sends status 1 to httpRequest4 with the row's id; each button first dismisses the
     * popup and shows progress.
     */
    fun showQuitePopup(row: MessageBean.Row, position: Int) {
        val menuView: View =
            LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(
            menuView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tips = menuView.findViewById<View>(R.id.tips) as TextView
        val cancelBT = menuView.findViewById<View>(R.id.cancel_rb) as RadioButton
        val commitBT = menuView.findViewById<View>(R.id.save_rb) as RadioButton
        tips.text = "你是否同意添加“" + row.projectName.toString() + "”"
        commitBT.setTextColor(resources.getColor(R.color.red))
        commitBT.text = "同意"
        cancelBT.text = "拒绝"

        //pop取消
        cancelBT.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                LogUtil.showProgress(this@PhoneNumberLoginActivity as AppCompatActivity)
                httpRequest4(position, 2, row.id!!)
            }
        })

        //pop确定
        commitBT.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                LogUtil.showProgress(this@PhoneNumberLoginActivity as AppCompatActivity?)
                httpRequest4(position, 1, row.id!!)
            }
        })

        // Being focusable and outside-touchable lets a tap outside close the popup without a
        // choice, leaving the user on this screen.
        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0) //设置popupWindow显示的位置
        // Dims the window while the popup shows. The dismiss listener restores full alpha for
        // every way the popup closes, button clicks included, since both call dismiss.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object: PopupWindow.OnDismissListener{
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /**
     * Changes the alpha of the activity's own window attributes and toggles FLAG_DIM_BEHIND. Only
     * exactly 1f clears the flag; any other value, such as 0.6f, adds it. The attributes must be
     * assigned back for the change to apply.
     */
    fun backgroundAlpha( bgAlpha: Float) {
        val lp = window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        window.attributes = lp
    }

    /**
     * Posts the row id and the chosen status. With code 0, status 1 opens MainActivity and any
     * other status opens NewHouseActivity with type 1, and this screen finishes in both cases. A
     * non-zero code dismisses progress and shows the server's msg.
     */
    private fun httpRequest4(
        position: Int,
        status: Int,
        id: String
    ) {
        val mstringBuffer4: StringBuffer =
            StringBuffer().append(HttpUrl.Http(this)).append("user/agreeOrRefuse")
        val url4: String = mstringBuffer4.toString()
        val formParams4: MutableList<RequestParameter?> = ArrayList()
        formParams4.add(RequestParameter("id", id.toString() + ""))
        formParams4.add(RequestParameter("status", status.toString() + ""))
        LogUtil.e(url4)
        val client4: BaseOkHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(formParams4).formPost().url(url4).tag("1").build()
        client4.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(bean: String) {
                LogUtil.e(bean.toString())
                try {
                    val jsonObject = JSONObject(bean.toString())
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    LogUtil.e(code.toString())
                    if (code == 0) {
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        if (status == 1){
                            val intent: Intent = Intent(context, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }else {
                            val intent: Intent = Intent(context, NewHouseActivity::class.java)
                            intent.putExtra("type",1)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        LogUtil.dismissProgress(context as AppCompatActivity?)
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                    }
                } catch (e2: Exception) {
                    LogUtil.dismissProgress(context as AppCompatActivity?)
                    Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.e(e.toString())
                LogUtil.dismissProgress(context as AppCompatActivity?)
                Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
            }

            override fun onError(statusCode: Int) {
                LogUtil.e(statusCode.toString() + "")
                LogUtil.dismissProgress(context as AppCompatActivity?)
                Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Sends a plain POST with only the token header and no form fields, then routes on the integer
     * "total".
     */
    private fun httpRequest3(token: String) {
        val mstringBuffer3: StringBuffer =
            StringBuffer().append(HttpUrl.Http(this)).append("projectInfo/list")
        val url3: String = mstringBuffer3.toString()
        LogUtil.e(url3)
        val client3: BaseOkHttpClient = BaseOkHttpClient.newBuilder().addHeader("token", token).post().url(url3).tag("1").build()
        client3.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(bean: String) {
                LogUtil.e(bean.toString())
                try {
                    val jsonObject = JSONObject(bean)
                    val total = jsonObject.getInt("total")
                    LogUtil.dismissProgress(context as AppCompatActivity?)
                    // Example: total 0 opens NewHouseActivity with type 1, the same target as
                    // refusing in the popup; total 3, or any other non-zero value, opens
                    // MainActivity.
                    if (total == 0) {
                        val intent = Intent(context, NewHouseActivity::class.java)
                        intent.putExtra("type",1)
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(context, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } catch (e2: Exception) {
                    LogUtil.dismissProgress(context as AppCompatActivity?)
                    Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.e(e.toString())
                LogUtil.dismissProgress(context as AppCompatActivity?)
                Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onError(statusCode: Int) {
                LogUtil.e(statusCode.toString() + "")
                LogUtil.dismissProgress(context as AppCompatActivity?)
                Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    /**
     * Called when a success body could not be handled. It reads code as a string and converts it:
     * for {"code":401} JSONObject coerces the number to "401", which leads to the login screen.
     * Any other code, a missing key or a non-numeric value falls through to Exception.
     */
    private fun p401(bean: String, e: Exception) {
        try {
            val jsonObject = JSONObject(bean)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                this!!.Exception(bean, e)
            }
        } catch (e: Exception) {
            this.Exception(bean, e)
        }
    }

    /**
     * Dismisses progress, shows the data error toast through exception(), and prints the stack
     * trace of the exception that reached it.
     */
    private fun Exception(bean: Any?, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        exception(bean)
        e.printStackTrace()
    }

    /**
     * Finishes this screen so the back button does not return to the code login after a 401.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    //请求失败
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context,"链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e)
    }

    /** 请求失败，返回错误码 */
    private fun error(statusCode: Int) {
        // Logs the status code appended to the network_request_exception string resource.
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context,"网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + statusCode)
    }
    /** 请求成功，解析异常 */
    private fun exception(bean: Any?) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context,"数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }
    /** 请求成功 */
    private fun succeed() {
        // Only hides the progress; the caller has already handled the body itself.
        LogUtil.dismissProgress(context as AppCompatActivity?)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
