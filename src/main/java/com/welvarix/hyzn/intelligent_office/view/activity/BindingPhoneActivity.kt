/*
 * Binds a phone number to a WeChat sign-in and then sends the user to the right screen. The user
 * first requests a verification code, which starts a 60-second countdown. The code, the phone
 * number and the WeChat id from the launching intent are then posted for registration. On success
 * the returned user name and token are saved to the "login_info" preferences, and the token drives
 * a query for pending authorization records. A pending record opens an agree/reject popup whose
 * answer is posted back; with none, the project list decides between MainActivity and
 * NewHouseActivity.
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
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.utils.Tools
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean

import java.io.IOException

import kotlinx.android.synthetic.main.activity_binding_phone.*

import okhttp3.Call

import org.json.JSONObject

/**
 * 绑定手机
 */
class BindingPhoneActivity : BaseActivity(),View.OnClickListener{

    /**
     * Holds the activity so the anonymous network callbacks below can still reach it, since `this`
     * inside them means the callback object.
     */
    private val context = this

    /**
     * WeChat id read in initView from the intent extra "code". Registration dereferences it with
     * !!, so the activity must be started with that extra.
     */
    private var weChatId:String? =null
    /**
     * True while no countdown is running. It is cleared when a code is requested, so repeated taps
     * cannot start a second timer or a second send, and it is set again when the timer finishes.
     */
    private var isinit = true
    /**
     * True when there is no valid code window. It starts true, so pressing login before requesting
     * any code shows the expired message. It turns false when a code is requested and true again
     * after the 60 seconds run out.
     */
    private var isOut = true

    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Token from a successful registration. It is set before the authorization query runs, and
     * httpRequest4 only runs from that query's popup, so it can dereference the token with !!.
     */
    private var token: String? =null

    override fun initView() {
        // Preferences file where goMainActivity stores the login result. The editor is kept as a
        // field so those writes can be applied later from a network callback.
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        editor = sharedPreferencesLogin.edit()
        weChatId = intent.getStringExtra("code")
        setViewClickListener()
    }

    private fun setViewClickListener() {
        login.setOnClickListener(this)
        close.setOnClickListener(this)
        btn_verification.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close -> finish()
            R.id.btn_verification -> {
                val phoneNum = phone.text.toString().trim()
                // The code is sent only for numbers Tools.isPhone accepts, and only while isinit
                // is true. The countdown starts before the request, so the button is locked at
                // once, whatever the request's outcome.
                if(Tools.isPhone(phoneNum)){
                    if(isinit){
                        isinit = false
                        isOut = false
                        countdown()
                        LogUtil.showProgress(context)
                        httpRequest(phoneNum)
                    }
                }else{
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.login -> {
                val phoneNum = phone.text.toString().trim()
                val code = verification.text.toString().trim()
                // Checks run in order: empty code, then an expired or never-requested code, then
                // an empty phone. The registration is posted only when all three pass.
                if(TextUtils.isEmpty(code)){
                    Toast.makeText(this, "验证码不能为空哦！", Toast.LENGTH_SHORT).show()
                }else if(isOut){
                    Toast.makeText(this, "验证码已过时", Toast.LENGTH_SHORT).show()
                }else if(TextUtils.isEmpty(phoneNum)){
                    Toast.makeText(this, "手机号不能为空哦！", Toast.LENGTH_SHORT).show()
                }else{
                    LogUtil.showProgress(context)
                    httpRequest2(code,phoneNum)
                }
            }
        }
    }

    /**
     * Runs for 60 000 ms with a tick every 1000 ms, showing the remaining time on the code button.
     * onFinish reopens both flags, so a new code can be requested and the old one counts as
     * expired.
     */
    private fun countdown() {
        val count = object : CountDownTimer(1000 * 60, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                btn_verification.text = (millisUntilFinished / 1001).toString() + " s"
            }

            override fun onFinish() {
                isOut = true
                isinit = true
                btn_verification.text = "获取验证码"
            }
        }
        count.start()

    }

    /**
     * 获取验证码
     */
    private fun httpRequest(phone:String) {
        val url = HttpUrl.Http(this)
        val stringBuffer = StringBuffer()
        stringBuffer.append(url)
                .append("auth/sendVerifyCode")
        val newUrl = stringBuffer.toString()
        LogUtil.e(newUrl)
        val params = ArrayList<RequestParameter>()
        params.add(RequestParameter("phone", phone))
        BaseOkHttpClient.newBuilder()
                .addParamList(params)
                .formPost()
                .url(newUrl)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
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
     * 解析数据
     */
    private fun hqhttp(t: String) {
        // Throws if the body is not JSON or has no msg, which makes the caller's catch hand the
        // body to p401.
        val jsonObject = JSONObject(t.toString())
        val msg = jsonObject.getString("msg")
        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
    }

    /**
     * 绑定手机号注册
     */
    private fun httpRequest2(code: String, phone: String) {
        // Registration goes to the HttpUrl.tablet base, unlike the other requests here, which use
        // HttpUrl.Http.
        val url = HttpUrl.tablet(this)
        val stringBuffer = StringBuffer()
        stringBuffer.append(url)
                .append("wx/appRegister")
        val newUrl = stringBuffer.toString()
        LogUtil.e(newUrl)
        val params = ArrayList<RequestParameter>()
        params.add(RequestParameter("phone", phone))
        params.add(RequestParameter("weChatId", weChatId!!))
        params.add(RequestParameter("verifyCode", code))
        BaseOkHttpClient.newBuilder()
                .addParamList(params)
                .formPost()
                .url(newUrl)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                    // goMainActivity either starts the follow-up authorization query or shows the
                    // server's msg. Any exception it throws, such as one for a missing userName or
                    // token, is routed to p401.
                    override fun onSuccess(t: String) {
                        try {
                            goMainActivity(t)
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

    private fun goMainActivity(t: Any) {
        val jsonObject = JSONObject(t.toString())
        val code = jsonObject.getInt("code")
        LogUtil.e(code.toString())
        // Code 0 means registration succeeded. The typed phone, the returned user name, an empty
        // piid, the token and islogin=true are written with apply(). The token is then passed to
        // the String overload of httpRequest2 to look up authorization records.
        if (code == 0) {
            val userName = jsonObject.getString("userName")
            token = jsonObject.getString("token")
            editor.putString("login_name", phone.text.toString())
            editor.putString("username", userName)
            editor.putString("piid", "")
            editor.putString("token", token!!)
            editor.putBoolean("islogin", true)
            editor.apply()
            httpRequest2(token!!)
        }else{
            // Any other code ends the flow here with the server's msg, and the user stays on this
            // screen to retry.
            LogUtil.dismissProgress(context)
            val msg = jsonObject.getString("msg")
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 查询授权记录
     */
    private fun httpRequest2(piid: String) {
        // The piid parameter carries the registration token here. It is sent as the token header,
        // with a form field status=0, to user/selectAuthorizerLogList.
        val url = HttpUrl.Http(this)
        val stringBuffer = java.lang.StringBuffer()
        stringBuffer.append(url).append("user/selectAuthorizerLogList")
        val newUrl = stringBuffer.toString()
        LogUtil.e(newUrl)
        val params = ArrayList<RequestParameter>()
        params.add(RequestParameter("status", "0"))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", piid)
                .addParamList(params)
                .formPost()
                .url(newUrl)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        LogUtil.e(t.toString())
                        try {
                            // Only the first returned row is offered in the popup. A null rows
                            // list throws inside the try and is reported as 数据异常. With no rows,
                            // the project list is checked next, and the progress indicator is left
                            // open for that request.
                            val fromJson = Gson().fromJson(t.toString(), MessageBean::class.java)
                            if(fromJson.rows!!.isNotEmpty()){
                                LogUtil.dismissProgress(context)
                                showQuitePopup(fromJson.rows!![0],0)
                            }else{
                                httpRequest3(piid)
                            }
                        } catch (e: Exception) {
                            LogUtil.dismissProgress(context)
                            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onError(code: Int) {
                        LogUtil.e("" + code)
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                    }
                    override fun onFailure(call: Call, e: IOException) {
                        LogUtil.e(e.toString())
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * 弹窗询问是否同意添加项目
     */
    fun showQuitePopup(row: MessageBean.Row, i: Int) {
        // Offers agree or reject for one authorization record. Either choice closes the popup and
        // posts the record id to httpRequest4, with status 1 for agree and 2 for reject.
        val inflater = LayoutInflater.from(this)
        val menu = inflater.inflate(R.layout.popupwindow_user_detail_info_save, null)
        val popupWindow = PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val cancel_rb = menu.findViewById<View>(R.id.tips) as TextView
        val save_rb = menu.findViewById<View>(R.id.cancel_rb) as RadioButton
        val tips = menu.findViewById<View>(R.id.save_rb) as RadioButton
        cancel_rb.text = "你是否同意添加“"+row.projectName+"”"
        tips.setTextColor(resources.getColor(R.color.red))
        tips.text = "同意"
        save_rb.text = "拒绝"
        save_rb.setOnClickListener {
            popupWindow.dismiss()
            LogUtil.showProgress(this)
            httpRequest4(i,2,row.id!!)
        }
        tips.setOnClickListener {
            popupWindow.dismiss()
            LogUtil.showProgress(this)
            httpRequest4(i,1,row.id!!)
        }

        // Focusable plus outside-touchable lets a tap outside dismiss the popup. The dismiss
        // listener set below then restores the window alpha that backgroundAlpha lowers to 0.6.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.camera
        //设置popupWindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
        popupWindow.showAtLocation(cancel_rb, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener { backgroundAlpha(1f) }
    }

    /**
     * 当弹出popupwindow的时候，背景变半透明
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Changes the window-wide alpha and toggles FLAG_DIM_BEHIND: 1f clears the dim, and any
        // other value, such as the popup's 0.6f, adds it. The modified attributes must be assigned
        // back to the window for it to apply them.
        val attributes: WindowManager.LayoutParams = window.attributes
        attributes.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        window.attributes = attributes
    }

    /**
     * 处理同意或拒绝
     */
    private fun httpRequest4(i:Int,type:Int,tenderID:String) {
        // Posts the record id and the chosen status to user/agreeOrRefuse, with the token saved at
        // registration as the header.
        val url = HttpUrl.Http(this)
        val stringBuffer = StringBuffer()
        stringBuffer.append(url).append("user/agreeOrRefuse")
        val newUrl = stringBuffer.toString()
        val params = ArrayList<RequestParameter>()
        params.add(RequestParameter("id", tenderID))
        params.add(RequestParameter("status", type.toString()))
        LogUtil.e(newUrl)
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(params)
                .formPost()
                .url(newUrl)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        LogUtil.e(t.toString())
                        try {
                            val jsonObject = JSONObject(t.toString())
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
                            LogUtil.e(code.toString())
                            if (code == 0) {
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                                // After a successful answer, agreeing (type 1) opens MainActivity.
                                // Rejecting (type 2) opens NewHouseActivity with extra type=1, the
                                // same target used when no projects exist. Both paths finish this
                                // activity.
                                if(type == 1){
                                    val intent = Intent(context, MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }else{
                                    val intent = Intent(context, NewHouseActivity::class.java)
                                    intent.putExtra("type",1)
                                    startActivity(intent)
                                    finish()
                                }
                            }else{
                                LogUtil.dismissProgress(context)
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            }
                        } catch (e: Exception) {
                            LogUtil.dismissProgress(context)
                            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onError(code: Int) {
                        LogUtil.e("" + code)
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                    }
                    override fun onFailure(call: Call, e: IOException) {
                        LogUtil.e(e.toString())
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * 查询项目列表，无项目时去添加新项目
     */
    private fun httpRequest3(piid: String) {
        // Lists projects with the token header and no body parameters, and only the total field is
        // read. A total of 0 sends the user to NewHouseActivity with type=1; any other value goes
        // to MainActivity. A missing total throws and shows 数据异常.
        val url = HttpUrl.Http(this)
        val stringBuffer = StringBuffer()
        stringBuffer.append(url).append("projectInfo/list")
        val newUrl = stringBuffer.toString()
        LogUtil.e(newUrl)
        BaseOkHttpClient.newBuilder()
                .addHeader("token", piid)
                .post()
                .url(newUrl)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t)
                        val total = jsonObject.getInt("total")
                        LogUtil.dismissProgress(context)
                        if (total == 0) {
                            val intent = Intent(context, NewHouseActivity::class.java)
                            intent.putExtra("type",1)
                            startActivity(intent)
                            finish()
                        }else{
                            val intent = Intent(context, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } catch (e: Exception) {
                        LogUtil.dismissProgress(context)
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onError(code: Int) {
                    LogUtil.e("" + code)
                    LogUtil.dismissProgress(context)
                    Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                }
                override fun onFailure(call: Call, e: IOException) {
                    LogUtil.e(e.toString())
                    LogUtil.dismissProgress(context)
                    Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * * 解析错误
     */
    private fun p401(t: String, e: Exception) {
        // Handles a success body that failed the caller's parsing. It reads code with getString
        // and parses it, so both "401" and a numeric 401 lead to goLoginActivity. Any other code,
        // or a body that is not JSON or lacks code, goes to showException.
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            val codea = Integer.parseInt(code)
            if (codea == 401) {
                goLoginActivity()
            } else {
                showException(t, e)
            }
        } catch (e1: Exception) {
            showException(t, e1)
        }
    }

    /**
     * Reports the failure through exception, then prints the stack trace of whichever exception
     * reached here.
     */
    private fun showException(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    /**
     * 去登录界面
     */
    private fun goLoginActivity() {
        // Starts LoginActivity and finishes this activity, so going back does not return to the
        // binding screen.
        val inte = Intent(context, LoginActivity::class.java)
        startActivity(inte)
        context.finish()
    }

    /**
     * 连接服务器失败
     */
    private fun failure(e: IOException) {
        // Used by the first two requests for IOExceptions passed to onFailure. The later requests
        // repeat the same toast inline.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * 连接失败
     */
    private fun error(code: Int) {
        // Receives the code passed to BaseCallBack.onError. The code only goes to the log; the
        // user sees a generic toast.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * 数据异常
     */
    private fun exception(t: Any) {
        // Shows the generic 数据异常 toast. The body passed in is neither shown nor logged here.
        LogUtil.dismissProgress(context)
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * 成功数据取消dialog
     */
    private fun succeed() {
        // Called after a success callback's parsing returns without throwing.
        LogUtil.dismissProgress(context)
    }

    /**
     * Layout whose views (phone, verification, login, close and btn_verification) are reached
     * through the synthetic import.
     */
    override fun getContentViewID(): Int {
        return R.layout.activity_binding_phone
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
