/*
 * Pushes the Wi‑Fi name and password the user types to a device, over a TCP socket opened through
 * the device's own hotspot. initView reads the login preferences and intent extras, checks
 * location and permission, and initData puts the current SSID in the name field. Confirm either
 * reports diagnostics and posts handler message 0 at once, or first switches to the hotspot
 * "YLSmart_" plus the last six characters of id_2. It joins that hotspot with a WifiConfiguration
 * below API 29 and a WifiNetworkSpecifier request above. Message 0 checks the SSID and starts
 * socketThread, which connects to the gateway on port 8080 and posts message 1. Message 1 writes
 * the JSON from GetSocketData, and the first reply closes the socket and shows the success popup.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.PatternMatcher
import android.text.Editable
import android.text.InputType
import android.text.format.Formatter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.easysocket.EasySocket
import com.easysocket.config.DefaultMessageProtocol
import com.easysocket.config.EasySocketOptions
import com.easysocket.entity.OriginReadData
import com.easysocket.entity.SocketAddress
import com.easysocket.interfaces.conn.ISocketActionListener
import com.easysocket.interfaces.conn.SocketActionListener
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.WifiSwitch_Interface
import com.welvarix.hyzn.intelligent_office.utils.WifiSwitch_Presenter
import com.welvarix.hyzn.intelligent_office.utils.WifiUtils
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.Wifiadapter

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets

import org.json.JSONObject

/**
 * Implements WifiSwitch_Interface so the WifiSwitch_Presenter made in initData can report adapter
 * state changes through wifiSwitchState.
 */
class EquipmentWifiActivity : BaseActivity(), View.OnClickListener, WifiSwitch_Interface {
    /**
     * Keeps a reference to the activity so the anonymous listeners, the handler and the socket
     * thread can reach it as context.
     */
    var context = this

    public override fun getContentViewID(): Int = R.layout.activity_equipment_wifi

    /**
     * Order matters: the preferences and extras are read before any click can need piid or id_2,
     * and the click listeners are set before the location check. If GPS is off, finish() does not
     * return, so initData below still runs while the activity is closing.
     */
    public override fun initView() {
        // piid from these preferences has its last six characters sent as meshId and meshPass. It
        // must therefore hold at least six characters by the time GetSocketData runs.
        sharedPreferencesLogin = this.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        val textView: AppCompatTextView = findViewById(R.id.toolbar_title)
        textView.setText("设备配网")
        val checkBox: CheckBox = findViewById(R.id.remind_me)
        checkBox.setVisibility(View.GONE)
        // id_2 must have at least six characters, because its tail names the device hotspot. For
        // example "ABC123456789" gives "YLSmart_456789".
        id_2 = intent.getStringExtra("id")
        // A non-empty regionalId makes confirm switch to the device hotspot itself. It also makes
        // the success popup open the panel screen for this id.
        regionalId = intent.getStringExtra("regionalId")
        setViewClickListener()
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked. Reading the SSID and the scan results on current
        // Android requires location services to be on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //gps已开启
            if (Build.VERSION.SDK_INT >= 23) {
                // If the permission is already granted, nothing is requested and initData reads
                // the SSID straight away. Otherwise the answer arrives in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        OPEN_SET_REQUEST_CODE
                    )
                }
            }
        } else {

            Toast.makeText(context, "系统检测到未开启GPS定位服务,请开启", Toast.LENGTH_SHORT).show()
            finish()
        }
        initData()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Reads the SSID again once the location permission is granted, since the call from initData
     * may have run without it. wifiManager is already set by then, because initView calls initData
     * right after issuing the request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == OPEN_SET_REQUEST_CODE && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED && wifiManager!!.isWifiEnabled
        ) {
            getWifi()
        }
    }

    /**
     * Set only in initData. Every Wi‑Fi helper dereferences it with !!, so they must run after
     * initData.
     */
    var wifiManager: WifiManager? = null

    /**
     * When Wi‑Fi is off, only the state is logged: the name field stays empty and wifi stays null
     * until the permission callback or nothing fills it.
     */
    fun initData() {
        wifiSwitch_presenter = WifiSwitch_Presenter(this, this)
        wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager!!.isWifiEnabled) {
            LogUtil.e("--" + wifiManager!!.isWifiEnabled)
            getWifi()

        } else {
            LogUtil.e("--" + wifiManager!!.isWifiEnabled)
        }
    }

    /**
     * All buttons go to onClick. The checkbox is handled separately, and its state becomes
     * meshRole: checked gives 1, unchecked gives 0, and GetSocketData sends that value.
     */
    private fun setViewClickListener() {
        val backButton: AppCompatImageView = findViewById(R.id.back)
        backButton.setOnClickListener(this)
        val seeButton: AppCompatImageView = findViewById(R.id.see)
        seeButton.setOnClickListener(this)
        val change_networkButton: AppCompatTextView = findViewById(R.id.change_network)
        change_networkButton.setOnClickListener(this)
        val confirmButton: AppCompatTextView = findViewById(R.id.confirm)
        confirmButton.setOnClickListener(this)
        val toolbar_right: AppCompatTextView = findViewById(R.id.toolbar_right)
        toolbar_right.setOnClickListener(this)
        val tv_advanced: AppCompatTextView = findViewById(R.id.advanced)
        tv_advanced.setOnClickListener(this)
        var tv_confirm3: AppCompatTextView = findViewById(com.welvarix.hyzn.intelligent_office.R.id.confirm3)
        tv_confirm3.setOnClickListener(this)
        val remind_meBox: CheckBox = findViewById(R.id.remind_me)

        remind_meBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    meshRole = 1
                } else {
                    meshRole = 0
                }
            }
        })

    }


    /**
     * Connection info captured by getWifi. The regionalId path of confirm passes it to Ljwifi with
     * !!, so that path depends on getWifi having run.
     */
    private var wifi: WifiInfo? = null

    /**
     * Logs the gateway, SSID and BSSID, then fills the name field. WifiInfo wraps a UTF‑8 SSID in
     * double quotes, so they are stripped: "\"Office\"" becomes "Office".
     */
    private fun getWifi() {
        wifi = wifiManager!!.connectionInfo!!
        var gateway = Formatter.formatIpAddress(wifiManager!!.getDhcpInfo().gateway)
        LogUtil.e(gateway)
        var ssid = wifi!!.ssid
        LogUtil.e(ssid)
        var bssid = wifi!!.bssid
        LogUtil.e(bssid)

        val input: AppCompatEditText = findViewById(R.id.wifi_name)
        input.setText(Editable.Factory.getInstance().newEditable(ssid.replace("\"","")))
    }

    /**
     * Starts false to match the checkbox, which initView hides.
     */
    private var  isadvanced:Boolean=false
    /**
     * Tracks whether the password field shows plain text. It starts false, matching a masked
     * field.
     */
    private var issee = false
    override fun onClick(v: View) {


        when (v.id) {
            R.id.confirm3 -> {

                finish()

            }
            // Only hides or shows the checkbox. A checked box stays checked while hidden, so
            // meshRole keeps the value 1.
            R.id.advanced->{
                    isadvanced= !isadvanced
                    var  remind_meBox: CheckBox = findViewById(com.welvarix.hyzn.intelligent_office.R.id.remind_me)
                    if(isadvanced){
                        remind_meBox.setVisibility(View.VISIBLE)
                    }else{
                        remind_meBox.setVisibility(View.GONE)
                    }
            }
            R.id.back -> finish()
            // State 1 tells netScan to open the list popup once it has results.
            R.id.change_network -> netScan(1)


            // Each toggle swaps the eye icon and the input type. The cursor is then moved to the
            // end of the trimmed text, so with trailing spaces it lands before them.
            R.id.see -> {
                issee = !issee
                if (issee) {
                    val imageView: AppCompatImageView = findViewById(R.id.see)
                    imageView!!.setImageResource(R.mipmap.img_see)
                    val input: AppCompatEditText = findViewById(R.id.wifi_pass)
                    //显示密码
                    input.setInputType(
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    )
                    val pin_code: AppCompatEditText = findViewById(R.id.wifi_pass)
                    pin_code.setSelection(pin_code.text.toString().trim().length)
                } else {
                    val imageView: AppCompatImageView = findViewById(R.id.see)
                    imageView!!.setImageResource(R.mipmap.img_see_no)
                    val input: AppCompatEditText = findViewById(R.id.wifi_pass)
                    //隐藏密码
                    input.setInputType(
                        InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_VARIATION_PASSWORD
                    )
                    val pin_code: AppCompatEditText = findViewById(R.id.wifi_pass)
                    pin_code.setSelection(pin_code.text.toString().trim().length)
                }

            }
            R.id.toolbar_right -> {

            }
            // Without regionalId, the user must already be on the device hotspot: diagnostics and
            // a silent scan run, then message 0 checks the SSID. With regionalId, the password
            // must be empty or at least eight characters, the WPA2 passphrase minimum. A
            // seven-character password only shows the toast.
            R.id.confirm -> {
                if (regionalId.isNullOrEmpty()) {
                        getNetState()
                        monitorSignal()
                        netScan(0)
                        seedData()
                } else {
                    var  input: AppCompatEditText = findViewById(R.id.wifi_pass)
                    if (input.text.toString().trim().isEmpty()) {
                        Ljwifi(wifi!!)
                    } else {
                        if (input.text.toString().trim().length >= 8) {
                            Ljwifi(wifi!!)
                        } else {
                            Toast.makeText(context, "wifi密码不能少于八位", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
            else -> {
            }
        }
    }


    /**
     * Saved configurations keep the SSID in quotes, so the name is compared in quoted form. It
     * returns the first match, or null when wifiManager is unset or nothing matches.
     */
    private fun isExsits(SSID: String): WifiConfiguration? {
        if (wifiManager != null) {
            val existingConfigs = wifiManager!!.configuredNetworks
            for (existingConfig in existingConfigs) {
                if (existingConfig.SSID == "\"" + SSID + "\"") {
                    return existingConfig
                }
            }
        }
        return null
    }

    /**
     * Disables and disconnects the network captured in wifi before joining the hotspot. The SSID
     * and gateway logged here are read after that disconnect.
     */
    private fun Ljwifi(wifi: WifiInfo) {
        var netId = wifi.networkId

        wifiManager!!.disableNetwork(netId)
        var dd = wifiManager!!.disconnect()
        LogUtil.e("$dd")
        val wifiInfo = wifiManager!!.connectionInfo!!
        //获取ssid(当前wifi名称)
        val ssid = wifiInfo.ssid
        var gateway = Formatter.formatIpAddress(wifiManager!!.getDhcpInfo().gateway)
        LogUtil.e("$ssid : $gateway")
        LogUtil.e("YLSmart_" + id_2!!.substring(id_2!!.length - 6))
        connection(wifi)
    }


    /**
     * From API 29 on, the network request in Ljwifi() is used. Below it, a saved hotspot
     * configuration is enabled and seedData follows at once. Otherwise an open configuration is
     * added, enabled and reconnected, WifiUtils.connect is tried, and then the diagnostics, a
     * silent scan and seedData run. seedData waits one second before the SSID check.
     */
    private fun connection(wifi: WifiInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Ljwifi()
        } else {

            val wcgID: WifiConfiguration? = isExsits("YLSmart_" + id_2!!.substring(id_2!!.length - 6))


            if (wcgID !== null) {
                val enable: Boolean = wifiManager!!.enableNetwork(wcgID.networkId, true)
                LogUtil.e("enableNetwork status enable=$enable")
                seedData()
            } else {
                val netId: Int = wifiManager!!.addNetwork(
                    createWifiConfig(
                        "YLSmart_" + id_2!!.substring(id_2!!.length - 6),
                        "", WIFICIPHER_NOPASS
                    )
                )
                val enable: Boolean = wifiManager!!.enableNetwork(netId, true)
                LogUtil.e("enableNetwork status enable=$enable")
                val rr = wifiManager!!.reconnect()
                LogUtil.e("$enable")
                LogUtil.e("$rr")

                val ee =
                    WifiUtils.connect("YLSmart_" + id_2!!.substring(id_2!!.length - 6), "")
                LogUtil.e("$ee")

                getNetState()
                monitorSignal()
                netScan(0)
                seedData()

            }

        }

    }


    /**
     * Same steps as connection for the user's own network, but it never calls seedData. It relies
     * on wifiName and wifiPass, which only GetSocketData sets, so it must run after GetSocketData.
     */
    private fun connection2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Ljwifi2()
        } else {


            val wcgID: WifiConfiguration? = isExsits(wifiName)


            if (wcgID !== null) {
                val enable: Boolean = wifiManager!!.enableNetwork(wcgID.networkId, true)
                LogUtil.e("enableNetwork status enable=$enable")
            } else {
                val netId: Int = wifiManager!!.addNetwork(
                    createWifiConfig(
                        wifiName,
                        wifiPass, WIFICIPHER_NOPASS
                    )
                )
                val enable: Boolean = wifiManager!!.enableNetwork(netId, true)
                LogUtil.e("enableNetwork status enable=$enable")
                val rr = wifiManager!!.reconnect()
                LogUtil.e("$enable")
                LogUtil.e("$rr")

                val ee =
                    WifiUtils.connect(wifiName, wifiPass)
                LogUtil.e("$ee")
            }

        }

    }


    /**
     * When a saved configuration exists, a fresh open one is added and enabled. Otherwise a
     * request is made that matches any SSID starting with the hotspot name and drops the INTERNET
     * capability, so a network without internet qualifies. The system asks the user to pick the
     * network before onAvailable runs.
     */
    private fun Ljwifi() {

        val wcgID: WifiConfiguration? = isExsits("YLSmart_"+ id_2!!.substring(id_2!!.length - 6))


        if (wcgID !== null) {
            val netId: Int = wifiManager!!.addNetwork(
                createWifiConfig(
                    "YLSmart_"+ id_2!!.substring(id_2!!.length - 6),
                    "", WIFICIPHER_NOPASS
                )
            )
            val enable: Boolean = wifiManager!!.enableNetwork(netId, true)
            LogUtil.e("enableNetwork status enable=$enable")
        } else {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsidPattern(PatternMatcher("YLSmart_"+ id_2!!.substring(id_2!!.length - 6), PatternMatcher.PATTERN_PREFIX))
                .build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
            val connectivityManager = applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    LogUtil.e("-----------------------")
                    // Binding routes the socket's traffic through the hotspot rather than the
                    // default network. The socket is connected only later in socketThread, so the
                    // bind comes first as it must.
                    network.bindSocket(socket)
                    seedData()
                }

                override fun onUnavailable() {
                    LogUtil.e("---1111111111111111111111111-----")
                }
            })
        }
    }

    /**
     * Same as Ljwifi() for the typed network, with the password given as a WPA2 passphrase. Its
     * callbacks do nothing, so no socket is bound and no message is posted.
     */
    private fun Ljwifi2() {

        val wcgID: WifiConfiguration? = isExsits(wifiName)


        if (wcgID !== null) {
            val netId: Int = wifiManager!!.addNetwork(
                createWifiConfig(
                    wifiName,
                    wifiPass, WIFICIPHER_NOPASS
                )
            )
            val enable: Boolean = wifiManager!!.enableNetwork(netId, true)
            LogUtil.e("enableNetwork status enable=$enable")
        } else {
            val specifier = WifiNetworkSpecifier.Builder()
                .setSsidPattern(PatternMatcher(wifiName,PatternMatcher.PATTERN_PREFIX))
                .setWpa2Passphrase(wifiPass)
                .build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
            val connectivityManager = applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)

                }


                override fun onUnavailable() {

                }
            })
        }
    }

    /**
     * Message 0 is handled on the thread that owns handler, where the SSID check and the socket
     * start happen.
     */
    private fun seedData() {
        val msg = Message()
        msg.what = 0
        handler.sendMessage(msg)
    }

    /**
     * One socket serves the whole activity: Ljwifi may bind it, socketThread connects it and
     * closes it after the first reply, and message 0 checks it.
     */
    private var socket: Socket = Socket()

    // === socket 会话建立 ===
    private fun initEasySocket() {
        // socket配置
        val options = EasySocketOptions.Builder()
            // 主机地址
            .setSocketAddress(SocketAddress(getip(), 8080))
            .setReaderProtocol(DefaultMessageProtocol()) // 接收的字节格式解析
            .build()
        // Connects to the same gateway address and port that socketThread uses, reading replies
        // with DefaultMessageProtocol framing.
        EasySocket.getInstance()
            // 创建连接
            .createConnection(options, context)
            // 建立连接
            .connect()
    }


    /**
     * Type codes for createWifiConfig. Every call shown passes WIFICIPHER_NOPASS, which is 0.
     */
    private var WIFICIPHER_NOPASS = 0
    private val WIFICIPHER_WEP = 1
    private val WIFICIPHER_WPA = 2
    /**
     * Clears all the bit sets and quotes the SSID, then removes and saves away any stored
     * configuration with that SSID so the caller adds a fresh one. Type 0 sets only KeyMgmt NONE
     * and ignores Password. Type 1 stores a quoted WEP key in slot 0, and type 2 sets WPA‑PSK with
     * TKIP and CCMP. Example: ("YLSmart_456789", "", 0) gives SSID "\"YLSmart_456789\"" with open
     * key management.
     */
    private fun createWifiConfig(SSID: String, Password: String?, Type: Int): WifiConfiguration {
        val config = WifiConfiguration()
        config.allowedAuthAlgorithms.clear()
        config.allowedGroupCiphers.clear()
        config.allowedKeyManagement.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        config.SSID = "\"" + SSID + "\""
        val tempConfig = isExist(SSID)
        if (tempConfig != null) {
            wifiManager!!.removeNetwork(tempConfig.networkId)
            wifiManager !!.saveConfiguration()
        }
        if (Type == WIFICIPHER_NOPASS) { // WIFICIPHER_NOPASS
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else if (Type == WIFICIPHER_WEP) { // WIFICIPHER_WEP
            config.hiddenSSID = true
            config.wepKeys[0] = "\"" + Password + "\""
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.wepTxKeyIndex = 0
        } else if (Type == WIFICIPHER_WPA) { // WIFICIPHER_WPA
            config.preSharedKey = "\"" + Password + "\""
            config.hiddenSSID = true
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.status = WifiConfiguration.Status.ENABLED
        }
        return config
    }

    /**
     * Matches isExsits, but dereferences wifiManager without a null check.
     */
    fun isExist(ssid: String): WifiConfiguration? {
        val existingConfigs: List<WifiConfiguration> = wifiManager!!.getConfiguredNetworks()
        for (existingConfig in existingConfigs) {
            if (existingConfig.SSID == "\"" + ssid + "\"") {
                return existingConfig
            }
        }
        return null
    }

    /**
     * Deduplicated scan list shared with the popup adapter. Item clicks index into it by position,
     * and netScan clears and refills it.
     */
    private var data: MutableList<ScanResult> = mutableListOf<ScanResult>()

    /**
     * startScan is asynchronous, so getScanResults returns the latest cached results, which may
     * predate this call. Entries with an empty SSID are skipped, and each SSID keeps its strongest
     * level. Example: "Office" at -70 and at -55 dBm keeps -55. Results are sorted strongest
     * first; state 1 opens the popup, and an empty list only shows a toast.
     */
    fun netScan(state: Int) {  //获取扫描结果
        data.clear()
        //  开始扫描网络
        wifiManager!!.startScan()
        //  得到扫描结果
        val datas: List<ScanResult> = wifiManager!!.getScanResults()
        var tempData: HashMap<String, ScanResult> = HashMap<String, ScanResult>()

        for (i in datas.indices) {
            var wifiSSID: String = datas.get(i).SSID
            var wifiLevel: Int = datas.get(i).level
            if (wifiSSID.length > 0) {
                var oldLevel: ScanResult? = tempData.get(wifiSSID)
                if (oldLevel != null) {
                    // On equal levels the later entry replaces the stored one.
                    if (oldLevel !!.level > wifiLevel) {
                        // 旧数据电平更高, 不覆盖
                        tempData.put(oldLevel.SSID, oldLevel)
                    } else {
                        // 覆盖原有的数据, 同名 WiFi, 电平高的显示
                        tempData.put(datas.get(i).SSID, datas.get(i))
                    }
                } else {
                    // 没有重名的
                    tempData.put(datas.get(i).SSID, datas.get(i))
                }
            }
        }
        for ((key, value) in tempData) {
            data.add(value) //这是过滤掉了 名字相同的wifi

        }
        if (data.size > 0) {
            // Comparing item2 to item1 sorts in descending order, so -40 comes before -65.
            data.sortWith { item1, item2 -> item2.level.compareTo(item1.level) }
            for (i in data) {
                LogUtil.e(i.SSID + ":" + i.level)
            }
            if (state == 1) {
                areaPopupWindow()

            }
        } else {

            Toast.makeText(this, "没有扫描到wifi", Toast.LENGTH_SHORT).show()
        }
    }

    //打开网络
    fun openNet() {
        if (!wifiManager!!.isWifiEnabled()) {
            wifiManager!!.setWifiEnabled(true)
        }
    }

    //关闭网络
    fun closeNet() {
        if (wifiManager!!.isWifiEnabled()) {
            wifiManager!!.setWifiEnabled(false)
        }
    }

    //获取WiFi状态
    fun getNetState() {
        // Only logs the state. WIFI_STATE_UNKNOWN and any other value leave the text empty.
        var wifiState: Int = wifiManager!!.getWifiState()
        var stateInfo: String = ""
        when (wifiState) {
            WifiManager.WIFI_STATE_DISABLED -> stateInfo = "DISABLED"
            WifiManager.WIFI_STATE_DISABLING -> stateInfo = "DISABLING"
            WifiManager.WIFI_STATE_ENABLED -> stateInfo = "ENABLED"
            WifiManager.WIFI_STATE_ENABLING -> stateInfo = "ENABLING"
            WifiManager.WIFI_STATE_UNKNOWN -> {
            }
            else -> {
            }
        }
        LogUtil.e("网络状态：$stateInfo")
    }

    //WiFi信号检测
    fun monitorSignal() {
        // Buckets the current RSSI in dBm. For example, -65 falls in the second band ("fairly
        // good") and -85 in the fourth ("poor"). Positive values and anything below -100 fall
        // through to "no signal".
        var wifilevel: Int = 0
        var strength: String = ""
        val info: WifiInfo = wifiManager!!.connectionInfo
        wifilevel = info.rssi //获取wifi信号强度dBm
        wifilevel = info.rssi
        if (wifilevel <= 0 && wifilevel >= -50) {
            strength = "信号最好"
        } else if (wifilevel < -50 && wifilevel >= -70) {
            strength = "信号较好"
        } else if (wifilevel < -70 && wifilevel >= -80) {
            strength = "信号一般"
        } else if (wifilevel < -80 && wifilevel >= -100) {
            strength = "信号差"
        } else {
            strength = "无信号"
        }
        LogUtil.e("信号强度：$strength")
    }

    /**
     * WiFi实时状态
     */
    override fun wifiSwitchState(state: Int) {
        // The codes follow the log texts: 0 opening, 1 opened, 2 closing, 3 closed. Only 3 acts:
        // it shows a toast and finishes the screen, because no part of the flow works without
        // Wi‑Fi.
        when (state) {
            2 -> {
                LogUtil.e("WiFi 正在关闭")
            }
            3 -> {
                LogUtil.e("WiFi 已经关闭")
                Toast.makeText(this,"WiFi 已经关闭",Toast.LENGTH_SHORT).show()
                finish()
            }
            0 -> {
                LogUtil.e("WiFi 正在打开")
            }
            1 -> {
                LogUtil.e("WiFi 已经打开")

            }
        }


    }


    /**
     * Lists data in a one-column grid, and a tap fills the name field with the raw SSID.
     * ScanResult SSIDs carry no quotes, unlike the one getWifi strips. With CENTER gravity the y
     * offset counts from the screen centre, so the popup sits lower by the back button's screen y.
     * It is focusable and dismisses on an outside touch, and the dismiss listener restores the dim
     * set by backgroundAlpha(0.6f).
     */
    private fun areaPopupWindow() {
        //获取自定义布局文件的视图
        val customView: View = LayoutInflater.from(context).inflate(R.layout.popupwindow_wifi, null)

        val popupWindow: PopupWindow = PopupWindow(
            customView,  //自定义布局
            ViewGroup.LayoutParams.WRAP_CONTENT,  //宽度
            ViewGroup.LayoutParams.WRAP_CONTENT
        ) //高度

        //测量宽高
        CommonUtil.measureWidthAndHeight(customView)
        val width: Int = customView.getMeasuredWidth()
        val height: Int = customView.getMeasuredHeight()
        val xy: IntArray = IntArray(2)
        val rv_wifi_xz_list: RecyclerView = customView.findViewById(R.id.rv_wifi_xz_list)
        val accountPasView: AppCompatEditText = findViewById(R.id.wifi_name)

        val widths: Int = accountPasView.getMeasuredWidth()
        val heights: Int = accountPasView.getMeasuredHeight()
        //适配器
        rv_wifi_xz_list.setLayoutManager(GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false))
        val adapter: Wifiadapter = Wifiadapter(data, context)
        rv_wifi_xz_list.setAdapter(adapter)
        adapter.setOnItemClickLitener(object : Wifiadapter.onRecyclerViewItemClick {
            override fun onItemClick(view: View?, position: Int) {
                popupWindow.dismiss()
                val accountPasView: AppCompatEditText = findViewById(R.id.wifi_name)
                accountPasView.setText(Editable.Factory.getInstance().newEditable(data.get(position).SSID))


            }
        })
        //设置PopupWindow的焦点
        popupWindow.setFocusable(true)

        //设置点击其他区域，popWindow消失
        popupWindow.setOutsideTouchable(true)
        val back: AppCompatImageView = findViewById(R.id.back)
        back.getLocationOnScreen(xy)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style)

        popupWindow.showAtLocation(back, Gravity.CENTER, 0, xy!![1])
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            backgroundAlpha(1f)

        })
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = context.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * Reads the views, so it must run on the main thread, which is why handler message 1 calls it
     * before starting the writer thread. It also stores wifiName and wifiPass for connection2 and
     * Ljwifi2. With name "Office", password "12345678" and the checkbox off, it produces
     * {"cmd":3,"target":0,"data":{"subcmd":0,"wifiName":"Office","wifiPass":"12345678","meshId":<last
     * six of piid>,"meshRole":0,"meshPass":<same>,"product":piid}}.
     */
    internal fun GetSocketData(): String {
        var object2 = JSONObject()
        var object3 = JSONObject()
        var accountPasView: AppCompatEditText = findViewById(R.id.wifi_name)
        wifiName = accountPasView.text.toString().trim()
        accountPasView  = findViewById(R.id.wifi_pass)
        wifiPass = accountPasView.text.toString().trim()

        object3.put("subcmd", 0)
        accountPasView  = findViewById(R.id.wifi_name)
        object3.put("wifiName", accountPasView.text.toString().trim())
        accountPasView  = findViewById(R.id.wifi_pass)
        object3.put("wifiPass", accountPasView.text.toString().trim())
        object3.put("meshId",  piid!!.substring(piid!!.length - 6)  )
        object3.put("meshRole",  meshRole)
        object3.put("meshPass",  piid!!.substring(piid!!.length - 6)  )
        object3.put("product", piid!!)
        object2.put("cmd", 3)
        object2.put("target", 0)
        object2.put("data", object3)

        return object2.toString()
    }

    /**
     * The safe call skips the presenter when initData never created it.
     */
    public override fun onDestroy() {
        super.onDestroy()
        wifiSwitch_presenter?.onDestroy()
    }


    /**
     * The same code is sent with the permission request and checked in onRequestPermissionsResult.
     */
    private val OPEN_SET_REQUEST_CODE = 100
    private var meshRole = 0
    private var wifiName: String = ""
    private var wifiPass: String = ""
    private var id_2: String? = null
    private var regionalId: String? = null
    private var token: String? = null
    private var piid: String? = null
    // 检测WIFI状态
    private var wifiSwitch_presenter: WifiSwitch_Presenter? = null
    /**
     * The socket's raw stream, used by the reader loop in socketThread and closed after the first
     * reply.
     */
    internal var inputStream: InputStream? = null


    /**
     * Both streams are set in socketThread after the connect succeeds. Message 1 writes to
     * mBufferOutputStream, so it is posted only after they exist.
     */
    internal var mBufferOutputStream: BufferedOutputStream? = null
    internal var mBufferInputStream: BufferedInputStream? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null


    /**
     * 设备配网反馈线程
     */
    var socketThread: Runnable = object : Runnable {
        // Connects to the gateway on 8080 with Nagle disabled and 8 KB buffers, then posts message
        // 1 so the payload is sent. If the connect fails, a toast shows and the read loop ends on
        // the first IOException.
        override fun run() {
            val msg1 = Message()
            try {
                LogUtil.e("----------------------------2")
                socket.connect(
                    InetSocketAddress(
                        getip(),
                        8080
                    )
                )
                socket.setTcpNoDelay(true)
                socket.setSendBufferSize(1024 * 8)
                socket.setReceiveBufferSize(1024 * 8)
                mBufferInputStream =
                    BufferedInputStream(socket.getInputStream())
                mBufferOutputStream =
                    BufferedOutputStream(socket.getOutputStream())
                msg1.what = 1
                handler.sendMessage(msg1)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.e("配网失败")
                runOnUiThread { Toast.makeText(context, "配网失败", Toast.LENGTH_SHORT).show() }
            }

            // Blocks for a reply of up to 1024 bytes, and end of stream (-1) ends the loop. Any
            // reply is logged, then the stream and socket are closed and the success popup and
            // toast are shown on the UI thread. The next pass then fails on the closed socket, and
            // that IOException ends the loop.
            while (true) {
                try {
                    val bytes = ByteArray(1024)
                    inputStream = socket.getInputStream()
                    val len = inputStream !!.read(bytes)
                    if (len < 0) break
                    LogUtil.e(String(bytes, 0, len))
                    inputStream !!.close()
                    socket.close()
                    this@EquipmentWifiActivity.runOnUiThread {
                        showQuitePopup()
                        Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: IOException) {
                    break
                }

            }
        }
    }

    /**
     * 获取网关ip
     */
    fun getip(): String {
        var gateway = Formatter.formatIpAddress(wifiManager!!.getDhcpInfo().gateway)
        LogUtil.e(gateway)

        return gateway
    }


    /**
     * Created with the no-argument constructor, so it runs on the thread that builds the activity,
     * the main thread. Message 0 starts the exchange and message 1 sends the payload.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    LogUtil.e("断开")
                    LogUtil.e("----------------------------断开")
                    try {
                        // Blocks the main thread for one second before reading the SSID that
                        // decides whether the exchange can start.
                        Thread.sleep(1000)
                    } catch (e: Exception) {
                    }

                    val address = wifiManager!!.connectionInfo!!.ssid
                    // Any SSID containing "YLSmart_" counts, including the quoted form WifiInfo
                    // returns. Any other network gets a toast and the hotspot hint popup.
                    if (address.contains("YLSmart_")){
                        // isConnected stays true once the socket has ever connected, even after
                        // close. A later message 0 after a finished exchange therefore takes the
                        // shutdownInput branch. On a live socket, shutdownInput makes the blocked
                        // read return -1, which ends the reader loop.
                        if (!socket.isConnected) {
                            LogUtil.e("----------------------------1")
                            Thread(socketThread).start()
                        }else{
                            try {
                                socket.shutdownInput()
                            } catch (e: IOException) {
                                LogUtil.e(e.message.toString())
                                e.printStackTrace()
                            }
                        }
                    } else{
                        Toast.makeText(context, "网络没有切换", Toast.LENGTH_SHORT).show()
                        showQuitePopup2()
                    }

                }
                1 -> { // 连接成功

                    LogUtil.e("----------------------------连接")
                    LogUtil.e("连接")
                    // The payload is built here on the main thread, because it reads views. Only
                    // the write moves to a new thread, since network I/O on the main thread is
                    // refused.
                    val msg = GetSocketData()
                    object : Thread() {
                        override fun run() {
                            try {
                                mBufferOutputStream!!.write(
                                    msg.toByteArray(StandardCharsets.UTF_8),
                                    0,
                                    msg.toByteArray(
                                        StandardCharsets.UTF_8
                                    ).size
                                )
                                mBufferOutputStream!!.flush()

                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                    }.start()
                }
            }

            /**
             * 请求结果回调
             */

            val result = msg.data.getString("value")
            // Runs after every message. The messages posted in this activity carry no "value" key,
            // so this logs null.
            LogUtil.e("请求结果为-->$result")
        }
    }

    /**
     * Shown when message 0 finds a network other than the hotspot. The text names the hotspot to
     * forget before trying again. Both buttons dismiss, which restores the dim through the
     * listener, and then finish.
     */
    fun showQuitePopup2() {

        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val mPopupWindow: PopupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tv_tips: TextView = contentView.findViewById(R.id.tips)
        val cancel_rb: RadioButton = contentView.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = contentView.findViewById(R.id.save_rb)

        tv_tips.setText("去wifi界面删除: YLSmart_"+ id_2!!.substring(id_2!!.length - 6)+" 这个已记住的热点，再重新设备配网"  )
        save_rb.setTextColor(resources.getColor(com.welvarix.hyzn.intelligent_office.R.color.red))
        save_rb.setText("同意")
        cancel_rb.setText("拒绝")
        cancel_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mPopupWindow.dismiss()
                mPopupWindow.dismiss()
                finish()
            }
        })
        save_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mPopupWindow.dismiss()
                finish()

            }
        })

        mPopupWindow.update()
        //设置空的背景
        mPopupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        //设置动画效果
        mPopupWindow.setAnimationStyle(R.style.camera)

        mPopupWindow.showAtLocation(tv_tips, Gravity.CENTER, 0, 0)
        //0.6的透明度
        backgroundAlpha(0.6f)
        //弹窗消失的监听事件
        mPopupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            //透明度恢复成1
            backgroundAlpha(1f)

        })
    }

    /**
     * Shown after the device replies. Reject only finishes. Agree finishes and, when regionalId is
     * set, opens MyControllerPanelEquipmentActivity with that id as "id"; finish() is not
     * immediate, so the start still runs.
     */
    fun showQuitePopup() {

        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val mPopupWindow: PopupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tv_tips: TextView = contentView.findViewById(R.id.tips)
        val cancel_rb: RadioButton = contentView.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = contentView.findViewById(R.id.save_rb)

        tv_tips.setText("WiFi信息已发送成功，请退出界面")
        save_rb.setTextColor(resources.getColor(com.welvarix.hyzn.intelligent_office.R.color.red))
        save_rb.setText("同意")
        cancel_rb.setText("拒绝")
        cancel_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mPopupWindow.dismiss()
                mPopupWindow.dismiss()
                finish()
            }
        })
        save_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mPopupWindow.dismiss()

                finish()
                if (!regionalId.isNullOrEmpty()) {
                    val intent = Intent(context, MyControllerPanelEquipmentActivity::class.java)
                    intent.putExtra("id", regionalId)
                    startActivity(intent)
                }
            }
        })

        mPopupWindow.update()
        //设置空的背景
        mPopupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        //设置动画效果
        mPopupWindow.setAnimationStyle(R.style.camera)

        mPopupWindow.showAtLocation(tv_tips, Gravity.CENTER, 0, 0)
        //0.6的透明度
        backgroundAlpha(0.6f)
        //弹窗消失的监听事件
        mPopupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            //透明度恢复成1
            backgroundAlpha(1f)

        })
    }





    /**
     * Callbacks for the EasySocket connection. On connect, the GetSocketData JSON is sent as bytes
     * in the platform default charset, and replies are only logged.
     */
    private val socketActionListener: ISocketActionListener = object : SocketActionListener() {
        // 服务连接成功
        override fun onSocketConnSuccess(socketAddress: SocketAddress) {
            super.onSocketConnSuccess(socketAddress)
            LogUtil.e("连接成功")
            val msg = GetSocketData()
            // toByteArray here uses Kotlin's default UTF‑8, the same encoding as the raw socket
            // path in message 1.
            EasySocket.getInstance().upMessage(msg.toByteArray())

        }

        // 服务收到消息
        override fun onSocketResponse(socketAddress: SocketAddress, originReadData: OriginReadData) {
            super.onSocketResponse(socketAddress, originReadData)
            LogUtil.e("socket监听器收到数据=${originReadData.bodyString}")

        }
    }


}
