/*
 * Runs the login screen: it restores the saved login name, checks that the agreement box is ticked
 * and both fields are filled, then sends the credentials and steers the user to the next screen. A
 * successful login flows through a chain of requests: httpRequest, then goMainActivity (which
 * saves the session and sets the token field), then httpRequest2 for pending invitations. From
 * there it either goes to the invitation popup and httpRequest4, or to httpRequest3, which checks
 * whether any unit exists. LogUtil.showProgress is raised before the chain starts, and each
 * failure branch dismisses it. The screen also starts WeChat authorisation, opens the register and
 * password screens, and opens IP settings on a quick double tap.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.IOException

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

/**
 * 登陆界面
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Agreement checkbox state; starts false, flips on each tap of check, and login only proceeds
     * while it is true.
     */
    private var isCheck: Boolean = false
    /**
     * Time in milliseconds of the last tap on appCompatTextView that opened a new two-second
     * window; starts at 0, so the first tap always opens a window.
     */
    private var exitTime: Long = 0
    /**
     * Assigned only in goMainActivity when the server returns code 0; httpRequest4 reads this
     * field, so it can run only after a successful login.
     */
    private lateinit var token: String
    /**
     * Opened in initView from the private "login_info" file; defaultSetting reads it and
     * goMainActivity writes to it through editor.
     */
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_login
    }

    /**
     * Preferences must be opened before defaultSetting runs, because defaultSetting reads the
     * saved login name from them.
     */
    override fun initView() {
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        editor = sharedPreferencesLogin.edit()
        setViewClickListener()
        defaultSetting()
    }

    private fun setViewClickListener() {
        login.setOnClickListener(this)
        close.setOnClickListener(this)
        register.setOnClickListener(this)
        forget_password_1.setOnClickListener(this)
        phone_number_login.setOnClickListener(this)
        weixin.setOnClickListener(this)
        appCompatTextView.setOnClickListener(this)
        check.setOnClickListener(this)
    }

    /**
     * Both branches put the saved login_name into phone and move the cursor to its end; with no
     * saved name the text is empty and the cursor sits at 0. Only the branch for an unremembered
     * account also requests focus.
     */
    private fun defaultSetting() {
        if (sharedPreferencesLogin.getBoolean("remind_me", false)) {
            Log.i("MobileSecurityLogin", "记住账号默认设置进来了！")
            phone.setText(sharedPreferencesLogin.getString("login_name", ""))
            phone.setSelection(sharedPreferencesLogin.getString("login_name", "")!!.length)
        } else {
            phone.setText(sharedPreferencesLogin.getString("login_name", ""))
            phone.setSelection(sharedPreferencesLogin.getString("login_name", "")!!.length)
            phone.requestFocus()
            Log.i("MobileSecurityLogin", "没记住账号默认设置进来了！")
        }
    }

    /**
     * All clickable views share this listener and are told apart by view id.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.close -> {//关闭
                finish()
            }
            R.id.check -> {//同意协议
                // Each tap flips the flag and swaps the checkbox image to match, so the image
                // always shows the current state of isCheck.
                if (isCheck) {
                    isCheck = false
                    check.setImageResource(R.mipmap.img_check_no)
                } else {
                    isCheck = true
                    check.setImageResource(R.mipmap.img_check_yes)
                }
            }
            R.id.login -> {
                //登录
                if (isCheck) {
                    // The button is disabled during validation and re-enabled on every early
                    // return, and again just before the request is sent.
                    login.isClickable = false
                    if (phone.text.toString().trim { it <= ' ' } == "") {
                        if (phone.text.toString() == "") {
                            Toast.makeText(this, "请输入您的手机号！", Toast.LENGTH_LONG).show()
                            login.isClickable = true
                            return
                        }
                    }
                    if (password.text.toString().trim { it <= ' ' } == "") {
                        Toast.makeText(this, "请您输入密码！", Toast.LENGTH_LONG).show()
                        login.isClickable = true
                        return
                    }
                    login.isClickable = true

                    // The progress indicator stays up across the whole request chain; the error
                    // callbacks and the final navigation branches dismiss it.
                    LogUtil.showProgress(this)
                    httpRequest()
                } else {
                    // Without agreement, no request is made; the row holding the checkbox shakes
                    // instead, as a prompt.
                    val shake: Animation = AnimationUtils.loadAnimation(this, R.anim.translate_checkbox_shake);//加载动画资源文件
                    ll2.startAnimation(shake); //给组件播放动画效果
                }
            }
            R.id.weixin -> {// 微信登录
                // Creates the WeChat API and registers the app, then sends a SendAuth request with
                // scope snsapi_userinfo and a fixed state string. The result of the authorisation
                // is not handled in this class.
                val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
                api.registerApp("YOUR_WECHAT_APP_ID")
                val req = SendAuth.Req()

                req.scope = "snsapi_userinfo"

                req.state = "wechat_sdk_demo_test"

                api.sendReq(req)

                // The receiver registers the app with WeChat again each time the refresh broadcast
                // arrives. A new receiver is added on every tap of this button.
                registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // 将应用注册到微信
                        api.registerApp("YOUR_WECHAT_APP_ID")
                    }
                }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
            }
            R.id.phone_number_login -> {//手机号登录
                // This screen finishes when phone-number login opens, while register and
                // forgot-password leave it on the back stack.
                startActivity(Intent(this, PhoneNumberLoginActivity::class.java))
                finish()
            }
            R.id.register -> {//注册
                startActivity(Intent(this, RegistrationActivity::class.java))
            }
            R.id.forget_password_1 -> {//忘记密码
                startActivity(Intent(this, ForgetPasswordActivity::class.java))
            }
            R.id.appCompatTextView -> {//两秒内连点两下进入IP设置
                // A tap more than 2000 ms after the recorded time only records a new time. A tap
                // within 2000 ms opens IP settings. Example: taps at 10000 and 11500 ms differ by
                // 1500, so the second tap opens the screen. Since exitTime is not reset on
                // opening, a third tap at 11900 ms opens it again.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Log.i("exitTime==========>", (System.currentTimeMillis() - exitTime).toString() + "")
                    exitTime = System.currentTimeMillis();
                } else {
                    val intent = Intent(this, IpSettingActivity::class.java)
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Posts the trimmed username and password as form fields to the tablet base URL plus "login".
     * Parsing the reply is handed to goMainActivity, whose JSONException is caught here and shown
     * as a data error.
     */
    private fun httpRequest() {
        val url = StringBuffer().append(HttpUrl.tablet(this)).append("login").toString()

        val list = ArrayList<RequestParameter>()
        val username = phone.text.toString().trim()
        list.add(RequestParameter("username", username))
        val pwd = password.text.toString().trim()
        list.add(RequestParameter("password", pwd))

        LogUtil.e(url)
        BaseOkHttpClient.newBuilder()
                .addParamList(list)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    goMainActivity(t)
                } catch (e: JSONException) {
                    LogUtil.dismissProgress(this@LoginActivity)
                    e.printStackTrace()
                    Toast.makeText(this@LoginActivity, "数据异常", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(code: Int) {
                LogUtil.dismissProgress(this@LoginActivity)
                LogUtil.e(code.toString() + "")
                Toast.makeText(this@LoginActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.dismissProgress(this@LoginActivity)
                LogUtil.e(e.toString() + "")
                Toast.makeText(this@LoginActivity, "链接服务器失败", Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Both getInt and getString throw JSONException when a key is missing, so a reply without
     * code, or a success reply without userName or token, ends in the caller's catch.
     */
    private fun goMainActivity(t: Any?) {
        val json = JSONObject(t.toString())
        val code = json.getInt("code")
        LogUtil.e(code.toString())
        if (code == 0) {
            val userName = json.getString("userName")
            token = json.getString("token")

            // login_name stores the untrimmed phone text that defaultSetting restores next time,
            // while username stores the name returned by the server; piid is reset to empty on
            // each login.
            editor.putString("login_name", phone.text.toString());
            editor.putString("username", userName)
            editor.putString("piid", "")
            editor.putString("token", token)
            editor.putBoolean("islogin", true)
            editor.apply()

            // The preferences are already saved by apply before the next step; the progress
            // indicator stays up, because the chain continues with the invitation lookup.
            httpRequest2(token)
        } else {
            // A non-zero code ends the chain here, and the server's msg is shown to the user.
            LogUtil.dismissProgress(this)
            val msg = json.getString("msg")
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks, with the token header and status "0", for the pending invitation records. A non-empty
     * list leads to the popup, and an empty one moves on to the unit check.
     */
    private fun httpRequest2(token: String?) {
        val urlBuffer = StringBuffer()
        // 查询授权邀请记录
        urlBuffer.append(HttpUrl.Http(this)).append("user/selectAuthorizerLogList")
        val url: String = urlBuffer.toString()
        LogUtil.e(url)

        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("status", "0"))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(list)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString() + "")
                try {
                    val gson = Gson()
                    val messageBean = gson.fromJson(t.toString(), MessageBean::class.java)
                    // A null rows field throws here and is caught below, so it is reported as a
                    // data error.
                    val rows = messageBean.rows!!
                    if (rows.isNotEmpty()) {
                        LogUtil.dismissProgress(this@LoginActivity)
                        // Only the first invitation is offered, always with position 0; any other
                        // rows are not shown in this pass.
                        showQuitePopup(rows[0], 0)
                    } else {//没有邀请单位消息
                        // With no invitations, the progress indicator stays up while the unit
                        // count is fetched.
                        httpRequest3(token)
                    }
                } catch (e: Exception) {
                    LogUtil.dismissProgress(this@LoginActivity)
                    Toast.makeText(this@LoginActivity, "数据异常", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(code: Int) {
                LogUtil.e(code.toString() + "")
                LogUtil.dismissProgress(this@LoginActivity)
                Toast.makeText(this@LoginActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.e(e.toString() + "")
                LogUtil.dismissProgress(this@LoginActivity)
                Toast.makeText(this@LoginActivity, "链接服务器失败", Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * 弹出公司邀请信息
     */
    fun showQuitePopup(row: MessageBean.Row, position: Int) {
        val view: View = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(view, WRAP_CONTENT, WRAP_CONTENT)
        val tipsView: TextView = view.findViewById(R.id.tips)
        val cancelButton: RadioButton = view.findViewById(R.id.cancel_rb)
        val saveButton: RadioButton = view.findViewById(R.id.save_rb)
        tipsView.text = "你是否同意添加“" + row.projectName + "”";
        // The agree button is tinted red and the button labels are rewritten, so the shared layout
        // serves as an agree-or-reject prompt.
        saveButton.setTextColor(resources.getColor(R.color.red))
        saveButton.text = "同意"
        cancelButton.text = "拒绝"
        cancelButton.setOnClickListener {
            // Dismissing the popup first fires the dismiss listener, which restores full
            // brightness before the progress indicator appears.
            quitePopup.dismiss()
            LogUtil.showProgress(this)
            httpRequest4(position, 2, row.id!!)
        }
        saveButton.setOnClickListener {
            quitePopup.dismiss()
            LogUtil.showProgress(this)
            httpRequest4(position, 1, row.id!!)
        }
        // Focusable and outside-touchable let a tap outside close the popup; that path also
        // restores brightness but sends no reply.
        quitePopup.setFocusable(true)
        quitePopup.setOutsideTouchable(true)
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.setAnimationStyle(R.style.camera)
        quitePopup.showAtLocation(tipsView, Gravity.CENTER, 0, 0)
        // The window is dimmed to 0.6 while the popup is shown.
        backgroundAlpha(0.6f)
        //添加pop窗口关闭事件
        quitePopup.setOnDismissListener {
            backgroundAlpha(1f)
        }
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    fun backgroundAlpha(bgAlpha: Float) {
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
     * Sends the user's answer for one invitation: status 1 to agree or 2 to reject.
     */
    private fun httpRequest4(position: Int, status: Int, id: String) {
        val urlBuffer = StringBuffer()
        // 同意或拒绝邀请
        urlBuffer.append(HttpUrl.Http(this)).append("user/agreeOrRefuse")
        val url: String = urlBuffer.toString()

        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("id", id))
        list.add(RequestParameter("status", status.toString()))

        LogUtil.e(url)
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token)
                .addParamList(list)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString() + "")
                try {
                    var json = JSONObject(t.toString())
                    val code = json.getInt("code")
                    val msg = json.getString("msg")
                    LogUtil.e(code.toString() + "")
                    // On success, agreeing goes to the main screen; rejecting goes to the screen
                    // for naming a custom unit, with type 1.
                    if (code == 0) {//成功
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                        if (status == 1) {
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {//跳转到自定义单位名称界面
                            val intent = Intent(this@LoginActivity, NewHouseActivity::class.java)
                            intent.putExtra("type", 1)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        LogUtil.dismissProgress(this@LoginActivity)
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } catch (e: Exception) {
                    LogUtil.dismissProgress(this@LoginActivity)
                    Toast.makeText(this@LoginActivity, "数据异常", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(code: Int) {
                LogUtil.e(code.toString() + "")
                LogUtil.dismissProgress(this@LoginActivity)
                Toast.makeText(this@LoginActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.e(e.toString() + "")
                LogUtil.dismissProgress(this@LoginActivity)
                Toast.makeText(this@LoginActivity, "链接服务器失败", Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Posts with no body to the unit list, using the token header. Only the total count is read
     * from the reply.
     */
    private fun httpRequest3(token: String?) {
        val urlBuffer = StringBuffer()
        // 查看有没有单位
        urlBuffer.append(HttpUrl.Http(this)).append("projectInfo/list");
        val url: String = urlBuffer.toString()
        LogUtil.e(url)
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .post()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString() + "")
                try {
                    var json = JSONObject(t)
                    val total = json.getInt("total")
                    LogUtil.dismissProgress(this@LoginActivity)
                    // A total of 0 means no unit exists yet, so the user is sent to create one
                    // (type 1); any other total goes to the main screen. A missing total throws
                    // and is reported as a data error.
                    if (total == 0) {//跳转到自定义单位名称界面
                        val intent = Intent(this@LoginActivity, NewHouseActivity::class.java)
                        intent.putExtra("type", 1)
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } catch (e: Exception) {
                    LogUtil.dismissProgress(this@LoginActivity)
                    Toast.makeText(this@LoginActivity, "数据异常", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(code: Int) {
                LogUtil.e(code.toString() + "")
                LogUtil.dismissProgress(this@LoginActivity)
                Toast.makeText(this@LoginActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call?, e: IOException?) {
                LogUtil.e(e.toString() + "")
                LogUtil.dismissProgress(this@LoginActivity)
                Toast.makeText(this@LoginActivity, "链接服务器失败", Toast.LENGTH_SHORT).show()
            }

        })
    }
}
