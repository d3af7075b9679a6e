/*
 * Receives the WeChat SDK's callback after a login request and turns the auth code into one form
 * post to the server's wx/appLogin path. onCreate and onNewIntent pass the intent to the IWXAPI,
 * which calls back onReq or onResp on this activity. A successful SendAuth shows a progress
 * indicator and starts the request. Every outcome, whether bound, unbound, a server message, bad
 * JSON or a failed call, dismisses the progress, shows a message or opens the next screen, and
 * finishes the activity.
 */
package com.welvarix.hyzn.intelligent_office.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.activity.BindingPhoneActivity
import com.welvarix.hyzn.intelligent_office.view.activity.WeiXinLoginActivity
import java.io.IOException
import okhttp3.Call
import org.json.JSONObject

/**
 * 微信回调：收到微信授权（SendAuth）的结果，用授权code问服务器这个微信是否已绑定手机号，
 * 已绑定去WeiXinLoginActivity，未绑定去BindingPhoneActivity绑定
 */
class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * The activity kept as a field, because inside the anonymous BaseCallBack this would mean the
     * callback object, not a Context.
     */
    private val context = this
    /**
     * Set in onCreate; onNewIntent relies on that having run first.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        // An intent that does not come from WeChat is not handled and the screen just closes.
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, getIntent returns the new intent, before it is handled below.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        // Requests arriving from WeChat are not acted on; the screen just closes.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Only a successful SendAuth continues; any other type or error code ends in a toast and
        // finish.
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The cast holds because the type was checked as COMMAND_SENDAUTH. The code is used
            // for the server call and is passed again to BindingPhoneActivity when the account is
            // unbound.
            val code = (resp as SendAuth.Resp).code
            // The progress shown here is dismissed on every later path: goNext, exception, failure
            // or error.
            LogUtil.showProgress(this)
            httpRequest(code)
        } else {
            // Cancel and denial each get their own text; every other error code shares one.
            val msg = when (resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> "取消微信登录"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> "拒绝微信授权"
                else -> "微信登录失败"
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * 微信授权登录
     */
    private fun httpRequest(code: String) {
        // Appends the path directly to the HttpUrl.tablet value, so that base has to end with a
        // slash for the address to be right.
        val url = StringBuffer().append(HttpUrl.tablet(this)).append("wx/appLogin").toString()
        LogUtil.e(url)
        val params: MutableList<RequestParameter> = ArrayList()
        // The auth code is the only form field.
        params.add(RequestParameter("code", code))
        BaseOkHttpClient.newBuilder()
            .addParamList(params)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    // Malformed JSON or a missing key throws out of goNext and ends up in
                    // exception(), which closes the screen with a data-error toast.
                    try {
                        goNext(t, code)
                    } catch (e: Exception) {
                        exception()
                        e.printStackTrace()
                    }
                }

                // This code parameter shadows the auth code; only BaseCallBack's number goes on to
                // error().
                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }
            })
    }

    /**
     * code 0: the WeChat account is bound to a phone (phone, token, userName come back);
     * code 1: not bound yet, the phone binding registers it with the same auth code;
     * any other code: the server's msg is shown.
     */
    private fun goNext(t: String, authCode: String) {
        // Each branch dismisses the progress itself; finish at the end closes this screen whether
        // or not another one opens.
        val jsonObject = JSONObject(t)
        // This is the server's result code, not the auth code held in authCode; getInt throws if
        // it is missing or not a number.
        val code = jsonObject.getInt("code")
        when (code) {
            0 -> {
                val intent = Intent(context, WeiXinLoginActivity::class.java)
                // getString throws on a missing key, so all three values must be present before
                // any screen opens.
                intent.putExtra("phone", jsonObject.getString("phone"))
                intent.putExtra("token", jsonObject.getString("token"))
                intent.putExtra("userName", jsonObject.getString("userName"))
                LogUtil.dismissProgress(context)
                startActivity(intent)
            }
            1 -> {
                val intent = Intent(context, BindingPhoneActivity::class.java)
                // The auth code, not the server's result, goes to the binding screen.
                intent.putExtra("code", authCode)
                LogUtil.dismissProgress(context)
                startActivity(intent)
            }
            else -> {
                LogUtil.dismissProgress(context)
                // Any other result shows the server's msg, which must be present too.
                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show()
            }
        }
        finish()
    }

    /**
     * Runs the same closing steps as failure and error: dismiss, toast, log, finish.
     */
    private fun exception() {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
        finish()
    }

    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        // Logs the exception's toString.
        LogUtil.e("onFailure:$e")
        finish()
    }

    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        // Appends the callback's number to the resource text in the log.
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
        finish()
    }
}
