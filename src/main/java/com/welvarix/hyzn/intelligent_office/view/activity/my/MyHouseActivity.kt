/*
 * Shows the user's projects in a single-column list and reloads them from the server each time the
 * screen resumes. initView reads the token from the "login_info" preferences and binds
 * MyHouseAdapter to the shared datas list. httpRequest fetches the list, and hqhttp1 fills datas
 * and wires the open, edit and delete callbacks, which act only on rows whose projectRole is 2.
 * Edit and delete open a centered PopupWindow over a dimmed window, then form-post to the save or
 * delete endpoint with the token header. Every request's callbacks send failures through error,
 * failure or p401, and a response code of 401 returns the user to LoginActivity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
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
import com.welvarix.hyzn.intelligent_office.view.activity.NewHouseActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyHouseAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.ProjectInfoBean
import com.welvarix.hyzn.intelligent_office.view.bean.Row
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONObject

/**
 * 我的房屋
 */
class MyHouseActivity : BaseActivity(), View.OnClickListener {
    /**
     * Refers to this activity. Inside the anonymous listeners below, a bare this would be the
     * listener, so they use context for the Context or Activity instead.
     */
    private var context: MyHouseActivity = this
    private var adapter: MyHouseAdapter? = null
    /**
     * Backing rows for the list. Positions from the adapter callbacks index into both this list
     * and adapter.data, and the save and delete requests read the project id from here by
     * position.
     */
    private val datas: MutableList<Row> = ArrayList()
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Set in initView and read by every request as the "token" header, so initView must run before
     * any request is sent.
     */
    private lateinit var token: String
    private lateinit var piid: String

    override fun getContentViewID(): Int {
        return R.layout.activity_my_house
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "房屋管理"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.VISIBLE
        findViewById<Button>(R.id.sorting).visibility = View.GONE

        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // getString gets an empty default here, so a missing key gives an empty token, and that
        // empty value is still sent as the header.
        token = sharedPreferencesLogin.getString("token", "")!!
        piid = sharedPreferencesLogin.getString("piid", "")!!

        // Gives DPIUtil the screen density so that its dip-to-pixel conversions match this device.
        DPIUtil.setDensity(resources.displayMetrics.density)
        DPIUtil.dip2px(100.0f)
        // Passes each touch point on the root layout to the adapter's restoreItemView. The null
        // check covers touches that arrive before the adapter is assigned below.
        if (findViewById<CustomLinearLayout>(R.id.root) is CustomLinearLayout) {
            findViewById<CustomLinearLayout>(R.id.root).setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                override fun doTouch(point: Point?) {
                    if (adapter != null) {
                        adapter!!.restoreItemView(point!!)
                    }
                }
            })
        }
        // A GridLayoutManager with a span count of 1 and vertical orientation lays the rows out as
        // a plain one-column list.
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
        // The adapter is built with the same datas instance that hqhttp1 and hqhttp12 later
        // change.
        adapter = MyHouseAdapter(datas, context as Activity, findViewById(R.id.recyclerView7))
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter
        setViewClickListener()
    }

    /**
     * The list is fetched here rather than in initView, so returning from NewHouseActivity or
     * MyRoomActivity shows the current server data.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
    }

    /**
     * The view is never null when the framework calls this, which is what the !! relies on. Only
     * the back and add icons are registered, in setViewClickListener.
     */
    override fun onClick(p0: View?) {
        when(p0!!.id) {
            R.id.back -> {
                finish()
            }

            R.id.add -> {
                val intent = Intent(context,NewHouseActivity::class.java)
                intent.putExtra("type",2)
                startActivity(intent)
            }

        }
    }


    /**
     * 获取项目列表
     */
    private fun httpRequest() {
        LogUtil.e(token)
        // The path is appended directly to the HttpUrl base, so the base itself has to supply any
        // separating slash.
        val url = StringBuffer()
                .append(HttpUrl.Http(this))
                .append("projectInfo/list")
                .toString()
        LogUtil.e(url)
        // A POST with only the token header and no body parameters. All three requests in this
        // class use the tag "1".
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
                            // hqhttp1 throws on malformed JSON or on a null total or rows. The
                            // catch passes the body to p401, so succeed runs only after a parse
                            // that worked.
                            hqhttp1(t)
                            succeed()
                        } catch (e: Exception) {
                            p401(t,e)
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
     * Parses the project list. When rows is non-empty it replaces datas, then re-binds the three
     * item listeners. When rows is empty it only shows the empty view, and datas keeps whatever it
     * held before. A total of 0 only shows the empty view, and the rows are not processed.
     */
    private fun hqhttp1(t: Any) {
        val bean = Gson().fromJson(t.toString(), ProjectInfoBean::class.java)
        // For a body with no total, such as {"code":401}, the !! throws. p401 then reads code 401
        // and opens the login screen.
        val code = bean.total!!
        if (code == 0) {
            showNoData()
            return
        }
        if (!bean.rows!!.isEmpty()) {
            datas.clear()
            // Every row is added, and click records whether its role is 2. For roles [2, null, 1],
            // click becomes [true, false, false].
            for (i in 0 until bean.rows!!.size) {
                if (bean.rows!![i].projectRole!=null){
                    if (bean.rows!![i].projectRole == 2){
                        bean.rows!![i].click = true
                        datas.add(bean.rows!![i])
                    }else{
                        bean.rows!![i].click=false
                        datas.add(bean.rows!![i])
                    }
                }else{
                    bean.rows!![i].click=false
                    datas.add(bean.rows!![i])
                }

            }
            // Hides the empty view that an earlier empty result or error may have shown.
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
            adapter!!.updateDta(datas)
            // The listeners are set again on every refresh and replace the earlier ones. Each one
            // reads click!! at the tapped position, and that value is always set because the loop
            // above assigns it for every row it adds.
            adapter!!.setOnItemClickLitener(object : MyHouseAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    if (adapter!!.data[position].click!!){
                        val intent = Intent(context, MyRoomActivity::class.java)
                        // The selected project's id goes to MyRoomActivity under the "piid" key.
                        intent.putExtra("piid", adapter!!.data[position].id)
                        startActivity(intent)
                    }else{
                        Toast.makeText(this@MyHouseActivity,"不是管理员是不可以操作的哦！",Toast.LENGTH_SHORT).show()
                    }
                }
            })
            adapter!!.setOnCompileClickLitener(object : MyHouseAdapter.onRecyclerViewCompileClick {
                override fun onCompileClick(position: Int) {
                    if (adapter!!.data[position].click!!){
                        showQuitePopup2(position)
                    }else{
                        Toast.makeText(this@MyHouseActivity,"不是管理员是不可以操作的哦！",Toast.LENGTH_SHORT).show()
                    }
                }
            })
            adapter!!.setOnDeleteClickLitener(object : MyHouseAdapter.onRecyclerViewDeleteClick {
                override fun onDeleteClick(position: Int) {
                    if (adapter!!.data[position].click!!){
                        showQuitePopup(position)
                    }else{
                        Toast.makeText(this@MyHouseActivity,"不是管理员是不可以操作的哦！",Toast.LENGTH_SHORT).show()
                    }
                }
            })

        } else {
            showNoData()
        }
    }

    /**
     * Rename dialog for the row at position. It is prefilled with the current name, and saving
     * sends the trimmed input to httpRequest3. Input made only of spaces is sent as an empty
     * string.
     */
    fun showQuitePopup2(position: Int) {
        val inflate = LayoutInflater.from(context).inflate(R.layout.popupwindow_house_compile, null)
        val quitePopup = PopupWindow(inflate, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val tips = inflate.findViewById<TextView>(R.id.tips)
        val name = inflate.findViewById<EditText>(R.id.input)
        val cancelRb = inflate.findViewById<RadioButton>(R.id.cancel_rb)
        val saveRb = inflate.findViewById<RadioButton>(R.id.save_rb)
        name.text = Editable.Factory.getInstance().newEditable(datas[position].name)
        saveRb.setTextColor(resources.getColor(R.color.red))
        cancelRb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
            }
        })
        saveRb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Dismissing first triggers onDismiss, which restores the window alpha before the
                // progress indicator appears.
                quitePopup.dismiss()
                LogUtil.showProgress(this@MyHouseActivity as AppCompatActivity)
                httpRequest3(position,name.text.toString().trim())
            }

        })
        // The popup must be focusable so that the EditText can take keyboard input. Outside
        // touches dismiss it.
        quitePopup.isFocusable = true // 设置PopupWindow可获得焦点
        quitePopup.isOutsideTouchable = true//设置PopupWindow可触摸补充区域
        quitePopup.update();
        // The transparent background drawable goes with the outside-touch setting, which on some
        // platform versions dismisses only when a background is set.
        val dw = resources.getDrawable(R.color.transparent)
        quitePopup.setBackgroundDrawable(dw);
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // The window is dimmed while the popup is open. onDismiss restores full alpha however the
        // popup closes: cancel, save or an outside tap.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f);
            }
        })
    }

    /**
     * Delete confirmation that reuses a generic two-button layout with its tips text replaced.
     * Confirming shows the progress indicator and calls httpRequest2 for that position.
     */
    fun showQuitePopup(position: Int) {
        val inflate = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(inflate, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val tips = inflate.findViewById<TextView>(R.id.tips)
        val cancelRb = inflate.findViewById<RadioButton>(R.id.cancel_rb)
        val saveRb = inflate.findViewById<RadioButton>(R.id.save_rb)
        tips.text = "确定要删除吗？"
        saveRb.setTextColor(resources.getColor(R.color.red))
        cancelRb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
            }
        })
        saveRb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                LogUtil.showProgress(this@MyHouseActivity as AppCompatActivity)
                httpRequest2(position)
            }

        })
        quitePopup.isFocusable = true // 设置PopupWindow可获得焦点
        quitePopup.isOutsideTouchable = true//设置PopupWindow可触摸补充区域
        quitePopup.update();
        val dw = resources.getDrawable(R.color.transparent)
        quitePopup.setBackgroundDrawable(dw);
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f);
            }
        })
    }


    /**
     * Applies bgAlpha to the whole activity window. FLAG_DIM_BEHIND is added for any value other
     * than exactly 1f and cleared at 1f. The attributes are assigned back at the end so that the
     * change takes effect.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp: WindowManager.LayoutParams = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * Form-posts the project id and the new name. A result code of 0 shows the server message and
     * reloads the whole list through httpRequest. Any other code dismisses the progress indicator
     * and shows the message.
     */
    private fun httpRequest3(position: Int,name:String) {
        LogUtil.e(token)
        val url = StringBuffer()
                .append(HttpUrl.Http(this))
                .append("projectInfo/save")
                .toString()
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", datas[position].id))
        list.add(RequestParameter("projectName", name))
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
                            val jsonObject = JSONObject(t.toString())
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
                            LogUtil.e(code.toString())
                            if (code == 0) {
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                                httpRequest()
                            } else {
                                LogUtil.dismissProgress(context as AppCompatActivity)
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            }
                            // Runs for both result codes. It hides the progress indicator at once,
                            // while the reload started above continues in the background.
                            succeed()
                        } catch (e: Exception) {
                            p401(t,e)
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
     * Form-posts the project id of the row at position to the delete endpoint, and hqhttp12
     * handles the reply.
     */
    private fun httpRequest2(position: Int) {
        LogUtil.e(token)
        val url = StringBuffer()
                .append(HttpUrl.Http(this))
                .append("projectInfo/delete")
                .toString()
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", datas[position].id))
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
                            hqhttp12(t, position)
                            succeed()
                        } catch (e: Exception) {
                            p401(t,e)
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
     * Result code 0 removes the row locally instead of fetching the list again. A missing "code"
     * or "msg" key throws a JSONException, which the caller passes to p401.
     */
    private fun hqhttp12(t: String, position: Int) {
        val jsonObject = JSONObject(t.toString())
        val code = jsonObject.getInt("code")
        val msg = jsonObject.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            datas.removeAt(position)
            // A full notifyDataSetChanged rebinds every row, so positions shift down by one after
            // the removed index.
            adapter!!.notifyDataSetChanged()
        } else {
            LogUtil.dismissProgress(context as AppCompatActivity)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * The null check leaves the call harmless when the current layout has no relativeLayout3.
     */
    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }

    /**
     * Handles any exception thrown while processing a success body. Code 401 goes to login. Other
     * cases go to the Exception member. For {"code":500} it receives the original exception e. For
     * a non-JSON body it receives the parse exception s.
     */
    private fun p401(t:String,e:java.lang.Exception){
        try {
            val jsonObject = JSONObject(t)
            // getString also accepts a numeric JSON value and returns its text, which is why
            // parseInt follows.
            val code = jsonObject.getString("code")
            if (Integer.parseInt(code) == 401) {
                goLoginActivity()
            }else{
                Exception(t,e)
            }
        } catch (s: java.lang.Exception) {
            Exception(t,s)
        }
    }

    /**
     * The calls named Exception in p401 resolve to this member method, not to the Kotlin exception
     * constructor. It hides the progress indicator, shows the empty view, shows the data-error
     * toast and prints the stack trace.
     */
    private fun Exception(t:Any,e:Exception){
        LogUtil.dismissProgress(context as AppCompatActivity)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Runs on a transport-level IOException from the client. It shows the empty view and a
     * connection-failure toast.
     */
    private fun failure(e: IOException?) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Receives the code that BaseCallBack passes to onError, shows the empty view and a
     * request-failed toast, and logs the code.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Finishing this activity keeps back navigation from returning to this list with a rejected
     * token.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Called only after a success body has been handled without an exception, to hide the progress
     * indicator.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }
}
