/*
 * Main screen that picks the current project, builds its tab pages and relays socket messages to
 * the rest of the app over EventBus. initUI registers for EventBus, then initData reads the saved
 * token and project id and starts three requests: project list, unread message list and latest
 * version. The project-list reply chooses a project, saves its settings through the shared editor,
 * and builds a ViewPager whose page count depends on isJK and isFunRoom. onClick and
 * onPageScrolled both map between bottom buttons and page indexes using those two flags. Failed
 * requests go through shared handlers that dismiss the progress dialog, and a 401 reply or an IO
 * failure leads to LoginActivity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.view.event.MsgBean
import com.welvarix.hyzn.cengtry_ipad.view.event.PrintMsgEvent
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.socket.JWebSocketClient
import com.welvarix.hyzn.intelligent_office.socket.bean.ErrorResponse
import com.welvarix.hyzn.intelligent_office.socket.view.WebSocketActivity
import com.welvarix.hyzn.intelligent_office.utils.DownLoadService
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.Tools
import com.welvarix.hyzn.intelligent_office.view.adapter.CheckViewPagerAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean
import com.welvarix.hyzn.intelligent_office.view.bean.Mode
import com.welvarix.hyzn.intelligent_office.view.bean.ProjectInfoBean
import com.welvarix.hyzn.intelligent_office.view.bean.Row
import com.welvarix.hyzn.intelligent_office.view.bean.RowsX
import com.welvarix.hyzn.intelligent_office.view.bean.SubsystemListBean
import com.welvarix.hyzn.intelligent_office.view.bean.VersionBean
import com.welvarix.hyzn.intelligent_office.view.fragment.AppointmentFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.HomeFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.MonitoringFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.MyFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.SceneFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.WorkAppointmentFragment
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.io.IOException

//主界面
@Suppress("IMPLICIT_CAST_TO_ANY")
class MainActivity : WebSocketActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Opened in initData as "login_info". It supplies token and piid, and hqhttp1 writes to it
     * through edit. Because it is lateinit, any use before initData throws.
     */
    private lateinit var sharedPreferencesLogin: SharedPreferences
    /**
     * Read once in initData and sent as the "token" header on every request here.
     */
    private var token: String? = null
    /**
     * Project id saved by an earlier run. hqhttp1 prefers the row whose id equals it.
     */
    private var sppiid: String? = null
    private var adapter: CheckViewPagerAdapter? = null
    /**
     * Copied from the chosen row in hqhttp1. When it is 1, page 2 is the monitoring page and every
     * later page moves up by one index.
     */
    private var isJK: Int = 0
    /**
     * Starts at 0. onClick, onPageScrolled and the appointment button's visibility read it to
     * decide whether an appointment page sits before "my".
     */
    private var isFunRoom: Int = 0
    /**
     * Editor shared by hqhttp1. Queued values are written only when apply runs at the end of
     * hqhttp1.
     */
    private lateinit var edit: SharedPreferences.Editor
    private var bean2: SubsystemListBean? = null
    /**
     * Set to true only after a project-list reply has been parsed and succeed has returned.
     */
    private var isinit = false
    private var client: JWebSocketClient? = null
    /**
     * Alias for the activity, used inside anonymous callbacks where this would mean the callback
     * object.
     */
    private var context: MainActivity = this@MainActivity;
    /**
     * Starts empty. The isEmpty check in hqhttp1 treats empty as no saved id having matched.
     */
    private var piid:String=""

    override fun setLayoutId(): Int = R.layout.activity_main
    /**
     * Registration here is paired with the unregister in onDestroy.
     */
    override fun initUI() {
        EventBus.getDefault().register(this)
    }
    /**
     * Sets up preferences and click listeners, shows the progress dialog, then starts the three
     * requests. The editor must exist before httpRequest1's reply reaches hqhttp1.
     */
    @SuppressLint("CommitPrefEdits")
    override fun initData() {
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        sppiid = sharedPreferencesLogin.getString("piid", "")
        no_data.visibility = View.GONE
        message.visibility=View.GONE
        setViewClickListener()
        LogUtil.showProgress(context)
        httpRequest1()
        // getString was given "" as default, so a missing token arrives as an empty string here,
        // not null.
        httpRequest2(token!!)
        httpRequest3(token!!)
    }

    /**
     * 获取最新版本
     */
    private fun httpRequest3(token: String) {
        // The base from HttpUrl.Http is followed by the endpoint path.
        val url = StringBuffer().append(HttpUrl.Http(this)).append("versionUpgrade/getLatestVersion").toString()
        LogUtil.e(url)
        val builder = BaseOkHttpClient.newBuilder()
        // Form POST with only the token header. All three requests use tag "1".
        builder.addHeader("token", token).formPost().url(url).tag("1").build().enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.loge(t.toString())
                val localVersionName = Tools.getLocalVersionName(context)
                LogUtil.e("----------------------------------------------------$localVersionName")
                try {
                    val bean = Gson().fromJson<VersionBean>(t.toString(), VersionBean::class.java)
                    if (bean.latestVersion != null) {
                        // Versions are compared as doubles. For example, a local "1.2" against a
                        // server 1.3 shows the dialog. A name such as "1.2.3" throws
                        // NumberFormatException, which is caught below.
                        if (localVersionName!!.toDouble() < bean.latestVersion!!.versionNumber!!) {
                            showVersionUpdate(bean.latestVersion!!)
                        }
                    }
                    // Dismisses the progress dialog whether or not the update dialog was shown.
                    succeed()
                } catch (e: Exception) {
                    // Any parse or comparison failure is handed to p401, which checks whether the
                    // body carries code 401.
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
     * Shows the release remark in a centered popup. Confirming dismisses the popup and starts
     * DownLoadService with an "apkUrl" extra made of the HttpUrl.http base plus
     * latestVersion.path.
     */
    private fun showVersionUpdate(latestVersion: VersionBean.LatestVersion) {
        val inflate = LayoutInflater.from(context).inflate(R.layout.popupwindow_version_update, null)
        val quitePopup = PopupWindow(inflate, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

        val cancel = inflate.findViewById<AppCompatImageView>(R.id.appCompatImageView5)
        val enter = inflate.findViewById<ImageView>(R.id.updateButton)
        val content = inflate.findViewById<TextView>(R.id.content)
        content.text = latestVersion.remark
        //取消
        cancel.setOnClickListener { quitePopup.dismiss() }
        //确认
        enter.setOnClickListener {
            quitePopup.dismiss()
            val apkUrl = HttpUrl.http(context) + latestVersion.path
            LogUtil.e(apkUrl)
            val updateIntent = Intent(context, DownLoadService::class.java)
            updateIntent.putExtra("apkUrl", apkUrl)
            startService(updateIntent)
        }
        //设置
        quitePopup.isFocusable = true
        // Together with the background drawable set below, these let a touch outside close the
        // popup, which runs the dismiss listener.
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(cancel, Gravity.CENTER, 0, 0)
        // Dims the window to 0.6 while the popup shows. The dismiss listener restores full alpha
        // on any kind of close.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener { backgroundAlpha(1f) }
    }


    /**
     * 信息
     */
    private fun httpRequest2(token: String) {
        // Asks for the authorizer log list filtered by status 0. The reply only toggles the unread
        // indicator "message".
        val url = StringBuffer().append(HttpUrl.Http(this)).append("user/selectAuthorizerLogList").toString()
        LogUtil.e(url)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("status", 0.toString() + ""))
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token).addParamList(list).formPost().url(url).tag("1").build().enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    val bean = Gson().fromJson<MessageBean>(t.toString(), MessageBean::class.java)
                    // A non-empty rows list shows the indicator. A null rows throws and goes to
                    // p401.
                    if (bean.rows!!.isNotEmpty()) {
                        message.visibility = View.VISIBLE
                    } else {
                        message.visibility = View.GONE
                    }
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

    override fun onConnected() {
        super.onConnected()
        LogUtil.loge("重新连接 连接成功")
        // Posts the same type 15 event that tapping the home button posts.
        EventBus.getDefault().post(PrintMsgEvent(15, "重新连接", null))
    }

    override fun onMessageResponse(message: String) {
        LogUtil.e(message)
        // A message counts as JSON if it contains the text "type" anywhere. Only the updateData
        // call is inside the try below.
        val isJson = message.contains("type")
        if (isJson) {
            val jsonObject = JSONObject(message)
            val type = jsonObject.getString("type")
            val rows = jsonObject.getString("rows")
            try {
                updateData(type, rows, message)
            } catch (e: Exception) {
                Toast.makeText(context, "长连接数据接收异常", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**解析数据 设备状态更改 */
    private fun updateData(type: String, rows: String, message: String) {
        // Dispatches on type. "two" and "six" parse the rows string as RowsX, while "fore" and
        // "seven" parse the whole message as Mode. These post PrintMsgEvent types 12, 11, 10 and 9
        // respectively. "zero", "one", "five" and any other type post nothing.
        val gson = Gson()
        when (type) {
            "zero" -> {
            }
            "one" -> {
            }
            "two" -> {
                val x  = gson.fromJson(rows, RowsX::class.java)!!
                // A missing state becomes 0. For example, id "a", color "red", state "1" gives the
                // text "a,red,1" and the MsgBean state 1.
                EventBus.getDefault().post(PrintMsgEvent(12, "${x.id },${x.frontEndColor },${x.state }",MsgBean(x.id,"","","","",(x.state ?: "0").toInt(),x.frontEndColor)))
            }
            "five" -> {
            }
            "fore" -> if (type == "fore") {
                val mode = gson.fromJson(message, Mode::class.java)!!
                // Text is id and rows joined by a comma, and rows also becomes the MsgBean's
                // second field.
                EventBus.getDefault().post(PrintMsgEvent(10,mode.id!! + "," + mode.rows!!, MsgBean(mode.id,mode.rows,"","","",null,null)))
            }
            "six" -> if (type == "six") {
                val x  = gson.fromJson(rows, RowsX::class.java)!!
                // Six fields joined by "|". The MsgBean also carries mqKey, which the text omits.
                EventBus.getDefault().post(PrintMsgEvent(11, "${x.id }|${x.frontEndColor }|${x.calculationResults}|${x.jobInfo }|${x.state }|${x.note  }",MsgBean(x.id,x.jobInfo,x.calculationResults,x.note,x.mqKey,(x.state ?: "0").toInt(),x.frontEndColor)))
            }
            "seven" -> if (type == "seven") {
                val mode = gson.fromJson(message, Mode::class.java)!!
                EventBus.getDefault().post(PrintMsgEvent(9, mode.id!! + "," + mode.rows!!, MsgBean(mode.id,mode.rows,"","","",null,null)))
            }
        }
    }

    override fun onSendMessageError(error: ErrorResponse) {
        LogUtil.e("onMessageResponse$error")
    }

    /**
     * Runs on the main thread. Type 2 reloads the project list with the progress dialog, type 13
     * sends the event text over the socket through sendText, and type 14 reloads the unread
     * indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun EventBus(msg: PrintMsgEvent) {
        if (msg.type == 1) {
            msg.msg
        } else if (msg.type == 2) {
            LogUtil.e("--------------------------------更新")
            LogUtil.showProgress(context)
            httpRequest1()
        } else if (msg.type == 13) {
            val text = msg.msg
            LogUtil.e(text)
            sendText(text)
        } else if (msg.type == 14) {//有新的未读消息进行刷新
            httpRequest2(token!!)
        }
    }

    /**
     * True between onResume and onPause.
     */
    private var ishand: Boolean = true
    override fun onResume(){
        super.onResume()
        ishand = true
    }

    /**
     * 项目信息
     */
    private fun httpRequest1() {
        // Posts to projectInfo/list with the token and no parameters. Success runs hqhttp1, and
        // any exception from it, including its UI work, goes to p401.
        val url = StringBuffer().append(HttpUrl.Http(this)).append("projectInfo/list").toString()
        LogUtil.e(url)
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!).post().url(url).tag("1").build().enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    hqhttp1(t)
                    succeed()
                    isinit = true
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
     * Chooses the project and stores its settings. total 0 opens NewHouseActivity with type 1 and
     * finishes this screen. Otherwise the row whose id equals the saved id wins, and if none
     * matches or nothing was saved, the first row is used. Example: saved "p2" with rows p1 and p2
     * picks p2, while saved "p9" picks p1.
     */
    @SuppressLint("SetTextI18n")
    private fun hqhttp1(t: Any) {
        val bean = Gson().fromJson(t.toString(), ProjectInfoBean::class.java)
        // A null total throws, and the caller passes the exception to p401.
        if (bean.total!! == 0) {//没项目跳转到新增项目
            val intent = Intent(context, NewHouseActivity::class.java)
            intent.putExtra("type", 1)
            startActivity(intent)
            finish()
        } else {
            var row: Row? = null
            if (sppiid!!.isNotEmpty()) {
                // The loop does not stop at a match, so with duplicate ids the later row is kept.
                for (i in bean.rows!!.indices) {
                    if (sppiid!! == bean.rows!![i].id){
                        piid=sppiid!!
                        row=bean.rows!![i]
                    }
                }
                if (piid.isEmpty()){
                    row=bean.rows!![0]
                    piid=bean.rows!![0].id!!
                }
            } else {
                row=bean.rows!![0]
                piid=row.id!!
            }
            LogUtil.e(row!!.projectRole.toString())
            //判断项目类型
            if ("6"==row.projectType){
                edit.putString("projectType","2")
            }else if ("5"==row.projectType){
                edit.putString("projectType","1")
            }else{
                edit.putString("projectType","0")
            }
            isJK=row.isJK!!
            // The row's isFunRoom is forced to 0 before it is stored. As a result, setViewPager,
            // which reads this row, adds no appointment page.
            row.isFunRoom=0
            edit.putInt("isFunRoom", row.isFunRoom!!)
            edit.putInt("projectRole", row.projectRole!!)
            edit.putInt("isJK", isJK)//监控权限
            edit.putString("piid", row.id!!)
            edit.putString("piidname", row.name!!)
            // apply commits every key queued above in one batch and writes it to disk
            // asynchronously.
            edit.apply()
            // The monitoring button shows only when isJK is nonzero. The appointment button
            // follows the isFunRoom field, not the row.
            if (isJK == 0) {
                monitoring.visibility = View.GONE
            } else {
                monitoring.visibility = View.VISIBLE
            }
            if (isFunRoom == 0) {
                appointment.visibility = View.GONE
            } else {
                appointment.visibility = View.VISIBLE
            }
            setViewPager(row)
        }
    }

    /**
     * Cleared and refilled by setViewPager. The size checks in onClick leave the pager untouched
     * until a project has loaded.
     */
    private val fragmentList: MutableList<Fragment> = ArrayList()

    @SuppressLint("CommitPrefEdits")
    private fun setViewPager(rows1: Row) {
        fragmentList.clear()
            //添加fragment
            fragmentList.add(HomeFragment(this))
            fragmentList.add(SceneFragment(this))
            //监控权限
            if (rows1.isJK != null && rows1.isJK == 1) fragmentList.add(MonitoringFragment(this))
            //预约权限
            if (rows1.isFunRoom == null || rows1.isFunRoom != 0){
                if ("6" == rows1.projectType){
                    fragmentList.add(WorkAppointmentFragment(this))
                }else if ("5" == rows1.projectType){
                    fragmentList.add(AppointmentFragment(this))
                }else{
                    fragmentList.add(AppointmentFragment(this))
                }
            }
            fragmentList.add(MyFragment(this))

        adapter = CheckViewPagerAdapter(supportFragmentManager, fragmentList)
        view_pager.adapter = adapter
        view_pager.addOnPageChangeListener(this)
    }

    private fun setViewClickListener() {
        home.setOnClickListener(this)
        scene.setOnClickListener(this)
        monitoring.setOnClickListener(this)
        appointment.setOnClickListener(this)
        my.setOnClickListener(this)
        no_data.setOnClickListener(this)
    }

    /**
     * Button to page index, following setViewPager's order. Monitoring is 2 only when isJK is 1.
     * Appointment is 3 after a monitoring page and 2 otherwise. My ranges from 2 to 4 depending on
     * both flags. No_data reloads the project list.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.home ->//首页
                if (fragmentList.size > 0) {
                    LogUtil.e("11111111111111111111")
                    view_pager.currentItem = 0
                    // Tapping home also posts the type 15 event, the same one onConnected posts.
                    EventBus.getDefault().post(PrintMsgEvent(15, "重新连接", null))
                }
            R.id.scene -> {//情景
                LogUtil.e("1111111111111111111133333333333333333333333333333")
                if (fragmentList.size > 0) {
                    view_pager.currentItem = 1
                }
            }
            R.id.monitoring ->//监控
                if (fragmentList.size > 0 && isJK == 1) {//监控
                    view_pager.currentItem = 2
                }
            R.id.appointment ->if (fragmentList.size > 0) { //预约
                if (isJK == 1) {
                    view_pager.currentItem = 3
                } else {
                    view_pager.currentItem = 2
                }
            }
            R.id.my ->if (fragmentList.size > 0) { //我的
                if (isJK == 1) {
                    if (isFunRoom == 0) {
                        view_pager.currentItem = 3
                    } else {
                        view_pager.currentItem = 4
                    }
                } else {
                    if (isFunRoom == 0) {
                        view_pager.currentItem = 2
                    } else {
                        view_pager.currentItem = 3
                    }
                }
            }
            R.id.no_data -> {//重新加载
                LogUtil.showProgress(this)
                httpRequest1()
            }
            else -> {
            }
        }
    }
    override fun onPageSelected(position: Int) {

    }


    /**
     * Maps a page position back to its button and checks it in radioButton, using the same tables
     * as onClick. Example: isJK 0 with isFunRoom 0 maps position 2 to my. Positions with no button
     * give 0 and leave the current check unchanged.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // 0 表示该位置没有对应的按钮
        val checkedId = when {
            isJK == 1 -> {
                if (isFunRoom == 0) {
                    when (position) {
                        0 -> R.id.home
                        1 -> R.id.scene
                        2 -> R.id.monitoring
                        3 -> R.id.my
                        else -> 0
                    }
                } else {
                    when (position) {
                        0 -> R.id.home
                        1 -> R.id.scene
                        2 -> R.id.monitoring
                        3 -> R.id.appointment
                        4 -> R.id.my
                        else -> 0
                    }
                }
            }
            isFunRoom == 0 -> {
                when (position) {
                    0 -> R.id.home
                    1 -> R.id.scene
                    2 -> R.id.my
                    else -> 0
                }
            }
            else -> {
                when (position) {
                    0 -> R.id.home
                    1 -> R.id.scene
                    2 -> R.id.appointment
                    3 -> R.id.my
                    else -> 0
                }
            }
        }
        if (checkedId != 0) radioButton.check(checkedId)

    }

    /**
     * 窗口透明度0-1
     * 设置获取焦点情况下的点击外部view之外的view的透明度
     * @param bgAlpha
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Sets the window alpha, adds FLAG_DIM_BEHIND below 1 and clears it at exactly 1.
        // Reassigning attributes applies the change.
        val lp = context.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * 401退出应用重新登陆
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun p401(t: String, e: Exception) {
        // The body is parsed as JSON and its "code" read as text. For example, {"code":"401"}
        // opens login. {"code":200} reads as "200" and goes to the Exception helper, and so does a
        // body that is not JSON or lacks a code.
        try {
            val obj = JSONObject(t)
            val code = obj.getString("code")
            if (code.toInt() == 401) {//过期
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e1: Exception) {
            Exception(t, e1)
        }

    }

    /**
     * Calls to Exception(t, e) in this class resolve to this member, not to a constructor. It
     * dismisses the progress dialog, shows the data toast and prints the stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    /*跳转到登陆界面
      * */
    private fun goLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * A failed connection shows a toast and then sends the user to LoginActivity, finishing this
     * screen.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(this, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
        goLoginActivity()
    }

    /**
     * An HTTP error code is only shown and logged. The screen stays open.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(this, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Reached only when a reply has been handled without throwing.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }
     //************************************** 双击两次Back退出应用程序 *************************************************************
        private var exitTime: Long = 0 //用于记录第一次点击返回键的时间

         /**
          * Every back key event is consumed. Only the first ACTION_DOWN, with repeat count 0,
          * reaches exitApp, so holding the key or releasing it does nothing. Other keys pass
          * through to super.
          */
         override fun dispatchKeyEvent(event: KeyEvent): Boolean {
         if ((event.keyCode == KeyEvent.KEYCODE_BACK)) {
             if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                 exitApp()
             }
             return true;
         }
         return super.dispatchKeyEvent(event)
     }

         /**
          * exitTime starts at 0, so the first press always shows the toast and records the time. A
          * second press within 2000 ms finishes the activity. Example: pressing again 1500 ms
          * later exits, while 2500 ms later only shows the toast again.
          */
         private fun exitApp() {
         /**
          * 记录按下的时间差
          */
                val currentTime = System.currentTimeMillis()
                val diffTime = currentTime - exitTime
                if (diffTime > 2000) {
                    Log.i(
                        "exitTime==========>",
                        (System.currentTimeMillis() - exitTime).toString() + ""
                    )
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                    exitTime = System.currentTimeMillis()
                } else {//离开app
                    finish()
                }
    }


    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        // Cleared before super.onPause runs.
        ishand = false
        super.onPause()
    }

    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()
        // Sends an empty text over the socket after super.onStop has run.
        sendText("")
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, undoing the registration made in initUI.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
