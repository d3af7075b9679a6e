/*
 * Shows the stored project's list of regions, fetched from the server, in a one-column list, and
 * lets the user open, rename or delete a row. Each time the screen resumes, httpRequest reloads
 * the list. hqhttp then rebuilds the shared datas list with a local "全局" row at index 0, ahead of
 * the server rows, and binds the row callbacks. The rename and delete popups pass a row position
 * into datas, and that position picks the id sent to the server. Failed requests and failed
 * parsing go through p401, which sends the user to LoginActivity on code 401 and otherwise shows
 * the error and no-data state.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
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
import com.welvarix.hyzn.intelligent_office.view.activity.NewRoomActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MySceneManagementAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import java.io.IOException

import okhttp3.Call

import org.json.JSONObject

/**
 * Extends BaseActivity, which supplies the layout through getContentViewID and the view setup
 * through initView; this activity also acts as the click listener for the toolbar's back and add
 * buttons.
 */
class MySceneActivity : BaseActivity(), View.OnClickListener {
    /** 本地参数 */
    private var context = this
    /** 服务 */
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * Read once in initView from the "login_info" preferences, defaulting to an empty string;
     * every request adds it as the "token" header with !!, so initView must run before any
     * request.
     */
    private var token: String? = null
    /**
     * Project id from the same preferences; it is sent with the list request and the rename
     * request, and passed to NewRoomActivity.
     */
    private var piid: String? = null

    /** 适配器数据 */
    private val datas: MutableList<AreaBean.Row> = arrayListOf()
    private var adapter: MySceneManagementAdapter? = null

    /**
     * Loads the saved login values before building the list, so the request started from onResume
     * already has token and piid.
     */
    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "模式管理"
        val add = findViewById<AppCompatImageView>(R.id.add)
        add.visibility = View.VISIBLE //显示添加按钮

        /** 服务 */
        sharedPreferencesLogin = getSharedPreferences("login_info", AppCompatActivity.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")

        /** 下拉 */
        findViewById<AppCompatTextView>(R.id.upgrade).visibility = View.GONE //隐藏下拉

        DPIUtil.setDensity(
            resources.displayMetrics.density
        )
        DPIUtil.dip2px(100f)
        // Only when the root layout is a CustomLinearLayout does every touch point it reports go
        // to the adapter's restoreItemView.
        if (findViewById<View>(R.id.root) is CustomLinearLayout) {
            (findViewById<View>(R.id.root) as CustomLinearLayout).setOnTouchListener(object :
                CustomLinearLayout.OnTouchListener {
                override fun doTouch(point: Point?) {
                    if (adapter != null) {
                        // Throws if the layout ever reports a null point.
                        adapter!!.restoreItemView(point!!)
                    }
                }
            })
        }

        val recyclerView =
            findViewById<RecyclerView>(R.id.recyclerView7) as RecyclerView
        // A grid with a span count of 1 lays rows out as a plain vertical list.
        val gridLayoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        adapter = MySceneManagementAdapter(datas, context, recyclerView)
        recyclerView.adapter = adapter

        /** 点击监听 */
        setViewClickListener()
    }

    override fun getContentViewID(): Int = R.layout.activity_my_scene

    /**
     * Reloading here, not in initView, also refreshes the list after returning from
     * NewRoomActivity or MyModelActivity.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
    }

    /** 点击监听 */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this) //返回
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this) //添加
    }

    override fun onClick(v: View?) {
        // Only the back and add views register this listener, so no other ids reach this branch.
        when (v!!.id) {
            R.id.back -> {
                finish()
            }
            R.id.add->{ //添加
                val intent = Intent(context,NewRoomActivity::class.java)
                intent.putExtra("piid",piid)
                // Passes the piid and type 2 to NewRoomActivity.
                intent.putExtra("type",2)
                startActivity(intent)
            }
        }
    }

    /** 获取模式列表数据 */
    private fun httpRequest() {
        /** 封装请求网络参数 */
        val requestUrl = StringBuffer().append(HttpUrl.Http(context))
            .append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(requestUrl)
        val paramList = ArrayList<RequestParameter>()
        // Throws if piid is null, but initView sets it to a stored value or an empty string.
        paramList.add(RequestParameter("piid", piid!!))
        /** 正式执行请求 */
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList)
            .formPost().url(requestUrl).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }

                override fun onError(code: Int) {
                    error(code)
                }

                // If hqhttp throws, succeed is skipped, and p401 decides between the login screen
                // and the error path; p401 also closes the progress dialog.
                override fun onSuccess(info: String) {
                    LogUtil.e(info.toString())
                    try {
                        hqhttp(info)
                        succeed()
                    } catch (e: Exception) {
                        p401(info, e)
                    }
                }
            })
    }

    /** 获取模式列表数据 */
    private fun hqhttp(info: String?) {
        val gson = Gson()
        // A body that is not valid JSON for AreaBean throws here and ends in p401.
        val areaBean = gson.fromJson(info, AreaBean::class.java)
        // A missing rows field throws here, so an empty array and a missing field lead to
        // different outcomes.
        val rows = areaBean.rows!!
        // Clears the list before the local row is added, so a reload never adds a second copy of
        // it.
        datas.clear()
        // Adds the local row with id "-1" and name "全局". With 3 server rows the list has 4
        // entries, and server row i sits at position i + 1.
        datas.add(
            0,
            AreaBean.Row(
                "-1",
                "",
                "",
                true,
                "全局",
                ""
            )
        )
        // With an empty server list no click listeners are set; the adapter is refreshed and the
        // no-data view is shown.
        if (areaBean.rows!!.isNotEmpty()) {
            datas.addAll(rows)
            adapter!!.updateDta(datas)
            /** 适配器数据数据加载完成 */
            showData()

            /** 适配器 item 点击事件 */
            adapter!!.setOnItemClickLitener(object :
                MySceneManagementAdapter.onRecyclerViewItemClick {
                override fun onItemClick(view: View?, position: Int) {
                    // The position counts the local row, so tapping the first entry opens
                    // MyModelActivity with regionalId "-1".
                    val dataBean = adapter!!.getData().get(position) as AreaBean.Row
                    val intent = Intent(context, MyModelActivity::class.java)
                    intent.putExtra("name", dataBean.name)
                    intent.putExtra("regionalId", dataBean.id)
                    startActivity(intent)
                }
            })

            /** 适配器 编辑点击事件 */
            adapter!!.setOnCompileClickLitener(object :
                MySceneManagementAdapter.onRecyclerViewCompileClick {
                override fun onCompileClick(position: Int) {
                    showQuitePopup2(position)//编辑
                }
            })

            /** 适配器 删除点击事件 */
            adapter!!.setOnDeleteClickLitener(object :
                MySceneManagementAdapter.onRecyclerViewDeleteClick {
                override fun onDeleteClick(position: Int) {
                    showQuitePopup(position)//删除
                }
            })
        } else {
            adapter!!.updateDta(datas)
            showNoData()
        }
    }

    /** 编辑 */
    // 自定义编辑文本弹窗
    fun showQuitePopup2(position: Int) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.popupwindow_house_compile, null
        )
        val quitePopup = PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,  //popupwindow 的宽
            WindowManager.LayoutParams.WRAP_CONTENT //popupwindow 的高
        )
        val tips: TextView = view.findViewById(R.id.tips)
        val input: EditText = view.findViewById(R.id.input)
        val cancel_rb: RadioButton = view.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = view.findViewById(R.id.save_rb)
        input.setHint("请输入房间名称")
        tips.text = "编辑房间名称"
        // Fills the input with the selected row's current name, taken from datas at this position.
        input.text = Editable.Factory.getInstance().newEditable(datas[position].name)
        save_rb.setTextColor(resources.getColor(R.color.red))
        // 设置按钮监听(点击取消dismiss弹窗)
        cancel_rb.setOnClickListener { quitePopup.dismiss() }
        // 设置按钮监听(根据需求添加除消除弹窗的操作)
        save_rb.setOnClickListener {

            quitePopup.dismiss()
            LogUtil.showProgress(this@MySceneActivity) //显示加载框

            //获取网络请求
            httpRequest3(position, input.text.toString().trim())
        }
        /** 设置弹窗外可点击 */
        quitePopup.isFocusable = true // 设置弹窗内可点击
        quitePopup.isOutsideTouchable = true // 设置弹窗外可点击
        quitePopup.update()
        // 设置弹窗背景透明
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        /** 设置动画 */
        quitePopup.animationStyle = R.style.camera // 设置动画
        // 显示弹窗的位置
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        /**** 设置背景变暗  */
        backgroundAlpha(0.6f)
        /** 设置弹窗消失监听 */
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /**
     * Sends the new name together with the row's existing id to addProjectRegional.
     */
    private fun httpRequest3(position: Int, name: String) {
        /** 封装请求网络参数 */
        val requestUrl = StringBuffer().append(HttpUrl.Http(this))
            .append("projectRegional/addProjectRegional").toString()
        val paramList = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid))
        paramList.add(RequestParameter("name", name))
        paramList.add(RequestParameter("remarks", ""))
        // Throws if the row's id is null.
        paramList.add(RequestParameter("id", datas[position].id!!))
        LogUtil.e(requestUrl)
        /** 正式执行请求 */
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList)
            .formPost().url(requestUrl).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onSuccess(info: String) {
                    LogUtil.e(info.toString())
                    try {
                        // The reply must carry an int "code" and a string "msg"; if either is
                        // missing, a JSONException is thrown and handled by p401.
                        val obj = JSONObject(info.toString())
                        val code = obj.getInt("code")
                        val msg = obj.getString("msg")
                        LogUtil.e(code.toString())
                        // On code 0 the list is fetched again. The progress dialog stays open
                        // here, but the succeed call below closes it, and so does the reload's own
                        // succeed.
                        if (code == 0) {
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            httpRequest() //刷新数据
                        } else {
                            LogUtil.dismissProgress(context) //关闭加载框
                            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        }
                        succeed()
                    } catch (e: Exception) {
                        p401(info, e)
                    }
                }
            })
    }

    /** 删除 */
    // 删除确认弹窗
    fun showQuitePopup(position: Int) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.popupwindow_user_detail_info_save, null
        )
        val quitePopup = PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,  //popupwindow 的宽
            WindowManager.LayoutParams.WRAP_CONTENT //popupwindow 的高
        )
        val tips: TextView = view.findViewById(R.id.tips)
        val cancel_rb: RadioButton = view.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = view.findViewById(R.id.save_rb)
        tips.text = "确定要删除吗？"
        save_rb.setTextColor(resources.getColor(R.color.red))
        // 设置按钮监听(点击取消dismiss弹窗)
        cancel_rb.setOnClickListener { quitePopup.dismiss() }
        // 设置按钮监听(根据需求添加除消除弹窗的操作)
        save_rb.setOnClickListener {
            quitePopup.dismiss()
            LogUtil.showProgress(this@MySceneActivity) //显示加载框
            //获取网络请求
            httpRequest2(position)
        }
        /** 设置弹窗外可点击 */
        quitePopup.isFocusable = true // 设置弹窗内可点击
        quitePopup.isOutsideTouchable = true // 设置弹窗外可点击
        quitePopup.update()
        // 设置弹窗背景透明
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        /** 设置动画 */
        quitePopup.animationStyle = R.style.camera // 设置动画
        // 显示弹窗的位置
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        /**** 设置背景变暗  */
        backgroundAlpha(0.6f)
        /** 设置弹窗消失监听 */
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /*
     * 设置背景透明度
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp: WindowManager.LayoutParams = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Assigning the attributes back is what applies the changed alpha to the window.
        context.window.attributes = lp
    }

    /**
     * Sends only the row's id, as "regionalId", to deleteRegional; at position 0 that id is the
     * local "-1".
     */
    private fun httpRequest2(position: Int) {
        /** 封装请求网络参数 */
        val requestUrl = StringBuffer().append(HttpUrl.Http(this))
            .append("projectRegional/deleteRegional").toString()
        val paramList = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("regionalId", datas[position].id))
        LogUtil.e(requestUrl)
        /** 正式执行请求 */
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(paramList)
            .formPost().url(requestUrl).tag("1").build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onSuccess(info: String) {
                    LogUtil.e(info.toString())
                    try {
                        hqhttp12(info, position)
                        succeed()
                    } catch (e: java.lang.Exception) {
                        p401(info, e)
                    }
                }
            })
    }

    /** 删除 */
    private fun hqhttp12(info: String?, position: Int) {
        val obj = JSONObject(info.toString())
        val code = obj.getInt("code")
        val msg = obj.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            datas.removeAt(position)
            // Refreshes the adapter because it shares this datas list, so it already sees the
            // removal.
            adapter!!.notifyDataSetChanged()
        } else {
            LogUtil.dismissProgress(context) //关闭加载框
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    // 有数据时隐藏无数据提示
    private fun showData() {
        // Hides the no-data view only when the layout contains it.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }

    // 没有数据时显示无数据提示
    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }

    /** true 终端登录超时
     * @param result
     * @param e
     */
    private fun p401(result: String?, e: java.lang.Exception) {
        try {
            val obj = JSONObject(result)
            /** 0-成功，401 终端登录超时*/
            val code = obj.getString("code")
            if (Integer.parseInt(code) == 401) { //终端登录超时
                goLoginActivity()
            } else {
                Exception(result, e)
            }
        } catch (ex: java.lang.Exception) {
            Exception(result, ex)
        }
    }

    /** 有异常就把加载界面去掉 AlertDialog */
    private fun Exception(result: Any?, e: java.lang.Exception) {
        LogUtil.dismissProgress(context) //关闭加载框
        // This also runs when rename or delete fails, so the no-data view can appear over a list
        // that still has rows.
        showNoData()
        exception(result)
        e.printStackTrace()
    }

    /** 请求有失败就把加载界面去掉 AlertDialog */
    private fun failure(e: IOException) {
        /** 请求数据失败 */
        showNoData()
        LogUtil.dismissProgress(context) //关闭加载框
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /** 请求有异常就把加载界面去掉 AlertDialog */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context) //关闭加载框
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /** true 终端登录超时 */
    private fun goLoginActivity() { //终端登录超时
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    /** 数据异常就把加载界面去掉 AlertDialog */
    private fun exception(result: Any?) {
        LogUtil.dismissProgress(context) //关闭加载框
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /** 返回成功就把加载界面去掉 AlertDialog */
    private fun succeed() {
        LogUtil.dismissProgress(context) //关闭加载框
    }

}
