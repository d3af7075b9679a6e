/*
 * Shows the rooms of one project, identified by the piid extra, in a swipe-to-reveal list and lets
 * the user rename or delete them. initView reads the saved token and builds the adapter over the
 * shared datas list. onResume clears that list and reloads it through httpRequest, whose response
 * hqhttp parses before attaching the sorting, edit and delete handlers. Edit and delete each open
 * a dimmed popup whose save button shows a progress indicator and posts a request. A successful
 * rename reloads the whole list, while a successful delete removes the row locally; replies are
 * routed to succeed, p401, error or failure, and a 401 code leads to the login screen.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.app.Activity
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
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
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
import com.welvarix.hyzn.intelligent_office.view.activity.NewRoomActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyRoomAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil
import java.io.IOException
import kotlinx.android.synthetic.main.activity_my_house.*
import okhttp3.Call
import org.json.JSONObject

/**
 * Gets its layout from getContentViewID and does its setup in initView, both overrides of
 * BaseActivity, and handles the back and add buttons itself through View.OnClickListener.
 */
class MyRoomActivity : BaseActivity(),View.OnClickListener {
    override fun getContentViewID(): Int = R.layout.activity_my_house
    /**
     * Holds the activity itself so the anonymous listeners and callbacks below can use it as a
     * Context and reach its window and finish.
     */
    private var context:MyRoomActivity = this
    /**
     * Shared backing list: the adapter is built over this same instance, so clearing or changing
     * it and then notifying the adapter changes what is shown, and click positions from the
     * adapter index into it.
     */
    private val datas = mutableListOf<AreaBean.Row>()
    /**
     * Read from login_info in initView with an empty-string default, so it is non-null by the time
     * the requests assert it.
     */
    private var token: String? = null
    /**
     * Project id from the launching intent; sent with the list and rename requests and forwarded
     * to the add and sorting screens, and null if the extra is absent.
     */
    private var piid: String? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Stays null until initView creates it, which is why onResume and the touch listener use safe
     * calls.
     */
    private var adapter: MyRoomAdapter?=null

    override fun initView() {
        toolbar_title.text = "房间管理"
        add.visibility= View.VISIBLE
        sorting.visibility= View.GONE
        sharedPreferencesLogin = getSharedPreferences("login_info", Activity.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid=intent.getStringExtra("piid")
        // 设置屏幕密度
        DPIUtil.setDensity(resources.displayMetrics.density)
        DPIUtil.dip2px(100f)
        // 触摸根布局时恢复已滑开的item
        if (  findViewById<CustomLinearLayout>(R.id.root) is  CustomLinearLayout)  findViewById<CustomLinearLayout>(R.id.root).setOnTouchListener(object :
            CustomLinearLayout.OnTouchListener {
            override fun doTouch(point: Point?) {
                // Hands the touched point to the adapter so it can close a row left slid open; the
                // point is asserted non-null.
                adapter?.restoreItemView(point!!)
            }
        })
        // A single-column vertical grid, which lays rows out like a plain list.
        recyclerView7.layoutManager = GridLayoutManager(context, 1,
            GridLayoutManager.VERTICAL, false)
        // Built while datas is still empty; rows arrive only after onResume triggers the first
        // load.
        adapter = MyRoomAdapter(datas, context, recyclerView7)
        recyclerView7.adapter = adapter
       setViewClickListener()
    }

    override fun onResume() {
        super.onResume()
        // Runs after initView on first show and again on return from the add, sorting or other
        // screens. Clearing and notifying first keeps stale rows off screen while the new request
        // is pending.
        datas.clear()
        adapter?.notifyDataSetChanged()
        httpRequest()
    }


    private fun setViewClickListener() {
        back.setOnClickListener(this)
        add.setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // v is asserted non-null; only back and add are registered in setViewClickListener, and
        // other ids do nothing.
        when (v!!.id) {
            R.id.back-> {
               finish()
            }
            R.id.add-> {
                // Opens the add screen with the project id and a type extra of 2; a new room
                // appears when onResume reloads on return.
                startActivity(Intent(context,NewRoomActivity::class.java).apply {
                    putExtra("piid",piid)
                    putExtra("type",2)
                })
            }

        }
    }

    /**
     * 网络请求房间数据
     */
    private fun httpRequest() {
        // The endpoint is appended to the base address that HttpUrl.Http builds for this context.
        val path = HttpUrl!!.Http(context) + "projectRegional/selectProjectRegionalList"
        LogUtil.e(path)
        val pps = mutableListOf<RequestParameter>()
        pps.add(RequestParameter("piid", piid))
        // Form POST carrying the login token as a header and piid as a form field.
        BaseOkHttpClient.newBuilder()
            .addHeader(
                "token",
                token!!
            )
            .addParamList(pps)
            .formPost()
            .url(path)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(s: String) {
                    LogUtil.e(s.toString())
                    try {
                        // Anything that throws while hqhttp parses or updates the UI is handed to
                        // p401, which checks the body for an expired login.
                        hqhttp(s)
                        succeed()
                    }catch (e:Exception){
                        p401(s,e)
                    }
                }
                override fun onError(errorCode: Int) {
                    error(errorCode)
                }
                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            });

    }

    private fun hqhttp( s:String) {
        // A reply without rows fails the non-null assertion below, and the thrown exception
        // reaches p401 through the caller.
        val rooms: AreaBean = Gson().fromJson(s, AreaBean::class.java)
        rooms.rows!!.isEmpty()
        // An empty list only shows the no-data layout. The adapter is not notified here, because
        // onResume already notified it after clearing datas.
        if (rooms.rows?.isNotEmpty()!!) {
            // Clears again because the rename path calls httpRequest without going through
            // onResume; without this, a reload would append duplicate rows.
            datas.clear()
            datas.addAll(rooms.rows!!)
            goneNoData()
            adapter!!.updateDta(datas)
            // The sorting entry becomes visible only once at least one room exists, since initView
            // hides it.
            sorting.visibility= View.VISIBLE
            sorting.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    startActivity(Intent(context,MyEquipmentSortingActivity::class.java).apply {
                        putExtra("piid",piid)
                    })
                }
            })
            // The edit and delete listeners are set again on each successful load; each receives
            // an adapter position that is used directly as an index into datas.
            adapter!!.setOnCompileClickLitener(object :MyRoomAdapter.onRecyclerViewCompileClick{
                override fun onCompileClick(position: Int) {
                    showQuitePopup2(position)
                }
            })
            adapter!!.setOnDeleteClickLitener(object :MyRoomAdapter.onRecyclerViewDeleteClick{
                override fun onDeleteClick(position: Int) {
                    showQuitePopup(position)
                }
            })
        }else{
            showNoData()
        }

    }

    fun showQuitePopup2(position: Int) {
        // Opens a centered editor prefilled with the name of the room at position. Save dismisses
        // it, shows progress and sends the trimmed text to httpRequest3, with no check for an
        // empty name.
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_house_compile, null)
        val quitePopup = PopupWindow(
            view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tips = view.findViewById(R.id.tips) as TextView
        val name = view.findViewById(R.id.input) as EditText
        val cancelButton = view.findViewById(R.id.cancel_rb) as RadioButton
        val saveButton = view.findViewById(R.id.save_rb) as RadioButton
        name.hint="请输入房间名称"
        tips.text = "编辑房间名称"
        name.setText(Editable.Factory.getInstance().newEditable(datas.get(position).name))
        saveButton.setTextColor(resources.getColor(R.color.red));
        cancelButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                quitePopup.dismiss()
            }
        })
        saveButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                LogUtil.showProgress(this@MyRoomActivity)
                httpRequest3(position,name.text.toString().trim())
            }
        })
        // Focusable lets the EditText take keyboard input, and outside touches may also close the
        // popup, which fires the dismiss listener.
        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // Dims the activity to 0.6 while the popup is shown; the dismiss listener restores 1
        // whether it closes by cancel, save or an outside tap.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object :PopupWindow.OnDismissListener{
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }
    fun showQuitePopup(position: Int) {
        // Same popup pattern as the editor but with a confirmation layout; confirming shows
        // progress and posts a delete for the room at position through httpRequest2.
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(
            view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val tips = view.findViewById(R.id.tips) as TextView
        val cancelButton = view.findViewById(R.id.cancel_rb) as RadioButton
        val saveButton = view.findViewById(R.id.save_rb) as RadioButton
        tips.text = "确定要删除吗？"
        saveButton.setTextColor(resources.getColor(R.color.red));
        cancelButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                quitePopup.dismiss()
            }
        })
        saveButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                LogUtil.showProgress(this@MyRoomActivity)
                httpRequest2(position)
            }
        })
        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object :PopupWindow.OnDismissListener{
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }
    fun backgroundAlpha(bgAlpha: Float) {
        // Adds FLAG_DIM_BEHIND for any alpha other than exactly 1 and clears it for 1; the
        // attributes are reassigned to the window at the end so the change takes effect.
        val lp = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }
    /**
     * 修改房间名称
     */
    private fun httpRequest3(position: Int,name:String) {
        // Sends the rename to the add endpoint, passing the room id along with piid, the new name
        // and an empty remarks field. On code 0 it toasts msg and reloads the list through
        // httpRequest; otherwise it dismisses progress and toasts msg.
        val path = HttpUrl!!.Http(this) + "projectRegional/addProjectRegional"
        val pps = mutableListOf<RequestParameter>()
        pps.add(RequestParameter("piid", piid))
        pps.add(RequestParameter("name", name))
        pps.add(RequestParameter("remarks", ""))
        pps.add(RequestParameter("id", datas.get(position).id!!))
        LogUtil.e(path)
        BaseOkHttpClient.newBuilder()
            .addHeader(
                "token",
                token!!
            )
            .addParamList(pps)
            .formPost()
            .url(path)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(s: String) {
                    LogUtil.e(s.toString())
                    try {
                        val json = JSONObject(s.toString())
                        val code=json.getInt("code")
                        val msg=json.getString("msg")
                        LogUtil.e(code.toString())
                        if (code==0){
                            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                            httpRequest()
                        }else{
                            LogUtil.dismissProgress(context)
                            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
                        }
                        // Runs for both codes, so the progress shown by the save button is
                        // dismissed even while the code 0 reload is still in flight.
                        succeed()
                    }catch (e:Exception){
                        p401(s,e)
                    }
                }
                override fun onError(errorCode: Int) {
                    error(errorCode)
                }
                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            });

    }
    /**
     *删除房间
     */
    private fun httpRequest2(position: Int) {
        // Deletes the room at position by sending its id as regionalId; hqhttp12 handles the reply
        // with the same position.
        val path = HttpUrl!!.Http(this) + "projectRegional/deleteRegional"
        val pps = mutableListOf<RequestParameter>()
        pps.add(RequestParameter("regionalId", datas.get(position).id))
        LogUtil.e(path)
        BaseOkHttpClient.newBuilder()
            .addHeader(
                "token",
                token!!
            )
            .addParamList(pps)
            .formPost()
            .url(path)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(s: String) {
                    LogUtil.e(s.toString())
                    try {
                        hqhttp12(s,position)
                        succeed()
                    }catch (e:Exception){
                        p401(s,e)
                    }
                }
                override fun onError(errorCode: Int) {
                    error(errorCode)
                }
                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            });
    }

    private fun hqhttp12(s: String, position: Int) {
        // Missing code or msg keys throw JSONException, which the caller routes to p401.
        val json = JSONObject(s.toString())
        val code=json.getInt("code")
        val msg=json.getString("msg")
        LogUtil.e(code.toString())
        if (code==0){
            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
            // Code 0 removes the row locally and refreshes the whole adapter, without reloading
            // from the server.
            datas.removeAt(position)
            adapter!!.notifyDataSetChanged()
        }else{
            LogUtil.dismissProgress(context)
            ToastUtils.show(context,msg,Toast.LENGTH_SHORT)
        }
    }

    private fun showNoData() {
        // relativeLayout3 acts as the no-data view; the null check makes these helpers do nothing
        // when the layout lacks it.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }

    private fun goneNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }

    private fun p401(s:String,e:Exception){
        // Reached when handling a response threw. If the body is JSON with a code of 401, the user
        // is sent to login; any other code, or a body that is not JSON or has no code, is reported
        // through the local Exception helper.
        try {
            var jsonObject2 = JSONObject(s)
            if (Integer.parseInt(jsonObject2.getString("code")) == 401) {
                goLoginActivity()
            } else {
                Exception(s, e)
            }
        } catch (e1: Exception) {
            Exception(s, e1)
        }
    }
    private fun Exception(t: Any?, e: Exception){
        // A member function named Exception, so the Exception(s, e) calls in p401 resolve to it
        // rather than to the exception class. It shows the no-data view, shows the data-error
        // toast through exception and prints the stack trace.
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    private fun failure(e: IOException?){
        // Transport failure: shows the no-data view, dismisses progress and toasts a connection
        // message, while the IOException is only logged.
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e)
    }
    private fun error(errorCode: Int){
        // Non-success response: same handling as failure, with the error code appended to the
        // logged resource string.
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + errorCode)
    }

    /**
     * 无权限登陆
     */
    private fun goLoginActivity() {
        // Opens login and finishes this screen so that going back does not return to it.
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }
    /**
     * 数据异常
     */
    private fun exception(t: Any?){
        // Dismisses progress and shows a fixed data-error toast, logging the data_exception
        // resource string.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * 成功
     */
    private fun succeed(){
        // Only dismisses the progress indicator and touches no other state.
        LogUtil.dismissProgress(context)
    }


}
