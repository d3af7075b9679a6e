/*
 * Lets the signed-in user choose which regions of the current project another user may access,
 * then save that choice. initView reads the session values from the "login_info" preferences and
 * the target user from the intent, then calls httpRequest for the project's regions. When the list
 * is not empty, hqhttp builds the RecyclerView on it and calls httpRequest2, whose result hqhttp2
 * uses to pre-check the regions the user already has. Item taps, the "all" row and the save button
 * all read or change the click flags in the shared rows list. All three requests share the
 * succeed, error, failure and p401 helpers, which dismiss the progress dialog and show toasts.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

class MyPermissionModifyActivity : BaseActivity(), View.OnClickListener {
    /**
     * Later code casts this to Activity and AppCompatActivity, which works only because it always
     * holds this activity.
     */
    private var context: Context = this
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var token: String? = null
    private var piid: String? = null
    private var piidname: String? = null
    private var projectType: String? = null

    private var adapter: AreaAdapter? = null
    /**
     * Flipped on each tap of the "all" row; the new value decides whether every row is set or
     * cleared.
     */
    private var isAll: Boolean = false
    /**
     * Set true only by hqhttp after it receives a non-empty region list. onClick checks it first
     * because rows and adapter stay null until then.
     */
    private var ishow: Boolean = false

    /**
     * The adapter is built on this list and hqhttp2 marks entries in it, so both the pre-checked
     * state and the user's toggles live in each row's click field.
     */
    private var rows: List<AreaBean.Row>? = null

    private val manager = AutoFixLayoutManager()
    /**
     * Sent as relUserId when saving and as userId when querying current regions.
     */
    private var userId: String = ""

    override fun getContentViewID(): Int {
        return R.layout.activity_my_permission_modify
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "权限管理"
        // Each getString call below falls back to "" when the key is missing, so token is non-null
        // by the time the requests apply !! to it.
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        piidname = sharedPreferencesLogin!!.getString("piidname", "")
        projectType = sharedPreferencesLogin!!.getString("projectType", "")
        // The extra is read as an int and turned into text, so a missing extra becomes "0".
        userId = intent.getIntExtra("userId", 0).toString()
        findViewById<TextView>(R.id.name).text = intent.getStringExtra("name")
        findViewById<TextView>(R.id.phone).text = intent.getStringExtra("phonenumber")
        findViewById<TextView>(R.id.project_name).text = piidname
        setViewClickListener()
        // The first request of the chain: httpRequest leads to hqhttp, which starts httpRequest2.
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.all).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.preserve).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
            // Saving is allowed only once regions are loaded. The progress dialog shown here is
            // dismissed by succeed, error, failure or the exception path.
            R.id.preserve -> if (ishow) {
                LogUtil.showProgress(this)
                httpRequest3()
            } else {
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show()
            }
            R.id.all -> if (ishow) {
                // For example, with three rows and isAll false, one tap sets isAll true, shows the
                // checked icon and marks all three rows before refreshing the adapter.
                isAll = !isAll
                if (isAll) {
                    (findViewById<View>(R.id.check) as ImageView).setImageResource(R.mipmap.img_check_yes)
                    for (i in rows!!.indices) {
                        rows!![i].click = true
                    }
                    adapter!!.updateDta(rows!!)
                } else {
                    (findViewById<View>(R.id.check) as ImageView).setImageResource(R.mipmap.img_check_no)
                    for (i in rows!!.indices) {
                        rows!![i].click = false
                    }
                    adapter!!.updateDta(rows!!)
                }
            } else {
                Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun httpRequest3() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("regionalUser/save").toString()
        LogUtil.e(url)

        val jsonObject = JSONObject()

        val listt: MutableList<String> = ArrayList()
        try {
            for (i in rows!!.indices) {
                // The !! holds for loaded rows because hqhttp sets every click to false before the
                // list is shown.
                val aBoolean = rows!![i].click!!
                if (aBoolean) {
                    val id1 = rows!![i].id
                    listt.add(id1!!)
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // 每一个元素都加上双引号
        val array = arrayOfNulls<String?>(listt.size)
        // Each id is wrapped in quotes and joinToString separates them with ", ". Ids 12 and 15
        // become the form value ["12", "15"], and an empty selection sends [].
        for (index in listt.indices) {
            array[index] = "\"" + listt[index] + "\""
        }

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("relUserId", userId))
        list.add(RequestParameter("ids", "[" + array.joinToString() + "]"))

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
                    try {
                        // 从服务器端拿到数据，将Json字符串转换为JsonObject对象
                        val jsonObject = JSONObject(t.toString())
                        val code = jsonObject.getInt("code")
                        val msg: String = jsonObject.getString("msg")
                        LogUtil.e(code.toString())
                        // Only code 0 counts as saved. In both branches succeed() runs next, so
                        // the dialog is always dismissed.
                        if (code == 0){
                            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                        }else {
                            LogUtil.dismissProgress(context as AppCompatActivity)
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        }
                        succeed()
                    } catch (e: Exception) {
                        // Reached when the body is not JSON or lacks code or msg; p401 decides
                        // between re-login and a data error.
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

    private fun httpRequest() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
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
                    try {
                        // Any exception thrown while parsing or building the list inside hqhttp is
                        // caught here and handed to p401.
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

    private fun hqhttp(t: String) {
        //Gson解析
        val areaBean = Gson().fromJson(t, AreaBean::class.java)
        // If the response has no rows field, the !! below throws and the onSuccess catch handles
        // it.
        rows = areaBean.rows
        if (rows!!.isNotEmpty()) {
            ishow = true
            // Resets every flag, so no click stays null for the later !! reads and only regions
            // returned by httpRequest2 start checked.
            for (i in rows!!.indices) {
                rows!![i].click = false
            }
            manager.setAutoMeasureEnabled(true)
            findViewById<RecyclerView>(R.id.recyclerview8).layoutManager = manager
            adapter = AreaAdapter(rows!!, context as Activity)
            findViewById<RecyclerView>(R.id.recyclerview8).adapter = adapter
            // Each tap inverts the flag at that position and pushes the data back to the adapter.
            adapter!!.setOnItemClickLitener(object : AreaAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    val bean = adapter!!.data
                    bean[position].click = !bean[position].click!!
                    adapter!!.updateDta(bean)
                }
            })
            // Issued only after rows and adapter exist, because hqhttp2 writes into both.
            httpRequest2()
        } else {
            ishow = false
            // Project type "2" prompts the user to create a region, type "1" shows nothing, and
            // any other value, including the "" default, shows the no-rooms toast.
            if ("2" == projectType) {
                Toast.makeText(this, "没有区域，去创建区域吧！", Toast.LENGTH_SHORT)
                    .show()
            } else if ("1" == projectType) {
            } else {
                Toast.makeText(this, "您没有房间", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun httpRequest2() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("regionalUser/queryUserRegional").toString()
        LogUtil.e(url)

        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("userId", userId))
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
                    try {
                        hqhttp2(t)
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

    private fun hqhttp2(t: String) {
        //Gson解析
        val areaBean = Gson().fromJson(t, AreaBean::class.java)
        // Matches by id with a nested loop. If the user holds ids {5} and the project rows are {3,
        // 5}, only row 5 becomes checked. An empty result leaves all rows unchecked.
        if (areaBean.rows!!.isNotEmpty()) {
            for (j in areaBean.rows!!.indices) {
                for (i in rows!!.indices) {
                    if (areaBean.rows!![j].id == rows!![i].id) {
                        LogUtil.e(rows!![i].name!!)
                        rows!![i].click = true
                    }
                }
            }
            adapter!!.updateDta(rows!!)
        }
    }

    /**
     * Re-parses the raw body and reads code as text before converting it, so 401 sends the user to
     * the login screen. Any other code, a non-numeric code or a body that is not JSON falls
     * through to the Exception helper.
     */
    private fun p401(t: String, e: Exception) {
        try {
            // 从服务器端拿到数据，将Json字符串转换为JsonObject对象
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (ex: Exception) {
            Exception(t, ex)
        }
    }

    /**
     * This private method takes the name Exception, so the Exception(t, e) calls in p401 resolve
     * here and construct nothing. It dismisses the dialog, shows the data-error toast through
     * exception(), and prints the stack trace.
     */
    private fun Exception(t: Any?, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called when the request fails at the transport level, before any response arrives.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Logs the code passed by BaseCallBack, appended to the network-request-exception string
     * resource.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Opens the login screen and closes this one, so going back does not return here with a
     * rejected token.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        (context as Activity).finish()
    }

    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.data_exception))
    }

    /**
     * Only dismisses the progress dialog. It also runs after the initial load, although no dialog
     * was shown for that request.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }
}
