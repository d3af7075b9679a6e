/*
 * Shows the current project's authorized persons, reloaded from the server each time the screen
 * resumes, and lets the user open, rename or delete one. initView reads the token and piid from
 * the "login_info" preferences and binds a RecyclerView to a PermissionAdapter built on the shared
 * datas list. httpRequest fills datas, and hqhttp then attaches the item, edit and delete
 * listeners. The edit and delete listeners open confirmation popups, which post a rename
 * (httpRequest3) or a delete (httpRequest2) for the row at that position in datas. The private
 * helpers at the end hide the progress indicator after each result, and they send a body whose
 * code is 401 to the login screen.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.OrientationHelper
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
import com.welvarix.hyzn.intelligent_office.view.adapter.PermissionAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.PermissionBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

/**
 * 权限管理
 */
class MyPermissionActivity : BaseActivity(), View.OnClickListener{
    /**
     * Created in initView and null until then, so the touch hook checks it; later callbacks assume
     * it exists.
     */
    private var adapter: PermissionAdapter? = null
    /**
     * Serves as both the Context for requests and popups and the Activity whose window
     * backgroundAlpha dims.
     */
    private var context = this@MyPermissionActivity
    /**
     * Read once in initView, with an empty-string default when the key is absent, and sent as the
     * "token" header on every request.
     */
    private lateinit var token: String
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Project id sent with the list and rename requests.
     */
    private lateinit var piid: String

    /**
     * The same list instance is handed to the adapter, and rename and delete index into it by
     * adapter position, so it must stay in step with what the adapter shows.
     */
    private val datas: MutableList<PermissionBean.Row> = ArrayList()

    override fun getContentViewID(): Int = R.layout.activity_my_permission

    override fun initView() {
        val toolbar_title = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbar_title!!.text = "权限管理"
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")!!
        piid = sharedPreferencesLogin.getString("piid", "")!!
        DPIUtil.setDensity(resources.displayMetrics.density)
        DPIUtil.dip2px(100f)
        // The touch hook is installed only when the root view is a CustomLinearLayout; any other
        // root type skips it.
        if (findViewById<View>(R.id.root) is CustomLinearLayout) {
            findViewById<CustomLinearLayout>(R.id.root).setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                override fun doTouch(point: Point?) {
                    if (adapter != null) {
                        // Passes each touch point to the adapter's restoreItemView.
                        adapter!!.restoreItemView(point!!)
                    }
                }
            })
        }
        //获取控件id，赋值
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager = GridLayoutManager(context, 1, OrientationHelper.VERTICAL, false)
        adapter = PermissionAdapter(datas, context, findViewById(R.id.recyclerView7))
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter
        setViewClickListener()
    }

    /**
     * Reloading here means the list reflects the server after returning from
     * MyPermissionAdd2Activity.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linearLayout3).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back ->//返回
                finish()
            R.id.linearLayout3 ->//添加授权人
            {
                val intent8 = Intent(context, MyPermissionAdd2Activity::class.java)
                // Type 0 is sent with no row extras, unlike the item click in hqhttp, which sends
                // type 1 plus the row's fields.
                intent8.putExtra("type", 0)
                startActivity(intent8)
            }
        }
    }

    //连接服务器获取所有授权人
    private fun httpRequest() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("user/selectAuthorizerLogList").toString()
        LogUtil.e(url)
        val list = ArrayList<RequestParameter>()
        // Only rows for this project with status "1" are requested.
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("status", "1"))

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
                        // Any exception in parsing, including an error body that has no rows, is
                        // passed to p401, which checks for a 401 code.
                        try {
                            hqhttp(t)
                            // Called only after hqhttp returns, so the progress indicator stays up
                            // until the rows are applied.
                            succeed()
                        } catch (e: Exception) {
                            p401(t,e)
                        }
                    }

                    override fun onError(code: Int) {
                        error(code)
                    }

                    override fun onFailure(call: Call?, ex: IOException?) {
                        failure(ex)
                    }
                })
    }

    /**
     * Parses the body with Gson and copies rows into datas. A missing rows field throws here and
     * reaches p401. An empty rows list leaves datas, the adapter and its listeners unchanged.
     */
    private fun hqhttp(t: String) {
        val mbean = Gson().fromJson(t, PermissionBean::class.java)
        val list = mbean.rows!!
        if (list.isNotEmpty()) {
            datas.clear()
            datas.addAll(list)
            adapter!!.updateDta(datas)
            // The listeners are set only here, so they are absent until the first non-empty load.
            adapter!!.setOnItemClickLitener(object : PermissionAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View?, pos: Int) {
                    // Reads the row from the adapter's own data and not from datas.
                    val userdata = adapter!!.data[pos] as PermissionBean.Row
                    val intent13 = Intent(context, MyPermissionAdd2Activity::class.java)
                    intent13.putExtra("type", 1)
                    LogUtil.e(userdata.authName!!)
                    intent13.putExtra("name", userdata.authName)
                    intent13.putExtra("regionIds", userdata.regionIds)
                    intent13.putExtra("userId", userdata.id)
                    intent13.putExtra("phonenumber", userdata.phonenumber)
                    startActivity(intent13)
                }
            })
            adapter!!.setOnCompileClickLitener(object : PermissionAdapter.onRecyclerViewCompileClick {
                override fun onCompileClick(pos: Int) {
                    showQuitePopup2(pos)
                }
            })
            adapter!!.setOnDeleteClickLitener(object : PermissionAdapter.onRecyclerViewDeleteClick {
                override fun onDeleteClick(pos: Int) {
                    showQuitePopup(pos)
                }
            })
        }
    }

    /**
     * Rename popup, prefilled with the row's current name. Save trims the text and sends it with
     * the same pos, so datas must not change between opening and saving.
     */
    fun showQuitePopup2(pos: Int) {
        val contentView2 = LayoutInflater.from(context).inflate(R.layout.popupwindow_permission_compile, null)
        val popupWindow2 = PopupWindow(contentView2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips2 = contentView2.findViewById<TextView>(R.id.tips)
        val msg = contentView2.findViewById<EditText>(R.id.msg)
        val cancel_rb = contentView2.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView2.findViewById<RadioButton>(R.id.save_rb)
        // EditText.text takes an Editable, so the plain name is wrapped first.
        msg.text = Editable.Factory.getInstance().newEditable(datas[pos].name)
        save_rb.setTextColor(resources.getColor(R.color.red))
        cancel_rb.setOnClickListener {
            popupWindow2.dismiss()
        }
        save_rb.setOnClickListener {
            popupWindow2.dismiss()
            LogUtil.showProgress(context)
            httpRequest3(pos,msg.text.toString().trim())
        }
        // Focusable lets the EditText accept input and lets a touch outside dismiss the popup.
        popupWindow2.isFocusable = true //点击外部时隐藏
        popupWindow2.isOutsideTouchable = true //点击外部时隐藏
        popupWindow2.update() //刷新pupupWindow界面
        popupWindow2.setBackgroundDrawable(resources.getDrawable(R.color.transparent)) //设置背景
        popupWindow2.animationStyle = R.style.camera //动画
        popupWindow2.showAtLocation(tips2, Gravity.CENTER, 0, 0) //显示pupupWindow界面
        // Dims the window while the popup is open. The dismiss listener restores full opacity
        // however the popup closes: cancel, save or an outside touch.
        backgroundAlpha(0.6f)
        popupWindow2.setOnDismissListener({
            backgroundAlpha(1f)
        })
    }

    /**
     * Delete confirmation. Only the save button starts httpRequest2.
     */
    fun showQuitePopup(pos: Int) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips = contentView.findViewById<TextView>(R.id.tips)
        val cancel_rb = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView.findViewById<RadioButton>(R.id.save_rb)
        tips.text = "确定要删除吗？"
        save_rb.setTextColor(resources.getColor(R.color.red))
        cancel_rb.setOnClickListener {
            popupWindow.dismiss()
        }
        save_rb.setOnClickListener {
            popupWindow.dismiss()
            // Shows progress until one of the result handlers dismisses it.
            LogUtil.showProgress(context)
            httpRequest2(pos)
        }
        popupWindow.isFocusable = true //点击外部时隐藏
        popupWindow.isOutsideTouchable = true //点击外部时隐藏
        popupWindow.update() //刷新pupupWindow界面
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent)) //设置背景
        popupWindow.animationStyle = R.style.camera //动画
        popupWindow.showAtLocation(tips, Gravity.CENTER, 0, 0) //显示pupupWindow界面
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener({
            backgroundAlpha(1f)
        })
    }

    /**
     * Exactly 1f clears FLAG_DIM_BEHIND and any other value sets it. For example, 0.6f adds the
     * flag with alpha 0.6. The attributes are reassigned at the end because changes to lp take
     * effect only when set back on the window.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = context.window.attributes
        lp.alpha = bgAlpha //0.0f~1.0f
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    //修改名称
    private fun httpRequest3(pos: Int, s: String) {
        val url = StringBuffer().append(HttpUrl.Http(this)).append("projectInfo/save").toString()
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("id", datas[pos].id))
        list.add(RequestParameter("name", s))
        list.add(RequestParameter("phone", datas[pos].phonenumber))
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
                        LogUtil.e(t.toString())
                        try {
                            val resultAddProjectInfo = JSONObject(t)
                            val code = resultAddProjectInfo.getInt("code")
                            val msg = resultAddProjectInfo.getString("msg")
                            LogUtil.e(code.toString())
                            // Code 0 shows the server message and reloads the whole list; any
                            // other code shows the message only. In both cases succeed then hides
                            // the progress indicator.
                            if (code == 0){
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                                httpRequest()
                            }else{
                                LogUtil.dismissProgress(context)
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            }
                            succeed()
                        } catch (e: Exception) {
                            p401(t,e)
                        }
                    }

                    override fun onError(code: Int) {
                        error(code)
                    }

                    override fun onFailure(call: Call?, ex: IOException?) {
                        failure(ex)
                    }
                })
    }

    //删除授权人
    private fun httpRequest2(pos: Int) {
        // Deletion sends only the row id, without piid.
        var url = StringBuffer().append(HttpUrl.Http(this)).append("user/deleteAuthorizer").toString()
        var list = ArrayList<RequestParameter>()
        list.add(RequestParameter("id", datas[pos].id)) //授权人id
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
                        LogUtil.e(t.toString())
                        try {
                            hqhttp12(t,pos)
                            succeed()
                        } catch (e: Exception) {
                            p401(t,e)
                        }
                    }

                    override fun onError(code: Int) {
                        error(code)
                    }

                    override fun onFailure(call: Call?, ex: IOException?) {
                        failure(ex)
                    }
                })
    }

    @Throws(JSONException::class)
    private fun hqhttp12(t: String, pos: Int) {
        val resultdeleteAuthorizer = JSONObject(t.toString())
        val code = resultdeleteAuthorizer.getInt("code")
        val msg = resultdeleteAuthorizer.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0){
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            datas.removeAt(pos)
            adapter!!.notifyDataSetChanged()
        }else{
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Reads "code" as a string and converts it to a number. For {"code":401}, org.json yields
     * "401", which leads to goLoginActivity. Any other number, or a missing or non-numeric code,
     * falls to exception, which shows the data-error toast.
     */
    private fun p401(t: String,e :Exception) {
        try {
            val code = JSONObject(t).getString("code")
            val rs = code
            if (rs.toInt() == 401) {
                //需要重新登录
                goLoginActivity()
            }else{
                exception(t, e)
            }
        } catch (e: Exception) {
            exception(t, e)
        }
    }

    /**
     * Hides progress, shows the data-error toast through the one-argument overload, and prints the
     * original exception.
     */
    private fun exception(t: Any, e : Exception){
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called when the request could not complete at the I/O level.
     */
    private fun failure(ex: IOException?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$ex")
    }

    /**
     * Called with the error code the callback reports, which is appended to the logged message.
     */
    private fun error(code: Int){
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Finishes this screen so that Back does not return to it with the rejected token.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Shared by every success path. It only hides the progress indicator.
     */
    private fun succeed(){
        LogUtil.dismissProgress(context)
    }
}
