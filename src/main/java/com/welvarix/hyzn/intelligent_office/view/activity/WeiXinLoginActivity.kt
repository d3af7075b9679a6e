/*
 * Confirms a login for a user whose phone number, token and user name arrive as intent extras,
 * then sends them to the next screen based on server data. initView masks the phone number for
 * display and wires up the clicks. The login button only goes ahead once the agreement icon is
 * ticked; it then saves the session to the "login_info" preferences and starts a chain of POST
 * requests. httpRequest2 asks for pending authorizer entries: a non-empty list opens a popup whose
 * agree or refuse answer goes to httpRequest4, while an empty list passes to httpRequest3, which
 * picks MainActivity or NewHouseActivity by the project total. The progress dialog shown before
 * the chain is dismissed in whichever callback ends it, and each branch that navigates also
 * finishes this activity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

/**
 * The screen layout comes from getContentViewID and the setup from initView, both overrides of
 * BaseActivity; the activity itself is the click listener for the four buttons.
 */
class WeiXinLoginActivity : BaseActivity(), View.OnClickListener {

    override fun getContentViewID(): Int {
        return R.layout.activity_weixin_login
    }

    /**
     * Whether the agreement icon is ticked; it starts false each time the activity is created and
     * gates the login button in onClick.
     */
    private var isCheck = false
    /**
     * Holds the activity itself so the anonymous callbacks can reach it for toasts, Intents and
     * the progress dialog.
     */
    private val context = this
    /**
     * Filled from the "phone", "token" and "userName" extras in initView; token is later read with
     * !! in onClick and httpRequest4, so a missing extra throws there.
     */
    private var phone1 :String ?=null
    private var token :String ?=null
    private var userName :String ?=null
    /**
     * Both are set in initView, and onClick writes through editor, so no click may arrive before
     * initView has run.
     */
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    override fun initView() {
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        editor = sharedPreferencesLogin.edit()
        phone1 = intent.getStringExtra("phone")
        token = intent.getStringExtra("token")
        userName = intent.getStringExtra("userName")
        // The "phone" extra is required: !! throws a NullPointerException if it is absent.
        val s = getStarMobile(phone1!!)
        val phone = findViewById<AppCompatTextView>(R.id.phone)
        phone.text = s
        setViewClickListener()
    }

    /**
     * Hides the middle digits of a number of 11 or more characters by keeping the first three
     * characters and everything from index 7 on, so "13812345678" becomes "138****5678"; a
     * 12-character input keeps five trailing characters. Shorter input is returned unchanged, and
     * an empty string stays empty.
     */
    private fun getStarMobile(mobile: String): String {
        var star = ""
        if (mobile.isNotEmpty()) {
            star = mobile
        }
        if (mobile.length >= 11) {
            val pre = mobile.substring(0, 3)
            val last = mobile.substring(7, mobile.length)
            star = "$pre****$last"
        }
        return star
    }

    private fun setViewClickListener() {
        findViewById<AppCompatTextView>(R.id.register1).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.register2).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.check).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.close).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The check icon toggles both the flag and its image so the two stay in step.
            R.id.check -> {
                if (isCheck) {
                    isCheck = false
                    findViewById<AppCompatImageView>(R.id.check).setImageResource(R.mipmap.img_check_no)
                } else {
                    isCheck = true
                    findViewById<AppCompatImageView>(R.id.check).setImageResource(R.mipmap.img_check_yes)
                }
            }
            R.id.close -> {
                finish()
            }
            R.id.register1 -> {
                //微信登录按钮
                if (!isCheck) {
                    // Without the tick, only the shake animation on ll2 plays; no session is
                    // stored and no request is sent.
                    val shake = AnimationUtils.loadAnimation(this, R.anim.translate_checkbox_shake)
                    findViewById<LinearLayout>(R.id.ll2).startAnimation(shake)
                }else{
                    // The session is saved before any server check, with empty login_name and piid
                    // and islogin set to true; apply writes asynchronously, and a failed request
                    // below leaves these values in place.
                    editor.putString("login_name", "")
                    editor.putString("username", userName)
                    editor.putString("piid", "")
                    editor.putString("token", token!!)
                    editor.putBoolean("islogin", true)
                    editor.apply()
                    // The progress dialog shown here is dismissed by the httpRequest2,
                    // httpRequest3 or httpRequest4 callbacks, whichever ends the chain.
                    LogUtil.showProgress(context as AppCompatActivity)
                    httpRequest2(token!!)
                }
            }
            R.id.register2 -> {
                //手机号登录按钮
                startActivity(Intent(context, PhoneNumberLoginActivity::class.java))
                // Phone-number login replaces this screen, so going back does not return here.
                finish()
            }
        }
    }

    /**
     * Posts status=0 as a form field, with the token as a header, to user/selectAuthorizerLogList
     * and parses the reply into MessageBean.
     */
    private fun httpRequest2(token: String) {
        val sb = StringBuffer()
        sb.append(HttpUrl.Http(this))
            .append("user/selectAuthorizerLogList")
        val url = sb.toString()
        LogUtil.e(url)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("status", "0"))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val data = Gson().fromJson(t.toString(), MessageBean::class.java)
                        // Null rows make !! throw, and the catch turns that into the data-error
                        // toast. Only the first row is offered in the popup, with position 0; an
                        // empty list keeps the progress dialog up and hands off to httpRequest3,
                        // which dismisses it.
                        if (data.rows!!.isNotEmpty()) {
                            LogUtil.dismissProgress(context as AppCompatActivity)
                            showQuitePopup(data.rows!![0],0)
                        } else {
                            httpRequest3(token)
                        }
                    } catch (e: Exception) {
                        LogUtil.dismissProgress(context as AppCompatActivity)
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(code: Int) {
                    LogUtil.e("$code")
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    LogUtil.e(e.toString())
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Shows a centred popup asking whether to add row.projectName. Both buttons dismiss it, show
     * progress and call httpRequest4 with row.id, using status 1 for agree and 2 for refuse;
     * row.id is read with !!, so a null id throws when a button is tapped. The window behind is
     * dimmed to 0.6 while the popup is visible and restored by the dismiss listener, including
     * when an outside touch closes it without sending any answer.
     */
    fun showQuitePopup(row: MessageBean.Row, position : Int) {
        val inflater = LayoutInflater.from(this)
        // 引入窗口配置文件
        val view = inflater.inflate(R.layout.popupwindow_user_detail_info_save, null)
        // 创建PopupWindow对象
        val pp = PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val tips = view.findViewById<TextView>(R.id.tips)
        tips.text = "你是否同意添加“" + row.projectName + "”"
        val cancel = view.findViewById<RadioButton>(R.id.cancel_rb)
        val save = view.findViewById<RadioButton>(R.id.save_rb)
        save.setTextColor(resources.getColor(R.color.red))
        save.text = "同意"
        cancel.text = "拒绝"
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 隐藏窗口
                pp.dismiss()
                LogUtil.showProgress(context as AppCompatActivity)
                httpRequest4(position, 2, row.id!!)
            }
        })
        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 隐藏窗口
                pp.dismiss()
                LogUtil.showProgress(context as AppCompatActivity)
                httpRequest4(position, 1, row.id!!)
            }
        })

        // 设置好参数之后再show
        pp.isFocusable = true
        pp.isOutsideTouchable = true
        pp.update()
        pp.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        pp.animationStyle = R.style.camera
        pp.showAtLocation(tips, Gravity.CENTER, 0, 0)
        //当PopupWindow显示的时候，背景半透明
        backgroundAlpha(0.6f)
        //当PopupWindow消失的时候，背景恢复不透明
        pp.setOnDismissListener(object : PopupWindow.OnDismissListener {
            //在dismiss中恢复透明度
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /**
     * Sets the window's alpha, adding FLAG_DIM_BEHIND for any value other than exactly 1f and
     * clearing it at 1f; assigning window.attributes back is what applies the changed alpha.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        window.attributes = lp
    }

    /**
     * Sends the popup answer as id and status form fields to user/agreeOrRefuse, using the token
     * field rather than a parameter.
     */
    private fun httpRequest4(position:Int, status: Int, id: String) {
        val sb = StringBuffer()
        sb.append(HttpUrl.Http(this))
            .append("user/agreeOrRefuse")
        val url = sb.toString()
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("id", id))
        list.add(RequestParameter("status", status.toString()))
        LogUtil.e(url)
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
                    // Progress is dismissed before parsing, so the later dismissProgress calls in
                    // the failure branches repeat it.
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    try {
                        val jsonObject = JSONObject(t.toString())
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        LogUtil.e(code.toString())
                        // A code of 0 shows the server's msg and navigates: status 1 opens
                        // MainActivity, and any other status opens NewHouseActivity with type 1. A
                        // missing code or msg key throws a JSONException, which the catch handles.
                        if (code == 0) {
                            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                            //status 1为同意，2为拒绝
                            if (status == 1) {
                                val toIntent = Intent(context, MainActivity::class.java)
                                startActivity(toIntent)
                                finish()
                            } else {
                                val toIntent = Intent(context, NewHouseActivity::class.java)
                                toIntent.putExtra("type",1)
                                startActivity(toIntent)
                                finish()
                            }
                        } else {
                            // Any non-zero code keeps the user on this screen with the popup gone
                            // and shows the server's msg.
                            LogUtil.dismissProgress(context as AppCompatActivity)
                            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                        }
                    } catch (e: Exception) {
                        LogUtil.dismissProgress(context as AppCompatActivity)
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(code: Int) {
                    LogUtil.e("$code")
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    LogUtil.e(e.toString())
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Posts to projectInfo/list with only the token header and chooses the next screen from the
     * total field.
     */
    private fun httpRequest3(token: String) {
        val sb = StringBuffer()
        sb.append(HttpUrl.Http(this))
            .append("projectInfo/list")
        val url = sb.toString()
        LogUtil.e(url)
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .post()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t)
                        val anInt = jsonObject.getInt("total")
                        LogUtil.dismissProgress(context as AppCompatActivity)
                        // A total of 0 sends the user to NewHouseActivity with type 1; any other
                        // total, negatives included, goes to MainActivity.
                        if (anInt == 0) {
                            val toIntent = Intent(context, NewHouseActivity::class.java)
                            toIntent.putExtra("type",1)
                            startActivity(toIntent)
                            finish()
                        } else {
                            val toIntent1 = Intent(context, MainActivity::class.java)
                            startActivity(toIntent1)
                            finish()
                        }
                    } catch (e: Exception) {
                        LogUtil.dismissProgress(context as AppCompatActivity)
                        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(code: Int) {
                    LogUtil.e("$code")
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    LogUtil.e(e.toString())
                    LogUtil.dismissProgress(context as AppCompatActivity)
                    Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * 判断token是否失效[如果失效跳转到登录页重新登录]
     */
    private fun p401(t: String, e: Exception) {
        try {
            //转JSONObject对象
            val jsonObject = JSONObject(t)
            // code is read as a string and then parsed, so a non-numeric value throws and lands in
            // the catch, the same as malformed JSON.
            val string = jsonObject.getString("code")
            val toInt = string.toInt()
            //token值失效
            if (toInt == 401) {
                // A code of 401 leaves for LoginActivity; every other code goes to the Exception
                // helper along with the original exception.
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (ee: Exception) {
            Exception(t, ee)
        }
    }

    /**
     * 处理数据异常
     */
    private fun Exception(t: Any, e: Exception) {
        // Member functions take precedence over the kotlin.Exception constructor, so the
        // Exception(t, e) calls in p401 reach this helper. It dismisses progress, then exception
        // shows the data-error toast, and the stack trace is printed.
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(t)
        e.printStackTrace()
    }

    /**
     * token值失效
     * 跳转到登录界面
     */
    private fun goLoginActivity() {
        // Finishing after the start keeps this screen off the back stack.
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Does the same dismiss and toast as the inline onFailure handlers and logs the exception
     * text.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Matches the inline onError handlers but logs the network_request_exception string followed
     * by the code.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(t: Any) {
        // dismissProgress runs here again even when the Exception helper has already called it.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        // Only dismisses the progress dialog.
        LogUtil.dismissProgress(context as AppCompatActivity)
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}
