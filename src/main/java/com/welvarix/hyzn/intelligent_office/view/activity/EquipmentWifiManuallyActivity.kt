/*
 * Lets the user pick the Wi-Fi network and password that a device should join, then passes them on
 * to the next setup screen. initView checks that the GPS provider is on and location permission is
 * granted before initData reads the current connection through getWifi. onClick validates the name
 * and password and starts either BleAddEquipmentActivity or EquipmentWifiManually2Activity,
 * depending on the type extra. "Change network" runs netScan, which fills the shared data list
 * that areaPopupWindow shows as a pick list. The popup dims the window through backgroundAlpha and
 * restores it when dismissed.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.format.Formatter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.ble.BleAddEquipmentActivity
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.adapter.Wifiadapter

import kotlinx.android.synthetic.main.activity_equipment_wifi.*

class EquipmentWifiManuallyActivity : BaseActivity(), View.OnClickListener {
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    private var token: String? = null
    private var piid: String? = null
    private var context = this
    // Shared by netScan, which clears and refills it, and by the popup adapter and item click
    // handler, which index into it. Positions in the popup must therefore match the order netScan
    // leaves here.
    private var data: MutableList<ScanResult> = ArrayList()
    private lateinit var wifiManager: WifiManager
    private lateinit var wifi1: WifiInfo
    private var isyou = false
    // Set only by the remind_me checkbox listener, and sent unchanged as the meshRole extra to
    // whichever screen confirm opens.
    private var meshRole = 0 // 0 =未开启   1 =开启
    // Must match the check in onRequestPermissionsResult, otherwise a granted permission never
    // reaches initData.
    private val OPEN_SET_REQUEST_CODE = 100
    override fun getContentViewID(): Int {
        return R.layout.activity_equipment_wifi
    }


    // Runs setViewClickListener before any network work, so the buttons respond even when the
    // screen closes right away because GPS is off.
    override fun initView() {
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        toolbar_title.text = "设备配网"
        remind_me.visibility = View.GONE
        confirm3.visibility = View.GONE
        // A missing extra becomes an empty string, so confirm then takes the non-"ble" branch and
        // opens EquipmentWifiManually2Activity.
        type = intent.getStringExtra("type") ?: ""
        see.setImageResource(R.mipmap.img_see)
        wifi_pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setViewClickListener()
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val locationManager: LocationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // initData is reached only when the GPS provider is enabled and fine location is granted,
        // or on API levels below 23. Otherwise the permission callback has to call it later.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //系统检测到已开启GPS定位服务,也检测是否已授权定位权限
            if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // The result arrives asynchronously in onRequestPermissionsResult. Until it
                    // does, wifi_name stays empty.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        OPEN_SET_REQUEST_CODE
                    )
                } else
                    initData()
        } else {
            //系统检测到未开启GPS定位服务
            Toast.makeText(context, "系统检测到未开启GPS定位服务,请开启", Toast.LENGTH_SHORT).show()
            // Closes the screen without reading Wi-Fi state, so the user must enable GPS and open
            // it again.
            finish()
        }
    }

    /**
     * 判断WIFI模式是否连接
     *
     * @param mContext
     * @return
     */
    private fun isWifi(mContext: Context): Boolean {
        // Returns true only when an active network exists and its type is Wi-Fi. No active
        // network, or a mobile network, gives false.
        val connectivityManager =
            mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetInfo = connectivityManager.activeNetworkInfo
        if (activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_WIFI) {
            LogUtil.e("WIFI连接成功")
            return true
        }
        LogUtil.e("WIFI无连接")
        return false
    }

    override fun onResume() {
        super.onResume()
    }

    private var type = ""
    // When Wi-Fi is disabled this only logs, so the name field stays blank and the user must type
    // or scan a network.
    fun initData() {
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager.isWifiEnabled) {
            LogUtil.e("--${wifiManager.isWifiEnabled}")
            getWifi()
        } else {
            LogUtil.e("--${wifiManager.isWifiEnabled}")
        }
    }

    private fun setViewClickListener() {
        back.setOnClickListener(this)
        see.setOnClickListener(this)
        change_network.setOnClickListener(this)
        confirm.setOnClickListener(this)
        toolbar_right.setOnClickListener(this)
        advanced.setOnClickListener(this)
        confirm3.setOnClickListener(this)
        remind_me.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                meshRole = 1
            } else {
                meshRole = 0
            }
        }
    }

    // Reads the current connection once into wifi1. Both blocks below run only while the active
    // network is Wi-Fi.
    private fun getWifi() {
        wifi1 = wifiManager.connectionInfo
        if (isWifi(context)) {
            var wifiIp: String = Formatter.formatIpAddress(wifiManager.dhcpInfo.gateway)
            LogUtil.e(wifiIp)
            LogUtil.e(wifi1.ssid)
            LogUtil.e(wifi1.bssid)
        }
        if (isWifi(context)) {
            // WifiInfo.ssid wraps UTF-8 names in double quotes, so "\"Office\"" becomes Office
            // before the prefix check.
            var s = wifi1.ssid.replace("\"", "")
            // If the phone is on a device hotspot, that network is disabled and dropped, and
            // wifi_name is not filled. This keeps a hotspot name from being offered as the target
            // network.
            if ((s.contains("YLSmart_", ignoreCase = true))) { //如果连接了设备wifi 就断掉wifi
                LogUtil.e("wifi连接了设备wifi  断掉wifi")
                val removeNetworkId = wifi1.networkId
                wifiManager.disableNetwork(removeNetworkId)
                var disconnect = wifiManager.disconnect()
                LogUtil.e("断掉wifi:" + disconnect.toString())
            } else {
                wifi_name.text =
                    Editable.Factory.getInstance().newEditable(wifi1.ssid.replace("\"", ""))
            }
        }
    }

    private var isadvanced = false
    private var issee = false
    // Handles every button registered in setViewClickListener. Each branch changes only its own
    // view state, except confirm, which navigates away.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back, R.id.exit -> {
                finish()
            }

            R.id.advanced -> {
                isadvanced = !isadvanced
                if (isadvanced) {
                    remind_me.visibility = View.VISIBLE
                } else {
                    remind_me.visibility = View.GONE
                }
            }
            R.id.confirm -> {//下一步
                val wifi_n = wifi_name.text.toString().trim()
                if (wifi_n.isEmpty()) {
                    Toast.makeText(context, "wifi名称不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    val wifi_p = wifi_pass.text.toString().trim()
                    // An empty password is accepted as is and forwarded. A non-empty one must be
                    // at least 8 characters after trimming, so "abc123" (6) shows a toast and
                    // nothing starts.
                    if (wifi_p.isEmpty()) {
                        // Both branches put the same three extras; only the target activity
                        // differs.
                        if (type == "ble") {
                            startActivity(Intent(context, BleAddEquipmentActivity::class.java).apply {
                                putExtra("wifi_name", wifi_name.text.toString().trim())
                                putExtra("wifi_pass", wifi_pass.text.toString().trim())
                                putExtra("meshRole", meshRole)
                            })
                        } else {
                            val it = Intent(context, EquipmentWifiManually2Activity::class.java)
                            it.putExtra("wifi_name", wifi_name.text.toString().trim())
                            it.putExtra("wifi_pass", wifi_pass.text.toString().trim())
                            it.putExtra("meshRole", meshRole)
                            startActivity(it)
                        }
                    } else {
                        val wifi_pp = wifi_pass.text.toString().trim()
                        if (wifi_pp.length < 8) {
                            Toast.makeText(context, "wifi密码不能少于八位", Toast.LENGTH_SHORT).show()
                        } else {
                            isyou = false
                            if (type == "ble") {
                                startActivity(Intent(context, BleAddEquipmentActivity::class.java).apply {
                                    putExtra("wifi_name", wifi_name.text.toString().trim())
                                    putExtra("wifi_pass", wifi_pass.text.toString().trim())
                                    putExtra("meshRole", meshRole)
                                })
                            } else {
                                val it = Intent(context, EquipmentWifiManually2Activity::class.java)
                                it.putExtra("wifi_name", wifi_name.text.toString().trim())
                                it.putExtra("wifi_pass", wifi_pass.text.toString().trim())
                                it.putExtra("meshRole", meshRole)
                                startActivity(it)
                            }
                        }
                    }
                }
            }
            R.id.change_network -> {
                netScan(1)
            }
            R.id.see -> {
                // issee is flipped first and then tested. The true state shows the plain-text
                // password with img_see_no, and the false state masks it with img_see.
                issee = !issee
                if (!issee) {
                    issee = false
                    see.setImageResource(R.mipmap.img_see)
                    wifi_pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Changing inputType resets the cursor, so it is moved back to the end. The
                    // trimmed length is never longer than the text, so the index stays in range.
                    wifi_pass.setSelection(wifi_pass.text.toString().trim().length)
                } else {
                    issee = true
                    see.setImageResource(R.mipmap.img_see_no)
                    wifi_pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    wifi_pass.setSelection(wifi_pass.text.toString().trim().length)
                }
            }
        }
    }

    // flag 1 means the user asked for the list: it opens the popup on success and allows one
    // retry. flag 0 does neither.
    fun netScan(flag: Int) {
        data.clear()
        wifiManager.startScan()
        val scanResults = wifiManager.scanResults
        val sortedMap: MutableMap<String, ScanResult> = HashMap()
        if (scanResults != null) {
            // Keeps one ScanResult per non-empty SSID, the one with the highest level. For one
            // SSID seen at -70 and then -50, -70 > -50 is false, so the -50 entry replaces it.
            // When the levels are equal, the later result wins.
            for (i in scanResults.indices) {
                //有的wifi名字返回的是空，也不用
                val key = scanResults.get(i).SSID!!
                val value = scanResults.get(i).level
                if (key.length > 0) {
                    val sb = sortedMap.get(key)
                    if (sb != null) {
                        if (sb.level > value) {
                            sortedMap.put(key, sb)
                        } else {
                            sortedMap.put(key, scanResults[i])
                        }
                    } else {
                        sortedMap.put(key, scanResults[i])
                    }
                }
            }
        }
        // The HashMap gives no order, so data is sorted afterwards.
        for (entry in sortedMap.entries) {
            data.add(entry.value)
        }
        if (data.size > 0) {
            // Compares o2 to o1 to get descending signal strength, e.g. -45 is placed before -60
            // and -80.
            var levelSort: Comparator<ScanResult> = Comparator { o1, o2 ->
                o2.level.compareTo(o1.level)
            }
            data.sortWith(levelSort)
            var iterator = data.iterator()
            while (iterator.hasNext()) {
                var value1 = iterator.next()
                // Drops any SSID containing "5G" in any case, for example "Home-5g". The iterator
                // is used so removal during the loop is allowed.
                if ((value1.SSID.contains("5G", ignoreCase = true))) {
                    iterator.remove()
                }
                if ((value1.SSID.contains("YLSmart_", ignoreCase = true))) {
                    LogUtil.e(value1.SSID + ":" + value1.level)
                }
            }
            if (flag == 1) {
                areaPopupWindow()
            }
        } else {
            Toast.makeText(this, "没有扫描到wifi", Toast.LENGTH_SHORT).show()
            // 只重试一次扫描
            if (flag == 1) {
                netScan(0)
            }
        }
    }


    // Builds a new PopupWindow on each call, listing data in a single-column grid anchored to the
    // back button.
    private fun areaPopupWindow() {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.popupwindow_wifi, null)
        val popupWindow = PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(contentView)
        val popupWidth = contentView.measuredWidth
        val popupHeight = contentView.measuredHeight
        val location = IntArray(2)
        val rv = contentView.findViewById<View>(R.id.rv_wifi_xz_list) as RecyclerView
        val layoutHeight = wifi_name.measuredHeight
        val layoutWidth = wifi_name.measuredWidth
        rv.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        // The adapter is given the same list object, so it shows whatever netScan left in data.
        val wifiadapter = Wifiadapter(data, context)
        rv.adapter = wifiadapter
        wifiadapter.setOnItemClickLitener(object : Wifiadapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                // ScanResult.SSID is not quote-wrapped the way WifiInfo.ssid is, so no stripping
                // is needed here.
                wifi_name.text = Editable.Factory.getInstance().newEditable(data[position].SSID)
            }
        })
        //设置popupwindow焦点（这样才能注册back事件）
        popupWindow.isFocusable = true
        // 点击外部隐藏popwindow
        popupWindow.isOutsideTouchable = true //点击提示框外 提示框消失
        // The back button's on-screen y becomes the vertical offset from the centre in
        // showAtLocation.
        back.getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        popupWindow.showAtLocation(back, Gravity.CENTER, 0, location[1])
        // Dims the activity to 60% while the popup is open. The dismiss listener set below returns
        // it to 1.0.
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1.0f)
            }
        })
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Changes the activity window's own attributes. Exactly 1f clears FLAG_DIM_BEHIND, and any
        // other value adds it, so 0.6f dims and 1.0f undims.
        val lp: WindowManager.LayoutParams = context.getWindow().getAttributes()
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.getWindow().setAttributes(lp)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for OPEN_SET_REQUEST_CODE proceeds. A denial or an empty result, which
        // happens when the request is cancelled, leaves the screen open with no Wi-Fi data loaded.
        if (requestCode == OPEN_SET_REQUEST_CODE && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            initData()
        }
    }


}
