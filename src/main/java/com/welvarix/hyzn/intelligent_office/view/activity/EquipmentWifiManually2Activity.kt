/*
 * Drives the five numbered progress rows of manual provisioning, with steps recording the current
 * stage. initView reads the login token and piid plus the target Wi-Fi extras, then starts
 * connectDeviceWifi at once. Once the hotspot is joined, seedData hands off to handler with
 * message 0, and GetSocketData builds the command sent to the device. httpRequest then binds the
 * reported mac and model to the project, and hqhttp and showQuitePopup turn the answer into the
 * final row state and a dialog. onDestroy drops the hotspot request and closes socket.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.PatternMatcher
import android.text.format.Formatter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.TimeUtil
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentEspBean
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import okhttp3.Call
import org.json.JSONObject

/**
 * 手动配网第二步：连接设备热点YLSmart_，通过socket（网关:8080）把WiFi信息发给设备，读回mac和model，
 * 恢复网络后把设备绑定到项目
 */
class EquipmentWifiManually2Activity : BaseActivity(), View.OnClickListener {
    val context: EquipmentWifiManually2Activity = this

    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Read from login_info in initView; a missing entry becomes an empty string, not null.
     */
    private var token: String? = null
    private var piid: String? = null

    private var wifiName: String = ""
    private var wifiPass: String = ""
    /**
     * Taken from the meshRole extra, 0 when absent, and sent to the device unchanged.
     */
    private var meshRole = 0

    var wifiManager: WifiManager? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Set only on Android 10 and above. releaseDeviceWifi clears it, so a second release does
     * nothing.
     */
    private var networkCallback: ConnectNetworkCallback? = null

    /**
     * Starts as an unconnected Socket, so onDestroy can always close it, whether or not it was
     * connected.
     */
    var socket: Socket = Socket()
    var inputStream: InputStream? = null
    var mBufferOutputStream: BufferedOutputStream? = null
    var mBufferInputStream: BufferedInputStream? = null

    //设备返回的信息
    var mac: String? = null
    var model: String? = null
    var issuccessful: Boolean = false
    /**
     * The current stage: 2 joining the hotspot, 3 connecting to the device, 4 sending Wi-Fi data,
     * 5 receiving device data, 6 binding failed, 7 binding succeeded. showQuitePopup5 uses it to
     * mark the right row as failed.
     */
    var steps = 0

    /**
     * 设备连接线程
     */
    var socketThread: Runnable = SocketThreadRunnable(this)

    /**
     * socket连接信息处理
     */
    var handler: Handler = EquipmentWifiHandler(this)

    override fun getContentViewID(): Int {
        return R.layout.activity_equipment_wifi_manually2
    }

    override fun initView() {
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        findViewById<TextView>(R.id.toolbar_title).text = "设备配网"
        findViewById<View>(R.id.toolbar_right).visibility = View.GONE
        // Missing extras become empty strings, which still go to the device as an empty wifiName
        // and wifiPass.
        wifiName = intent.getStringExtra("wifi_name") ?: ""
        wifiPass = intent.getStringExtra("wifi_pass") ?: ""
        meshRole = intent.getIntExtra("meshRole", 0)
        setViewClickListener()
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Provisioning starts as soon as the view is set up, with no user action.
        connectDeviceWifi()
    }

    private fun setViewClickListener() {
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.stopBtn2).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back, R.id.stopBtn2 -> {
                finish()
            }
        }
    }

    /**
     * 连接设备热点：Android 10及以上请求一个YLSmart_开头的WiFi网络，连上后socket绑定到这个网络；
     * 以下版本直接连接扫描到的信号最强的设备热点
     */
    private fun connectDeviceWifi() {
        steps = 2
        settv2(1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsidPattern(PatternMatcher("YLSmart_", PatternMatcher.PATTERN_PREFIX))
                .build()
            // NetworkRequest includes the internet capability by default. Removing it lets a
            // device hotspot with no internet satisfy the request.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
            connectivityManager = applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = ConnectNetworkCallback(this)
            // For a pattern specifier the system shows its own picker of matching networks, and
            // ConnectNetworkCallback hears the outcome.
            connectivityManager!!.requestNetwork(request, networkCallback!!)
        } else {
            wifiManager!!.startScan()
            // contains with true ignores case. Among the matching results the strongest signal is
            // chosen, so a level of -45 wins over -70.
            val device = wifiManager!!.scanResults
                .filter { it.SSID.contains("YLSmart_", true) }
                .maxByOrNull { it.level }
            if (device == null) {
                Toast.makeText(context, "没有扫描到设备热点", Toast.LENGTH_SHORT).show()
                // steps is 2 here, so the popup marks row one as failed.
                showQuitePopup5()
                return
            }
            val config = WifiConfiguration()
            config.SSID = "\"" + device.SSID + "\""
            // The hotspot is joined as an open network, with no password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            val netId = wifiManager!!.addNetwork(config)
            val enable = wifiManager!!.enableNetwork(netId, true)
            LogUtil.e("enableNetwork status enable=$enable")
            wifiManager!!.reconnect()
            // seedData follows at once; the join itself completes asynchronously.
            seedData()
        }
    }

    /**
     * 已连上设备热点：交给handler检查网络并开始连接设备
     */
    fun seedData() {
        // runOnUiThread runs the row updates at once on the main thread and queues them otherwise.
        // From another thread they may therefore land after the message below is sent.
        runOnUiThread {
            steps = 3
            settv2(0)
            settv3(1)
        }
        val msg = Message()
        msg.what = 0
        handler.sendMessage(msg)
    }

    /**
     * 获取网关ip（设备热点的地址）
     */
    fun getip(): String {
        // dhcpInfo.gateway is an int stored low byte first, so formatIpAddress turns 0x0101A8C0
        // into 192.168.1.1.
        val gateway = Formatter.formatIpAddress(wifiManager!!.dhcpInfo.gateway)
        LogUtil.e(gateway)
        return gateway
    }

    /**
     * 发给设备的配网数据。在socket连上设备后调用：同时开始等设备回信息
     */
    fun GetSocketData(): String {
        steps = 4
        settv3(0)
        settv4(1)
        // Cleared before GetSocketDataThread starts, so the thread sees false at the start of this
        // exchange.
        issuccessful = false
        GetSocketDataThread(this).start()
        val object2 = JSONObject()
        val object3 = JSONObject()
        object3.put("subcmd", 0)
        object3.put("wifiName", wifiName)
        object3.put("wifiPass", wifiPass)
        // meshId and meshPass are both the last six characters of piid, so abc123456 gives 123456.
        // piid needs at least six characters, or substring throws StringIndexOutOfBoundsException.
        object3.put("meshId", piid!!.substring(piid!!.length - 6))
        object3.put("meshRole", meshRole)
        object3.put("meshPass", piid!!.substring(piid!!.length - 6))
        object3.put("product", piid!!)
        object2.put("cmd", 3)
        object2.put("target", 0)
        object2.put("data", object3)
        return object2.toString()
    }

    //打开网络
    fun openNet() {
        if (!wifiManager!!.isWifiEnabled) {
            wifiManager!!.isWifiEnabled = true
        }
    }

    //关闭网络：放开设备热点
    fun closeNet() {
        // The hotspot request is released first, so the system stops holding the device network
        // before Wi-Fi goes off.
        releaseDeviceWifi()
        if (wifiManager!!.isWifiEnabled) {
            wifiManager!!.isWifiEnabled = false
        }
    }

    private fun releaseDeviceWifi() {
        if (networkCallback != null) {
            try {
                // Failures here, such as a callback the system no longer holds, are only logged.
                // The field is cleared either way, so later calls skip this block.
                connectivityManager!!.unregisterNetworkCallback(networkCallback!!)
            } catch (e: Exception) {
                LogUtil.e(e.toString())
            }
            networkCallback = null
        }
    }

    /**
     * 设备绑定项目
     */
    fun httpRequest(mac: String?, model: String?) {
        val url = HttpUrl.Http(this) + "equipmentDelivery/bindProjectByEsp"
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList()
        // The device's mac is sent as sn and its model as modelName, together with the piid and
        // token that initView read with empty defaults.
        parameterList.add(RequestParameter("sn", mac))
        parameterList.add(RequestParameter("piid", piid))
        parameterList.add(RequestParameter("modelName", model))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(parameterList)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.loge(t)
                    try {
                        // hqhttp throws when the body is not the expected JSON or its data is
                        // missing, and the catch then marks the binding as failed.
                        hqhttp(t)
                        succeed()
                    } catch (e: Exception) {
                        // p401 sends the user to log in on a 401 code and shows the data error
                        // otherwise. The binding row is marked failed in both cases.
                        p401(t, e)
                        //设备与项目绑定失败
                        settv6(2)
                        steps = 6
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                    //设备与项目绑定失败
                    settv6(2)
                    steps = 6
                }

                override fun onFailure(call: Call, e: IOException) {
                    // The phone may still be rejoining its own Wi-Fi: try again in 2 seconds.
                    if (isFinishing) {
                        // Once the activity is finishing no retry is started, and the
                        // connection-failure toast is shown instead.
                        failure(e)
                    } else {
                        LogUtil.e("onFailure:$e")
                        FailureThread(context).start()
                    }
                }
            })
    }

    //绑定结果
    private fun hqhttp(response: String) {
        val bean = Gson().fromJson(response, EquipmentEspBean::class.java)
        // The response's own code must be 0, and a null code counts as failure. Only after that
        // does data.code, checked in showQuitePopup, decide the dialog.
        if (bean.code == null || bean.code != 0) {
            //设备与项目绑定失败
            settv6(2)
            steps = 6
            Toast.makeText(this, "有一个设备信息错误", Toast.LENGTH_SHORT).show()
            return
        } else {
            // The bound sn and the current time are saved in login_info before the dialog opens.
            edit.putString("EquipmentId", bean.data!!.sn)
            edit.putString("EquipmentIdTime", TimeUtil.getTimeStame())
            edit.apply()
            showQuitePopup(bean.data!!)
        }
    }

    //弹窗控制
    fun backgroundAlpha(bgAlpha: Float) {
        val params = context.window.attributes
        params.alpha = bgAlpha
        // An alpha below 1, such as 0.6 while a popup shows, fades the window and adds
        // FLAG_DIM_BEHIND. At exactly 1 the flag is cleared again.
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = params
    }

    private fun showPopup(quitePopup: PopupWindow) {
        quitePopup.update()
        //设置透明背景
        quitePopup.setBackgroundDrawable(this.resources.getDrawable(R.color.transparent))
        //设置动画效果
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        // The dismiss listener restores full opacity however the popup closes.
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /**
     * 绑定结果弹窗
     */
    fun showQuitePopup(data: EquipmentEspBean.Data) {
        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val textView = contentView.findViewById<TextView>(R.id.tips)
        val cancel = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save = contentView.findViewById<RadioButton>(R.id.save_rb)
        var s1: String?
        var s2: String?
        var sav = true
        // Per-device result codes: 0 means success (steps 7, row five ticked, settings button
        // shown), 1 means already bound to the given phone number, and 2 means an unknown device.
        // Both failures set steps to 6 and hide the button.
        s1 = "SN码:" + data.sn + "的设备"
        when (data.code) {
            0 -> {
                s1 += "配网成功"
                s2 = "配网成功"
                textView.setTextColor(resources.getColor(R.color.black))
                save.setTextColor(resources.getColor(R.color.black))
                settv6(0)
                steps = 7
            }
            1 -> {
                textView.setTextColor(resources.getColor(R.color.red))
                save.setTextColor(resources.getColor(R.color.red))
                s1 += "已被" + data.phonenumber + "绑定"
                s2 = "配网失败"
                sav = false
                //设备与项目绑定失败
                settv6(2)
                steps = 6
            }
            2 -> {
                textView.setTextColor(resources.getColor(R.color.red))
                save.setTextColor(resources.getColor(R.color.red))
                s1 += "是未知设备"
                s2 = "未知设备"
                sav = false
                //设备与项目绑定失败
                settv6(2)
                steps = 6
            }
            else -> {
                // Any other code leaves steps and row five unchanged, shows only a blank line, and
                // hides the settings button.
                sav = false
                s1 = ""
                s2 = ""
            }
        }
        // The rl4 section is hidden whenever a result dialog opens.
        findViewById<View>(R.id.rl4).visibility = View.GONE
        textView.text = "$s2\r\n$s1"
        if (sav) {
            save.visibility = View.VISIBLE
            save.text = "设置设备"
        } else {
            save.visibility = View.GONE
        }
        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                //进入设备设置
                quitePopup.dismiss()
                // This screen finishes before the settings screen starts, so Back from that screen
                // does not return here.
                finish()
                val intent = Intent(context, MyControllerPanelEquipmentActivity::class.java)
                intent.putExtra("id", data.id)
                startActivity(intent)
            }
        })
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                quitePopup.dismiss()
                finish()
            }
        })
        showPopup(quitePopup)
    }

    /**
     * 网络没有切换到设备热点
     */
    fun showQuitePopup2() {
        findViewById<View>(R.id.rl4).visibility = View.GONE
        // Resets to the hotspot stage and marks row one failed. Row two is hidden because the
        // device connection was never reached.
        steps = 2
        settv2(2)
        findViewById<View>(R.id.tv3).visibility = View.GONE
        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save2, null)
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val textView = contentView.findViewById<TextView>(R.id.tips)
        val save = contentView.findViewById<RadioButton>(R.id.save_rb)
        textView.text = "网络没有切换到设备热点，请去wifi界面删除已记住的YLSmart_热点，再重新设备配网"
        save.setTextColor(resources.getColor(R.color.red))
        save.setOnClickListener(DismissQuitePopup2Listener(quitePopup))
        showPopup(quitePopup)
    }

    /**
     * 配网失败
     */
    fun showQuitePopup5() {
        findViewById<View>(R.id.rl4).visibility = View.GONE
        // steps picks the row to mark failed; for example, 3 marks row two, the device connection.
        // Steps 6 and 7 already have a final state, so nothing changes for them.
        when (steps) {
            2 -> settv2(2)
            3 -> settv3(2)
            4 -> settv4(2)
            5 -> settv5(2)
            else -> {
            }
        }
        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save2, null)
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val textView = contentView.findViewById<TextView>(R.id.tips)
        val save = contentView.findViewById<RadioButton>(R.id.save_rb)
        textView.text = "配网失败，请让设备进入配网模式后重新配网"
        save.setTextColor(resources.getColor(R.color.red))
        save.setOnClickListener(DismissQuitePopup5Listener(quitePopup))
        showPopup(quitePopup)
    }

    //-----------状态设置-----------------------------------------------------------------
    private fun setStep(id: Int, index: Int, ok: String, doing: String, fail: String) {
        val tv = findViewById<TextView>(id)
        tv.visibility = View.VISIBLE
        // index 0 is done, 1 is in progress and 2 is failed. Any other value only makes the row
        // visible.
        when (index) {
            0 -> {
                tv.text = ok
                tv.setTextColor(resources.getColor(R.color.button_blue))
                val drawable = resources.getDrawable(R.mipmap.img_tick_blue, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tv.setCompoundDrawables(null, null, drawable, null)
            }
            1 -> {
                tv.text = doing
                tv.setTextColor(resources.getColor(R.color.black))
                tv.setCompoundDrawables(null, null, null, null)
            }
            2 -> {
                tv.text = fail
                tv.setTextColor(resources.getColor(R.color.red))
                val drawable = resources.getDrawable(R.mipmap.img_fork_red, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tv.setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    fun settv2(index: Int) {
        setStep(R.id.tv2, index, "1:连接设备热点成功", "1:连接设备热点中...", "1:连接设备热点失败")
    }

    fun settv3(index: Int) {
        setStep(R.id.tv3, index, "2:连接设备成功", "2:连接设备中...", "2:连接设备失败")
    }

    fun settv4(index: Int) {
        setStep(R.id.tv4, index, "3:发送WiFi信息成功", "3:发送WiFi信息中...", "3:发送WiFi信息失败")
    }

    fun settv5(index: Int) {
        setStep(R.id.tv5, index, "4:接受设备数据成功", "4:接受设备数据中...", "4:接受设备数据失败")
    }

    fun settv6(index: Int) {
        setStep(R.id.tv6, index, "5:设备与项目绑定成功", "5:设备与项目绑定中...", "5:设备与项目绑定失败")
    }

    private fun p401(response: Any?, e: Exception) {
        try {
            val jsonObject = JSONObject(response.toString())
            // getString also returns numbers as text, so both 401 and "401" send the user to log
            // in. A missing or non-numeric code throws and ends in the data-error path.
            val code = jsonObject.getString("code")
            when {
                Integer.parseInt(code) == 401 -> {
                    goLoginActivity()
                }
                else -> {
                    // This calls the private helper named Exception below, not a constructor. It
                    // dismisses the progress dialog, shows the data-error toast and prints the
                    // stack trace.
                    Exception(response, e)
                }
            }
        } catch (ex: Exception) {
            Exception(response, ex)
        }
    }

    private fun Exception(response: Any?, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(response)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(context.resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(response: Any?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(context.resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The hotspot request is dropped and the socket closed, so neither outlives the screen.
        releaseDeviceWifi()
        try {
            // Closing the initial unconnected socket is allowed, so this runs whether or not a
            // device was ever reached.
            socket.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
