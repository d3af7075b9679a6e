/*
 * Shows an equipment upgrade screen whose texts come from intent extras, and on the upgrade button
 * posts the equipment and product model ids with the saved login token. initView reads the
 * "login_info" preferences and the extras, then registers the click listener. onClick shows a
 * progress dialog before httpRequest enqueues the form post. The callback sends network failures
 * to failure, error codes to error and parse problems to p401; each of these paths dismisses the
 * progress dialog or, for code 401, moves to LoginActivity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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

class MyEquipmentUpgradeActivity : BaseActivity(), View.OnClickListener {
    override fun getContentViewID(): Int {
        return R.layout.activity_my_equipment_upgrade
    }

    private var edit: SharedPreferences.Editor? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    /**
     * Set by initView from the "login_info" preferences; httpRequest asserts it non-null, so
     * initView must run before any upgrade click.
     */
    private var token: String? = null
    private var piid: String? = null
    private var context: MyEquipmentUpgradeActivity = this
    private var upgradeRemarkValue = ""
    private var equipmentVersionValue = ""
    private var productModelVersionValue = ""
    /**
     * These ids default to an empty string when the extra is missing, so the request is still
     * sent, with empty values.
     */
    private var modelId = ""
    private var id_2 = ""

    override fun initView() {
        sharedPreferencesLogin = getSharedPreferences(
            "login_info",
            Context.MODE_PRIVATE
        )
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        // The elvis fallback keeps every value non-null, so a missing extra shows as blank text
        // instead of failing.
        upgradeRemarkValue = intent.getStringExtra("upgradeRemark")?:""
        equipmentVersionValue = intent.getStringExtra("equipmentVersion")?:""
        productModelVersionValue = intent.getStringExtra("productModelVersion")?:""
        modelId = intent.getStringExtra("modelId")?:""
        id_2 = intent.getStringExtra("id")?:""

        findViewById<TextView>(R.id.upgradeRemark).text = upgradeRemarkValue
        findViewById<TextView>(R.id.equipmentVersion).text = equipmentVersionValue
        findViewById<TextView>(R.id.productModelVersion).text = productModelVersionValue
        setViewClickListener()
    }

    private fun setViewClickListener(){
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.upgrade).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only back and upgrade register this listener; any other id matches no branch and does
        // nothing.
        when(v!!.id){
            R.id.back -> finish()
            R.id.upgrade -> {
                // The progress shown here stays up until one of the callback handlers dismisses
                // it.
                LogUtil.showProgress(context as AppCompatActivity)
                httpRequest()
            }
        }
    }

    private fun httpRequest() {
        // Throws NullPointerException before any request is built if token was never set.
        token!!
        // The path is appended directly to the base from HttpUrl.Http with no separator added, so
        // the base decides whether a slash sits between them.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/equipmentUpgrade").toString()
        LogUtil.e(url)
        val arrayList = ArrayList<RequestParameter>()
        // Both values are sent as form fields of a POST, with the token as a header.
        arrayList.add(RequestParameter("equipmentId",id_2))
        arrayList.add(RequestParameter("productModelId",modelId))
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(arrayList).formPost().url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }
                override fun onError(code: Int) {
                    error(code)
                }
                // Runs only for a body handed over as success; the JSON code then decides between
                // login, a toast with the server message, and finishing.
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val json = JSONObject(t.toString())
                        // Throws when the response carries no numeric code, falling through to p401
                        val code = json.getInt("code")
                        val msg = json.getString("msg")
                        // Code 401 leaves for login at once; the activity is finished there
                        // instead of dismissing progress here.
                        if (code == 401) {
                            goLoginActivity()
                            return
                        }

                        ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                        // Dismisses progress before finish so the dialog does not outlive this
                        // activity. A refused upgrade keeps the screen open.
                        succeed()
                        if (code == 0) finish()
                    } catch (e:Exception){
                        p401(t,e)
                    }
                }
            })
    }



    /**
     * Second attempt after onSuccess threw: reads code as a string and converts it. For example
     * {"code":401} with no "msg" makes getString("msg") throw in onSuccess, but here "401" parses
     * and still reaches login. Any other code, or a second parse failure, ends in the data error
     * toast.
     */
    private fun p401(t: String?, e: Exception) {
        try {
            val code = JSONObject(t).getString("code")
            val intCode = code.toInt()
            if (intCode == 401) {
                goLoginActivity()
            } else {
                LogUtil.dismissProgress(context as AppCompatActivity)
                exception(t!!)
                e.printStackTrace()
            }
        } catch (e: Exception) {
            LogUtil.dismissProgress(context as AppCompatActivity)
            exception(t!!)
            e.printStackTrace()
        }
    }

    /**
     * Finishing this activity after starting LoginActivity keeps back navigation from returning to
     * the upgrade screen.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    /**
     * Shows a fixed toast whatever t holds and logs the data_exception string resource.
     */
    private fun exception(t: String?) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(getResources().getString(R.string.data_exception))
    }

    /**
     * The HTTP status code is appended to the logged message, not to the toast.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(getResources().getString(R.string.network_request_exception) + code)
    }

    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Only dismisses progress; onSuccess calls it after the toast and before a possible finish.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }
}
