/*
 * Shows the signed-in user's appointment list and lets the user open, add, or switch appointments
 * on and off. initView reads the token and piid from the login_info preferences and wires the
 * RecyclerView to an adapter that shares the datas list. Each resume then posts a list request,
 * and hqhttp turns the returned rows into weekday flags and a repeat label before refilling that
 * list. Toggling a row goes through httpRequest2, which flips the row's status and posts it. Every
 * response path ends in succeed, p401, error or failure, which between them hide the progress
 * dialog, show the empty-state view and, on code 401, send the user to login.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Parcelable
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseFragment
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.StatusBarUtil
import com.welvarix.hyzn.intelligent_office.view.activity.AddAppointmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.AppointmentAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AppointmentBean

import okhttp3.Call

import org.json.JSONObject

import java.io.IOException

/**
 * Keeps the host activity, passed in or set on attach, and uses it for views, preferences and
 * logout, rather than requireActivity().
 */
class AppointmentFragment() : BaseFragment(),View.OnClickListener {
    /**
     * Lets a caller supply the host activity before attach; onAttach sets it again in any case.
     */
    constructor(context: MainActivity) : this() {
        this.context = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the host is MainActivity, since every later
        // use of context expects that type.
        this.context = context as MainActivity
    }
    private lateinit var adapter: AppointmentAdapter
    /**
     * Handed to the adapter once in initView; hqhttp clears and refills this same instance rather
     * than replacing it.
     */
    private var datas: MutableList<AppointmentBean.Row> = ArrayList()
    private lateinit var context:MainActivity
    /**
     * Stays false until the first onResume, so lazyLoad sends no request before then.
     */
    private var ishand=false
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    override fun initView() {
        StatusBarUtil.StatusBarLightMode(context)
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // initView must run before either request method, because token and piid stay null until
        // these reads and both methods dereference them with !!. A missing key yields an empty
        // string, which is still sent.
        token=sharedPreferencesLogin.getString("token","")
        piid=sharedPreferencesLogin.getString("piid","")
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text="预约"
        requireView().findViewById<AppCompatImageView>(R.id.back).visibility= View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.add).visibility= View.VISIBLE
        // A GridLayoutManager with a span count of 1 lays rows out as a plain vertical list.
        requireView().findViewById<RecyclerView>(R.id.recyclerView7).layoutManager = GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL,false)
        adapter= AppointmentAdapter(datas,context,requireView().findViewById<RecyclerView>(R.id.recyclerView7))
        requireView().findViewById<RecyclerView>(R.id.recyclerView7).adapter=adapter
        setViewClickListener()
    }

    override fun onResume() {
        super.onResume()
        // Set before the request so later lazyLoad calls may refresh too; the list is fetched
        // again on every resume.
        ishand=true
        httpRequest()
    }

    /**
     * 设置viewclick事件
     */
    private fun setViewClickListener() {
        requireView().findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        // Only the add button is handled; the back icon, hidden in initView, falls through with no
        // action.
        when(v!!.id){
            R.id.add->{
                val intent = Intent(context, AddAppointmentActivity::class.java)
                // Type 0 is sent with no row, while item clicks in hqhttp send type 1 together
                // with the clicked row.
                intent.putExtra("type",0)
                startActivity(intent)
            }
        }
    }

    private var token: String? = null
    private var piid: String? = null
    override fun getContentViewID(): Int {
        return R.layout.fragment_appointment
    }
    override fun lazyLoad() {
       if (ishand){
           httpRequest()
       }
    }

    /**
     * 请求网络
     */
    private fun httpRequest() {
        // Builds the endpoint by appending the path to the base address returned by HttpUrl.Http.
        val s = StringBuffer().append(HttpUrl.Http(context)).append("appoint/selectTimeTaskList").toString()
        LogUtil.e(s)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("piid", piid!!))
        params.add(RequestParameter("type", "1"))
        // The request is a form POST carrying piid and a fixed type of 1, with the token as a
        // header.
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(params).formPost().url(s).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try{
                        val jsonObject = JSONObject(t)
                        // A total of 0 shows the empty view. A missing or non-numeric total
                        // throws, skips succeed and routes the raw body to p401.
                        if(jsonObject.getInt("total")==0){
                            showNoData()
                        }else{
                            showData()
                            //处理网络请求的数据
                            hqhttp(t)
                        }
                        // Runs after either branch and dismisses the progress dialog.
                        succeed()
                    }catch (e:Exception){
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
     * 处理网络请求到的数据
     */
    private fun hqhttp(t: String) {
        val bean: AppointmentBean = Gson().fromJson(t.toString(), AppointmentBean::class.java)
        // An absent rows field makes !! throw inside onSuccess, which sends the body to p401.
        val newdata: MutableList<AppointmentBean.Row> = bean.rows!!
        if (newdata.isNotEmpty()){
            datas.clear()
            val size=newdata.size
            // All seven day flags are cleared first, so only the days initRepeatNumber finds end
            // up true.
            for (i in 0 until size){
                newdata[i].monday=false
                newdata[i].friday=false
                newdata[i].saturday=false
                newdata[i].thursday=false
                newdata[i].tuesday=false
                newdata[i].wednesday=false
                newdata[i].weekday=false
            }
            initRepeatNumber(newdata)
            // The adapter receives the same list instance it was built with.
            datas.addAll(newdata)
            adapter.updateDta(datas)
            showData()
            // Listeners are set again on every non-empty load. Each one reads rows from the
            // adapter at click time rather than from a captured list.
            adapter.setOnItemClickLitener(object : AppointmentAdapter.onRecyclerViewItemClick {
                override fun onItemClick(position: Int) {
                    val datas = adapter.getData()
                    val row = datas[position]
                    val intent = Intent(context, AddAppointmentActivity::class.java)
                    intent.putExtra("type",1)
                    // The cast throws unless Row implements Parcelable.
                    intent.putExtra("bean",row as Parcelable)
                    startActivity(intent)
                }
            })
            adapter.setOnImgClickLitener(object : AppointmentAdapter.onRecyclerViewImgClick {
                override fun onImgClick(position: Int) {
                    val data = adapter.getData()
                    // Shows the progress dialog that the toggle request's callbacks later dismiss.
                    LogUtil.showProgress(context)
                    httpRequest2(data,position)
                }
            })
            adapter.setOnItemLongClickLitener(object : AppointmentAdapter.onRecyclerViewItemLongClick {
                override fun onItemLongClick(position: Int) {
                }
            })
        }else{
            // A non-zero total with an empty rows list still ends in the empty view.
            showNoData()
        }
    }


    /**
     * 开关预约状态
     */
    private fun httpRequest2(   Datas:MutableList<AppointmentBean.Row>,position:Int) {
        val s = StringBuffer().append(HttpUrl.Http(context)).append("appoint/changeStatus").toString()
        LogUtil.e(s)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("id", Datas[position].id))
        // The row's status is flipped in place before sending: 0 becomes 1 and any other value
        // becomes 0, and the new value is what the server receives.
        if (Datas[position].status==0){
            Datas[position].status=1
            params.add(RequestParameter("status", "1"))
        }else{
            Datas[position].status=0
            params.add(RequestParameter("status", "0"))
        }
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(params).formPost().url(s).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try{
                        val jsonObject = JSONObject(t)
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        if(code==0){
                            // Only code 0 pushes the changed list to the adapter; the server's msg
                            // is toasted whatever the code.
                            adapter.updateDta(Datas)
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        succeed()
                    }catch (e:Exception){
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
     * 设置重复循环字段
     */
    private fun initRepeatNumber(bean:MutableList<AppointmentBean.Row>) {
        // Checks look for single characters anywhere in repeatNumber, in this priority: a 0 wins,
        // then an 8; otherwise each digit from 1 to 7 appends its day name and sets its flag, with
        // 7 setting weekday. For "1,3" the label becomes 周一,周三 and monday and wednesday become
        // true.
        val size=bean.size
        for (index in 0 until size){
            // A null repeatNumber throws here.
            val repeatNumber=bean[index].repeatNumber!!
            if (repeatNumber.contains("0")){
                bean[index].name1="不重复"
            }else{
                if (repeatNumber.contains("8")){
                    bean[index].name1="法定工作日（智能跳过节假日）"
                }else{
                    val strbf= StringBuffer()
                    if (repeatNumber.contains("1")){
                        strbf.append("周一")
                        bean[index].monday=true
                        strbf.append(",")
                    }
                    if (repeatNumber.contains("2")){
                        strbf.append("周二")
                        bean[index].tuesday=true
                        strbf.append(",")
                    }
                    if (repeatNumber.contains("3")){
                        strbf.append("周三")
                        bean[index].wednesday=true
                        strbf.append(",")
                    }
                    if (repeatNumber.contains("4")){
                        strbf.append("周四")
                        bean[index].thursday=true
                        strbf.append(",")
                    }
                    if (repeatNumber.contains("5")){
                        strbf.append("周五")
                        bean[index].friday=true
                        strbf.append(",")
                    }
                    if (repeatNumber.contains("6")){
                        strbf.append("周六")
                        bean[index].saturday=true
                        strbf.append(",")
                    }
                    if (repeatNumber.contains("7")){
                        strbf.append("周日")
                        bean[index].weekday=true
                        strbf.append(",")
                    }
                    // Drops the comma appended after the last day name.
                    strbf.deleteCharAt(strbf.length - 1)
                    bean[index].name1=strbf.toString()
                    // An exact match on these two strings replaces the joined list with a shorter
                    // label while keeping the day flags set above. The order must match, so
                    // "5,4,3,2,1" keeps the long form.
                    if (repeatNumber=="1,2,3,4,5"){
                        bean[index].name1="周一至周五"
                    }
                    if (repeatNumber=="1,2,3,4,5,6,7"){
                        bean[index].name1="每天"
                    }
                }
            }
        }
    }
    // 显示没有数据
    private fun showNoData() {
        // Nothing is shown when the view is gone or the layout lacks this view.
        view?.findViewById<RelativeLayout>(R.id.relativeLayout3)?.visibility=View.VISIBLE
    }
    // 显示有数据
    private fun showData() {
        view?.findViewById<RelativeLayout>(R.id.relativeLayout3)?.visibility=View.GONE
    }
    /**
     * 数据更新完成
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity)
    }

    /**
     * 处理401异常
     * @param t
     * @param e
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            // Code is read as a string and converted, so a missing or non-numeric code lands in
            // the catch and is handled like any other non-401 result.
            val code = jsonObject.getString("code")
            if(code.toInt()==401){
                // This path does not dismiss the progress dialog; goLoginActivity finishes the
                // host activity instead.
                goLoginActivity()
            }else{
                Exception(t, e)
            }
        } catch (ex: Exception) {
            Exception(t, ex)
        }
    }

    /**
     * 数据异常
     */
    private fun Exception(t: Any, e: Exception) {
        // Dismisses the dialog and shows the empty view; exception then toasts and logs,
        // dismissing the dialog a second time on this path.
        LogUtil.dismissProgress(context as AppCompatActivity)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * 链接服务器失败
     */
    private fun failure(e: IOException) {
        // Shows the empty view even when rows from an earlier load are still held in datas.
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }
    /**
     * 处理网络错误
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        // Logs the resource text followed by the numeric code.
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }
    /**
     * 前往登录界面
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
       // Finishing the host activity closes it, so going back from the login screen does not
       // return here.
       context.finish()
    }

    /**
     * 数据异常
     */
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

}
