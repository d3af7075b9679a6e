/*
 * Fetches the project's office appointment list and shows it, using the token and project id that
 * initView reads from the login preferences. The request runs on every resume. A good reply is
 * parsed with Gson into datas, which the private adapter reads directly, and the empty-data panel
 * is shown or hidden to match. Parse failures and non-zero codes go to p401: a 401 reply opens the
 * login screen, and anything else is handled as a data error. HTTP errors and connection failures
 * show the empty panel and a toast. Every outcome except the 401 path dismisses the progress
 * dialog.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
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
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.bean.AppointmentBean2
import java.io.IOException
import okhttp3.Call
import org.json.JSONObject

/**
 * 办公预约：项目里的办公预约记录（日期、时间、模式、预约人）
 */
class WorkAppointmentFragment() : BaseFragment() {
    constructor(context: MainActivity) : this() {
        this.context = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        this.context = context as MainActivity
    }
    private lateinit var adapter: WorkAppointmentAdapter
    /**
     * Created once and handed to the adapter, which keeps this same list, so hqhttp refills it in
     * place instead of replacing it.
     */
    private var datas: MutableList<AppointmentBean2.Row> = ArrayList()
    private lateinit var context: MainActivity
    /**
     * Set once onResume has run; lazyLoad fetches only after that, so a lazyLoad before the first
     * resume does nothing.
     */
    private var ishand = false
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private var token: String? = null
    private var piid: String? = null

    override fun getContentViewID(): Int {
        return R.layout.fragment_work_appointment
    }

    override fun initView() {
        // Read once here, so changed login values take effect only when initView runs again.
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "办公预约"
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = WorkAppointmentAdapter(datas)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        ishand = true
        httpRequest()
    }

    override fun lazyLoad() {
        if (ishand) {
            httpRequest()
        }
    }

    /**
     * 请求办公预约列表
     */
    private fun httpRequest() {
        val s = StringBuffer().append(HttpUrl.Http(context)).append("appoint/selectWorkTaskList").toString()
        LogUtil.e(s)
        val params: MutableList<RequestParameter> = ArrayList()
        params.add(RequestParameter("piid", piid!!))
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(params).formPost().url(s).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t)
                    // Any exception from parsing or from a non-zero code skips succeed, and the
                    // raw reply is handed to p401.
                    try {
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

    /**
     * 处理网络请求到的数据
     */
    private fun hqhttp(t: String) {
        val bean: AppointmentBean2 = Gson().fromJson(t, AppointmentBean2::class.java)
        // Throwing sends a non-zero code down the same path as unparseable JSON, where p401 checks
        // for 401.
        if (bean.code != 0) {
            throw IllegalStateException("code " + bean.code)
        }
        datas.clear()
        // A missing rows field counts as empty: the list is cleared and the no-data panel is
        // shown.
        datas.addAll(bean.rows ?: emptyList())
        adapter.notifyDataSetChanged()
        if (datas.isEmpty()) {
            showNoData()
        } else {
            showData()
        }
    }

    // 显示没有数据
    private fun showNoData() {
        view?.findViewById<RelativeLayout>(R.id.relativeLayout3)?.visibility = View.VISIBLE
    }

    // 显示有数据
    private fun showData() {
        view?.findViewById<RelativeLayout>(R.id.relativeLayout3)?.visibility = View.GONE
    }

    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    /**
     * 处理401异常
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val code = jsonObject.getString("code")
            // A reply whose code is 401, as a number or a string, goes to login. Code 500 goes to
            // the data-error handler. A reply that is not JSON, or has no numeric code, lands in
            // the catch and goes there too.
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
     * 数据异常
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
        e.printStackTrace()
    }

    /**
     * 链接服务器失败
     */
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * 处理网络错误
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * 前往登录界面
     */
    private fun goLoginActivity() {
        // Finishing the host activity means back from the login screen does not return to this
        // list.
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * 办公预约列表适配器
     */
    private class WorkAppointmentAdapter(private val rows: List<AppointmentBean2.Row>) :
        RecyclerView.Adapter<WorkAppointmentAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.name)
            val own: TextView = itemView.findViewById(R.id.own)
            val time: TextView = itemView.findViewById(R.id.time)
            val mode: TextView = itemView.findViewById(R.id.mode)
            val user: TextView = itemView.findViewById(R.id.user)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_work_appointment, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            holder.name.text = row.name ?: ""
            // Any isOwn other than 1, null included, leaves the label empty.
            holder.own.text = if (row.isOwn == 1) "我的预约" else ""
            // Missing parts become empty strings: officeDate null with officeTime "09:00" gives "
            // 09:00" with a leading space.
            holder.time.text = (row.officeDate ?: "") + " " + (row.officeTime ?: "")
            holder.mode.text = "模式：" + (row.sceneModeName ?: "")
            holder.user.text = "预约人：" + (row.userName ?: "")
        }

        override fun getItemCount(): Int {
            return rows.size
        }
    }
}
