/*
 * Screen for adding or editing an authorized person on the current project, reading the token,
 * piid, projectType and project name from the "login_info" preferences. On every resume it loads
 * the project's regions into a list the user can tick one by one or all at once, then Save posts
 * the name, phone and ticked region ids. A nonzero "type" extra puts it in edit mode: name and
 * phone are prefilled, the phone is locked, and regions found in the "regionIds" extra start
 * ticked. The rows list and the ishow flag, both set by the region load, gate select-all and
 * saving, and every network callback ends in a helper that dismisses the progress dialog.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.view.View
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
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.widget.AutoFixLayoutManager

import java.io.IOException

import kotlinx.android.synthetic.main.activity_my_permission_add2.*

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

class MyPermissionAdd2Activity : BaseActivity(), View.OnClickListener {

    //布局管理器
    private var manager = AutoFixLayoutManager()

    /**
     * Held so the anonymous callbacks below can reach the activity for toasts, intents and
     * preferences.
     */
    private var context: MyPermissionAdd2Activity = this

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    private var token: String? = null
    private var piid: String? = null
    /**
     * Null until the first region load parses, and replaced by a fresh parsed list on every
     * reload; it is read elsewhere only when ishow is true.
     */
    private var rows: MutableList<AreaBean.Row>? = null
    private var adapter: AreaAdapter? = null
    override fun getContentViewID(): Int = R.layout.activity_my_permission_add2

    /**
     * Select-all state; each tap on "all" flips it and sets every row's click to the new value.
     */
    private var isAll = false
    /**
     * True only when the last region load returned at least one row.
     */
    private var ishow = false
    private var piidname:String? = null
    /**
     * 0 means add mode; any other value means edit mode.
     */
    private var type = 0
    private var userId:String? = null
    /**
     * Edit mode only: text searched for each row id to decide which regions start ticked.
     */
    private var regionIds:String? = null
    private var projectType: String? = null

    override fun initView() {
        toolbar_title.text = "添加授权人"

        sharedPreferencesLogin = context.getSharedPreferences("login_info", MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")

        piid = sharedPreferencesLogin!!.getString("piid", "")
        projectType = sharedPreferencesLogin!!.getString("projectType", "")

        piidname = sharedPreferencesLogin!!.getString("piidname", "")

        type = intent.getIntExtra("type",0)
        project_name.text = piidname

        // Edit mode: the person already exists, so userId is kept for the save request's "id"
        // parameter.
        if (type != 0){
            userId = intent.getStringExtra("userId")
            regionIds = intent.getStringExtra("regionIds")

            val userName = intent.getStringExtra("name")
            val phonenumber = intent.getStringExtra("phonenumber")
            LogUtil.e(userName!!)
            name.setText(Editable.Factory.getInstance().newEditable(userName))
            phone.setText(Editable.Factory.getInstance().newEditable(phonenumber))
            // Removing the key listener and focus stops the phone from being edited, so the saved
            // phone stays the one passed in.
            phone.isFocusableInTouchMode = false
            phone.keyListener = null
            phone.isClickable = false
            phone.isFocusable = false
        }

        setViewClickListener()
    }

    private fun setViewClickListener() {
        back.setOnClickListener(this)
        preserve.setOnClickListener(this)
        all.setOnClickListener(this)

    }

    /**
     * Reloading here rebuilds rows from the server and clears every tick before reapplying
     * regionIds, so ticks made before leaving the screen are not kept.
     */
    override fun onResume() {
        super.onResume()
        httpRequest2()
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.back -> finish()
            // With no loaded regions there is nothing to tick, so only a toast is shown.
            R.id.all -> if (ishow){
                isAll = !isAll

                if (isAll){
                    check.setImageResource(R.mipmap.img_check_yes)
                    for (i in rows!!.indices){
                        rows!![i].click = true
                    }
                    adapter!!.updateDta(rows!!)
                } else {
                    check.setImageResource(R.mipmap.img_check_no)
                    for (i in rows!!.indices){
                        rows!![i].click = false
                    }
                    adapter!!.updateDta(rows!!)
                }
            } else {
                Toast.makeText(this,"没有数据",Toast.LENGTH_SHORT).show()
            }
            R.id.preserve -> {
                // The button is disabled only while the fields are checked; it is enabled again
                // before the request is sent.
                preserve.isClickable = false
                // Both tests must hold, so this fires only when the field is completely empty; "
                // " trims to "" but its raw text is not "", so it passes.
                if ("" == phone.text.toString().trim { it <= ' '} && "" == phone.text.toString()){
                    Toast.makeText(this,"请输入您的手机号！",Toast.LENGTH_LONG).show()
                    preserve.isClickable = true
                    return
                }

                if ("" == name.text.toString().trim { it <= ' '}){
                    Toast.makeText(this,"请输入授权人姓名！",Toast.LENGTH_LONG).show()
                    preserve.isClickable = true
                    return
                }

                preserve.isClickable = true

                if (ishow){
                    val data = getData()
                    // getData returns exactly "[]" when no row is ticked.
                    if ("[]" == data){
                        Toast.makeText(this,"请选择授权区域",Toast.LENGTH_SHORT).show()
                        return
                    }

                    LogUtil.showProgress(this)
                    httpRequest(data)
                } else {
                    Toast.makeText(this,"没有数据",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Builds JSON array text from the ids of ticked rows, in list order; rows with click false are
     * skipped.
     */
    private fun getData(): String{
        val list = ArrayList<String>()
        try {
            for (i in rows!!.indices){
                val click = rows!![i].click
                if (click!!){
                    list.add(rows!![i].id!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Each id is wrapped in quotes and joined with ", ", e.g. ticked ids 3 and 7 give ["3",
        // "7"].
        val toTypedArray = Array(list.size) { "\"${list[it]}\"" }
        return "[${toTypedArray.joinToString()}]"
    }

    /**
     * Form-posts piid with the token header; the body goes to hqhttp2, and any exception while
     * parsing or building the list goes to p401, which looks for a 401 code in the same body.
     */
    private fun httpRequest2() {
        val token = token
        val stringBuffer = StringBuffer()
        val url_json = stringBuffer
                .append(HttpUrl.Http(context))
                .append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(url_json)

        val pay: MutableList<RequestParameter> = ArrayList()
        pay.add(RequestParameter("piid", piid))


        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(pay)
                .formPost()
                .url(url_json)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        val string = t.toString()
                        LogUtil.e(string)

                        try {
                            // succeed runs only if hqhttp2 finishes; otherwise p401 does the
                            // dismissing.
                            hqhttp2(t)
                            succeed()
                        } catch (e: Exception) {
                            p401(t, e)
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

    private fun hqhttp2(t: String?) {
        val fromJson = Gson().fromJson(t, AreaBean::class.java)
        rows = fromJson.rows!!
        if (rows!!.isNotEmpty()){
            ishow = true

            // Every row starts unticked, so in edit mode regionIds alone decides the pre-ticks.
            for (i in rows!!.indices){
                rows!![i].click = false
            }

            // Matches need no word character or hyphen on either side, e.g. id "3" matches in
            // "12,3" because a comma precedes it.
            if (type != 0){
                for (i in rows!!.indices){
                    // The id must appear in the regionIds string as a whole token, not inside a
                    // longer id, e.g. "1" does not match inside "12".
                    if (Regex("(?<![\\w-])" + Regex.escape(rows!![i].id!!) + "(?![\\w-])").containsMatchIn(regionIds!!)){
                        val name = rows!![i].name
                        LogUtil.e(name!!)
                        rows!![i].click = true
                    }
                }
            }
            manager.isAutoMeasureEnabled = true
            recyclerview8.layoutManager = manager

            // The adapter is given this rows list, and the item listener flips the tapped row's
            // click on the adapter's data before refreshing it.
            adapter = AreaAdapter(rows!!,context)
            recyclerview8.adapter = adapter

            adapter!!.setOnItemClickLitener(object : AreaAdapter.onRecyclerViewItemClick{
                override fun onItemClick(position: Int) {
                    val data = adapter!!.getData()

                    data[position].click = !data[position].click!!

                    adapter!!.updateDta(data)
                }
            })

        } else {
            // With ishow false, select-all and Save both answer "没有数据"; projectType "2" prompts to
            // create regions, "1" shows nothing, and any other value, "" included, shows the
            // no-room toast.
            ishow = false

            if ("2" == projectType) {
                Toast.makeText(this, "没有区域，去创建区域吧！", Toast.LENGTH_SHORT).show()
            } else if ("1" != projectType) {
                Toast.makeText(this, "您没有房间", Toast.LENGTH_SHORT).show()
            }



        }
    }

    /**
     * Sends the trimmed phone and name, userId (null in add mode) as "id", and the JSON id array
     * as "ids".
     */
    private fun httpRequest(data:String) {
        val token = token
        val stringBuffer = StringBuffer()
        val url_json = stringBuffer
                .append(HttpUrl.Http(context))
                .append("user/addAuthorizer").toString()
        LogUtil.e(url_json)

        val pay: MutableList<RequestParameter> = ArrayList()
        pay.add(RequestParameter("piid", piid!!))
        pay.add(RequestParameter("phone", phone.text.toString().trim()))
        pay.add(RequestParameter("name", name.text.toString().trim()))

        pay.add(RequestParameter("id", userId))
        pay.add(RequestParameter("ids", data))

        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(pay)
                .formPost()
                .url(url_json)
                .tag("1")
                .build().enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(t: String) {
                        val string = t.toString()
                        LogUtil.e(string)

                        try {
                            // "msg" is read before the code is checked, so a body without it goes
                            // to p401 even when code is 0.
                            val `object` = JSONObject(t.toString())
                            val code = `object`.getInt("code")
                            val string1 = `object`.getString("msg")
                            LogUtil.e(code.toString())

                            // Code 0 closes the screen; any other code keeps it open and shows the
                            // server's message.
                            if (code == 0){
                                Toast.makeText(context,"保存成功",Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                LogUtil.dismissProgress(context)
                                ToastUtils.show(context, string1, Toast.LENGTH_SHORT)
                            }
                            // Runs after finish too, so the progress dialog is dismissed in both
                            // branches.
                            succeed()
                        } catch (e: Exception) {
                            p401(t, e)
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
     * TOKEN异常,需要重新登录
     */
    private fun p401(t: String, e: Exception) {
        // The code is read as a string and parsed, e.g. {"code":401} yields "401" and leads to
        // login; a non-JSON body or non-numeric code lands in the outer catch and shows the
        // data-error toast.
        try {
            val string = JSONObject(t).getString("code")
            val code = Integer.parseInt(string)
            if (code == 401) {
                goLoginActivity()
            } else {
                LogUtil.dismissProgress(context)
                exception(t)
                e.printStackTrace()
            }
        } catch (e1: Exception) {
            LogUtil.dismissProgress(context)
            exception(t)
            e1.printStackTrace()
        }
    }

    /**
     * 请求后台数据异常
     */
    private fun failure(e: IOException?) {
        // Called when the request never got a response, and ends the progress dialog like every
        // other exit path.
        LogUtil.dismissProgress(context)

        Toast.makeText(context,"链接服务器失败",Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * 请求后台数据失败
     */
    private fun error(code: Int) {
        // The numeric code from the callback is added to the logged message only; the toast stays
        // generic.
        LogUtil.dismissProgress(context)

        Toast.makeText(context,"网络请求失败",Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * 去登录页面
     */
    private fun goLoginActivity() {
        // This screen is finished so Back from the login screen does not return to it.
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    /**
     * 服务器数据异常
     */
    private fun exception(t: Any?) {
        // The passed body is not shown; the user sees only a generic data-error toast.
        LogUtil.dismissProgress(context)

        Toast.makeText(context,"数据异常",Toast.LENGTH_SHORT).show()
        val dataException = resources.getString(R.string.data_exception)
        LogUtil.e(dataException)
    }

    /**
     * 请求成功
     */
    private fun succeed() {
        // On success the only shared step is dismissing the progress dialog; screen updates happen
        // in the callers.
        LogUtil.dismissProgress(context)
    }
}
