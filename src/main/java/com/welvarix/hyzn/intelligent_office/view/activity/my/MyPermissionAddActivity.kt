/*
 * Screen for adding an authorizer. Setup reads the login token and piid from the "login_info"
 * preferences, and tapping preserve validates the phone and name fields. It then form-posts them
 * to user/addAuthorizer with the token as a header. The response callback parses a JSON code and
 * msg: code 0 shows a success toast, any other code shows the server's msg, and a parse failure
 * falls back to a 401 check that opens the login screen. Transport errors and data errors go to
 * small helpers that each dismiss the progress indicator and show a toast.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

class MyPermissionAddActivity : BaseActivity(), View.OnClickListener {
    /*
    * 添加授权人
    * */
    private var context = this@MyPermissionAddActivity

    /**
     * Filled in initView, which must run before any click leads to httpRequest, because that
     * method reads token and piid with !!.
     */
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var token: String? = null
    private var piid: String? = null


    override fun getContentViewID(): Int {
        return R.layout.activity_my_permission_add
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "添加授权人"
        //数据
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        // Both values fall back to an empty string when the key is absent from the preferences.
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        //点击监听
        setViewClickListener()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> finish()
            R.id.preserve -> {
                // Disables the button while the fields are checked. Each early return re-enables
                // it, and it is also re-enabled just before the request starts.
                findViewById<AppCompatTextView>(R.id.preserve).isClickable = false
                // Phone is checked first, then name. The first check that fails shows its toast,
                // restores the button and stops without sending anything.
                if (findViewById<AppCompatEditText>(R.id.phone)!!.text.toString().trim { it <= ' ' } == "" &&
                    findViewById<AppCompatEditText>(R.id.phone)!!.text.toString() == "") {
                    Toast.makeText(this, "请输入您的手机号！", Toast.LENGTH_LONG).show()
                    findViewById<AppCompatTextView>(R.id.preserve)!!.isClickable = true
                    return
                }
                // The name is trimmed first, so a name of only spaces counts as empty.
                if (findViewById<AppCompatEditText>(R.id.name)!!.text.toString().trim { it <= ' ' } == "") {
                    Toast.makeText(this, "请输入授权人姓名！", Toast.LENGTH_LONG).show()
                    findViewById<AppCompatTextView>(R.id.preserve)!!.isClickable = true
                    return
                }
                findViewById<AppCompatTextView>(R.id.preserve)!!.isClickable = true
                // The progress indicator shown here is dismissed by whichever callback path ends
                // the request.
                LogUtil.showProgress(this)
                httpRequest()
            }
        }
    }

    /*
    * 点击监听
    * */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this@MyPermissionAddActivity)
        findViewById<AppCompatTextView>(R.id.preserve).setOnClickListener(this@MyPermissionAddActivity)
    }

    /*
    * 提交保存
    * */
    private fun httpRequest() {
        // The full address is the base returned by HttpUrl.Http(context) followed by the endpoint
        // path.
        val url = StringBuffer()
            .append(HttpUrl.Http(context))
            .append("user/addAuthorizer")
            .toString()
        LogUtil.e(url)
        val paramList = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid!!))
        // Phone and name are trimmed here just as in validation, so surrounding spaces are never
        // sent.
        paramList.add(RequestParameter("phone", findViewById<AppCompatEditText>(R.id.phone)!!.text.toString().trim()))
        paramList.add(RequestParameter("name", findViewById<AppCompatEditText>(R.id.name)!!.text.toString().trim()))
        // The request is a form-encoded POST carrying the token as a header, with tag "1".
        val client = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(paramList)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        client.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    // The body must be JSON with an integer code and a string msg. If either is
                    // missing or of the wrong type, control jumps to the catch block.
                    val mainJson = JSONObject(t.toString())
                    val code = mainJson.getInt("code")
                    val msg = mainJson.getString("msg")
                    LogUtil.e(code.toString())
                    if (code == 0) {
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                    } else {
                        LogUtil.dismissProgress(context)
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                    }
                    // Runs after both the success and the server-error branches, so progress is
                    // always dismissed once the JSON parses.
                    succeed()
                } catch (e: Exception) {
                    try {
                        // The fallback reads code as a string. For example, "401" parses to 401
                        // and opens login, while a non-numeric code throws into the inner catch.
                        val code = JSONObject(t).getString("code")
                        if (Integer.parseInt(code) == 401) {
                            goLoginActivity()
                        } else {
                            Exception(t, e)
                        }
                    } catch (e: Exception) {
                        Exception(t, e)
                    }
                }

            }

            override fun onError(code: Int) {
                // The HTTP error code is appended to the network_request_exception text in the
                // log.
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * A private helper named Exception, not the exception constructor. It dismisses progress,
     * shows the data-error toast through exception() and prints the stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Finishes this screen after opening login, so going back does not return here.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.data_exception))
    }

    /**
     * The success path only hides the progress indicator. The screen stays open after saving.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

}
