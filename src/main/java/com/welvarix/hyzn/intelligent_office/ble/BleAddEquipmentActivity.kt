/*
 * Provisions a Bluetooth LE device onto Wi-Fi and binds it to a project, all from one screen. The
 * first time the window gains focus, it checks the Bluetooth adapter, location permission and GPS,
 * then scans for a device whose name contains "YLSmart_", connects, subscribes to notifications
 * and writes a JSON message carrying the Wi-Fi name, password, mesh role and piid. The device
 * replies in notification packets; the first byte of each packet marks whether the transfer has
 * ended. The assembled reply gives a mac and a model, which are posted to the server to bind the
 * device. The shared field steps records which of the five status rows (tv2 to tv6) is in
 * progress, so a 60-second countdown can mark that row failed when time runs out. Results appear
 * in popups that dim the window, and BLE resources are released in onDestroy.
 */
package com.welvarix.hyzn.intelligent_office.ble

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.ble.comm.CarScreen
import com.welvarix.hyzn.intelligent_office.ble.comm.ObserverManager
import com.welvarix.hyzn.intelligent_office.ble.fastble.BleManager
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleGattCallback
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleNotifyCallback
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleScanCallback
import com.welvarix.hyzn.intelligent_office.ble.fastble.callback.BleWriteCallback
import com.welvarix.hyzn.intelligent_office.ble.fastble.data.BleDevice
import com.welvarix.hyzn.intelligent_office.ble.fastble.exception.BleException
import com.welvarix.hyzn.intelligent_office.ble.fastble.scan.BleScanRuleConfig
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.TimeUtil
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentEspBean
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.android.synthetic.main.activity_ble_add_equipment.*
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject

/**
 * getContentViewID names the layout whose views the synthetic properties refer to, such as
 * toolbar_title, tv2 to tv6, back and stopBtn2; the back and stopBtn2 clicks arrive through this
 * class's onClick.
 */
class BleAddEquipmentActivity : BaseActivity(), View.OnClickListener {
    /**
     * Alias for this activity, used inside anonymous callbacks and helpers where an explicit
     * Activity or Context is needed.
     */
    private val context: BleAddEquipmentActivity = this

    /**
     * Prefs file "login_info" supplies token and piid; the editor below writes EquipmentId and
     * EquipmentIdTime after a successful bind.
     */
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Read once in initView with a default of ""; httpRequest applies !! to it when adding the
     * token header.
     */
    private var token: String? = null
    private lateinit var operatingAnim: Animation


    /**
     * The Wi-Fi name and password come from intent extras and default to "" when absent;
     * GetSocketData sends them to the device unchanged.
     */
    private lateinit var wifi_name: String
    private lateinit var wifi_pass: String
    /**
     * Mesh role from the intent, 0 when the extra is missing; piid comes from prefs and is sent
     * both to the device and to the server.
     */
    private var meshRole = 0
    private var piid: String? = null

    /**
     * Shown while a connection attempt is running, and dismissed on success, failure or
     * disconnect.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Request code for the location-settings screen, matched in onActivityResult.
     */
    private val REQUEST_CODE_OPEN_GPS = 1
    /**
     * Request code for the runtime location permission, matched in onRequestPermissionsResult.
     */
    private val REQUEST_CODE_PERMISSION_LOCATION = 2

    /**
     * All traffic goes through this service: writes to WriteUUID, notifications from ReadUUID.
     */
    private val ServiceUUID = "000000ff-0000-1000-8000-00805f9b34fb"
    private val WriteUUID = "0000ff02-0000-1000-8000-00805f9b34fb"
    private val ReadUUID = "0000ff03-0000-1000-8000-00805f9b34fb"
    private val KEY_DATA = "key_data"
    /**
     * A notification packet whose first byte equals this value ends a reply; the remaining bytes
     * of every packet are payload.
     */
    private val TransmitComplete = 0x06//传输结束
    private var receive = ArrayList<Byte>()
    /**
     * Holds payload bytes from notifications until a TransmitComplete packet arrives, then is
     * decoded and cleared.
     */
    private var receive3 = ArrayList<Byte>()
    /**
     * Collects every chunk ever written, only so the write callback can log the text; nothing here
     * clears it.
     */
    private var receive2 = ArrayList<Byte>()
    /**
     * True while the activity is resumed; handler2 ignores countdown ticks while it is false, and
     * setTime reads it only once when it starts.
     */
    private var issan = true
    /**
     * Current stage: 2 scanning, 3 connecting, 4 sending, 5 receiving, 6 binding failed, 7 bound.
     * handler2 uses it on the final tick to choose which row to mark failed.
     */
    private var steps = 0
    /**
     * Resend counter for the countdown thread: each second it drops by one while above 5, and at
     * exactly 5 it is reset to 0 and the provisioning message is written again. For example, a
     * value of 8 becomes 7, 6 and then 5, so the resend happens on the third tick.
     */
    private var dtat = 0
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Makes the permission check and the countdown start only on the first window focus, not on
     * every return to the screen.
     */
    private var isinit: Boolean = true
    /**
     * Set when the first matching device is found; it stops further matches in onScanning and
     * switches handler2 from "no device" handling to per-step failure handling.
     */
    private var isone = false

    /**
     * Each change reported by CarScreen is forwarded to runnable with the same index.
     */
    private val carScreen = CarScreen(object :CarScreen.CharCodeListener{
        override fun OnCharCodeChanged(index: Int, content: String?) {
            runnable(index)
        }
    })

    /**
     * For index 0 to 3, writes the packet CarScreen builds for index+1 to bleDevice2, so a chain
     * of callbacks starting at 0 requests packets 1 to 4 and then stops; bleDevice2 must already
     * hold the connected device.
     */
    private fun runnable(index:Int){
        if (index<4){
            BleManager.getInstance().write(
                bleDevice2,
                ServiceUUID,
                WriteUUID,
                carScreen.MakeGetShowCharCodePacket(index+1),
                bleWriteCallback
            )
        }
    }

    /**
     * Reads token and piid, configures the BleManager singleton and reads the Wi-Fi extras. It
     * does no scanning; that waits for the first window focus.
     */
    override fun initView() {
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")

        toolbar_title.text = "蓝牙配网"
        toolbar_right.visibility = View.GONE
        setViewClickListener()


        // init must run before the configuration calls below and before any scan or connect. The
        // settings used are one reconnect attempt with a 5000 ms interval, a 20 s connect timeout
        // and a 5 s operation timeout.
        BleManager.getInstance().init(application)
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(1, 5000)
            .setConnectOverTime(20000)
            .setOperateTimeout(5000)
        wifi_name = intent.getStringExtra("wifi_name") ?: ""
        wifi_pass = intent.getStringExtra("wifi_pass") ?: ""
        meshRole = intent.getIntExtra("meshRole", 0)
        // The status rows start hidden; each settvN call makes its own row visible, so rows appear
        // one by one as stages are reached.
        tv2.visibility = View.GONE
        tv3.visibility = View.GONE
        tv4.visibility = View.GONE
        tv5.visibility = View.GONE
        tv6.visibility = View.GONE

        // Created here but only shown from the connect callback.
        progressDialog = ProgressDialog(this)
    }

    private fun setViewClickListener() {
        back.setOnClickListener(this)
        stopBtn2.setOnClickListener(this)

    }

    //---------------------------倒计时消息处理------------------------------------
    private val handler2: Handler = object : Handler() {
        // Only what == 1 is acted on. Its obj is the remaining second count, which is copied to
        // the time view. On the last tick (obj == 1), if the activity is resumed, the current
        // stage is reported as failed. Before a device is found, that means the scan row goes red
        // and the "no device" popup opens; after a device is found, the row matching steps goes
        // red.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                val timer = findViewById<TextView>(R.id.time)
                timer.text = msg.obj.toString()
                if (issan) {
                    if (isone) {
                        // obj is a boxed Int, so this equality holds only on the tick where minute
                        // is 1, 60 seconds after setTime started.
                        if (msg.obj == 1) {
                            LogUtil.e("---------------------6")
                            val showTips = findViewById<View>(R.id.rl4) as RelativeLayout
                            showTips.visibility = View.GONE
                            // steps 7, a successful bind, falls through to else, so the timeout
                            // changes nothing after success.
                            when (steps) {
                                2 -> {
                                    //没有搜索到设备蓝牙
                                    settv2(2)
                                }
                                3 -> {
                                    //连接设备蓝牙失败
                                    settv3(2)
                                }
                                4 -> {
                                    //发送数据失败
                                    settv4(2)
                                }
                                5 -> {
                                    //接受设备数据失败
                                    settv5(2)
                                }
                                6 -> {
                                    //设备与项目绑定失败
                                    settv6(2)
                                }
                                else -> {
                                }
                            }
                        }
                    } else {
                        // Reached when no device matched within 60 seconds, including when
                        // permission was denied or GPS was left off, since no scan ran.
                        if (msg.obj == 1) {
                            //没有搜索到设备，请让设备进入配网模式
                            settv2(2)
                            val tipZhuangtai = findViewById<View>(R.id.rl4) as RelativeLayout
                            tipZhuangtai.visibility = View.GONE
                            // A failure to show the popup is only logged and does not stop the
                            // handler.
                            try {
                                showQuitePopup3()
                            } catch (e: Exception) {
                                LogUtil.e("------------------------------------------------------------------------------")
                            }
                        }
                    }
                }
            }
        }
    }
    //---------------------------60秒倒计时----------------------------
    private fun setTime() {
        // Runs 60 one-second ticks on a background thread and posts each remaining count, from 60
        // down to 1, to handler2 so the view updates happen on the main thread. issan is checked
        // only once at the start, so ticks keep being posted after a pause; handler2 then drops
        // them.
        object : Thread() {
            override fun run() {
                super.run()
                if (issan) {
                    var minute = 60
                    while (minute > 0) {
                        try {
                            sleep(1000)
                            // Decrement runs before the equality test in the same tick, so a value
                            // of 6 fires the resend one second later.
                            if (dtat>5){
                                dtat-=1
                            }
                            if (dtat==5){
                                LogUtil.e("----------111:"+dtat)
                                dtat=0
                                // Reuses the device captured in onConnectSuccess; the message body
                                // is rebuilt from the current Wi-Fi fields each time.
                                BleManager.getInstance().write(
                                    bleDevice4,
                                    ServiceUUID,
                                    WriteUUID,
                                    GetSocketData().toByteArray(Charset.forName("UTF-8")),
                                    bleWriteCallback
                                )
                            }
                            val message = Message.obtain()
                            message.what = 1
                            message.obj = minute
                            handler2.sendMessage(message)
                            minute--
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    // Sent after the 60th tick; handler2 has no branch for what == 2.
                    handler2.sendEmptyMessage(2)
                }
            }
        }.start()
    }
    //写入回调
    var bleWriteCallback: BleWriteCallback = object : BleWriteCallback() {
        // Appends each written chunk to receive2 and decodes the whole buffer as UTF-8. It logs
        // only when the chunk is shorter than 20 bytes, so a 45-byte message written as chunks of
        // 20, 20 and 5 is logged once, after the 5-byte tail.
        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
            var str = ""
            for(i in justWrite.indices){
                receive2.add(justWrite[i])
                str = String(
                    receive2.toByteArray(),
                    Charset.forName("UTF-8")
                )
            }
            if (justWrite.size<20){
                LogUtil.e(str)
            }
        }
        // Write failures change no row here; the send row stays "in progress" until the
        // countdown's final tick marks stage 4 failed.
        override fun onWriteFailure(exception: BleException) {

        }
    }
    override fun onResume() {
        super.onResume()
        // Lets countdown ticks reach the UI again after the activity returns to the foreground.
        issan = true
    }

    //--------------------------生命周期-------------------
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Runs on the first focus only. It starts the permission chain and the countdown
            // together, so the single 60-second window covers scan, connect, send, receive and
            // bind.
            if (isinit) {
                LogUtil.e("11111111111111111111111111111111111111111111111111111111111111111111")
                checkPermissions()
                setTime()
                isinit = false
            }
        }
    }

    /**
     * Both buttons simply finish; BLE cleanup then happens in onDestroy.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                finish()
            }
            R.id.stopBtn2 -> {
                finish()
            }
        }
    }

    //蓝牙扫描部分-------------------------------------------------------------------------

    private fun checkPermissions() {
        // If Bluetooth is off, it shows a popup whose button finishes the activity, then returns
        // before requesting permissions, so no scan starts; the countdown still runs.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            try {
                showQuitePopup4()
            } catch (e: Exception) {
                LogUtil.e("------------------------------------------------------------------------------" + e.message)
            }
            return
        }
        // Only fine location is needed. If already granted, the code goes straight to
        // onPermissionGranted; otherwise the denied entries are requested and the answer arrives
        // in onRequestPermissionsResult.
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val permissionDeniedList = ArrayList<String>()
        for (permission in permissions) {
            val permissionCheck =
                ContextCompat.checkSelfPermission(this, permission)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                LogUtil.e("7")
                onPermissionGranted(permission)
            } else {
                LogUtil.e("8")
                permissionDeniedList.add(permission)
            }
        }
        if (permissionDeniedList.isNotEmpty()) {
            LogUtil.e("5")
            val deniedPermissions = permissionDeniedList.toTypedArray()
            ActivityCompat.requestPermissions(this, deniedPermissions,
                REQUEST_CODE_PERMISSION_LOCATION
            )
        }
    }

    /**
     * Calls onPermissionGranted for each entry the user granted. A denial leads nowhere else, so
     * no scan runs and the countdown later reports that no device was found.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtil.e("111----------------------$requestCode")
        when (requestCode) {
            REQUEST_CODE_PERMISSION_LOCATION -> if (grantResults.isNotEmpty()) {
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        LogUtil.e("111----------------------111$requestCode")
                        onPermissionGranted(permissions[i]!!)
                    }
                }
            }
        }
    }

    /**
     * On API 23 and above, BLE scanning here also requires the GPS provider to be on. Without it,
     * a non-cancelable dialog either finishes the activity or opens location settings, and
     * scanning resumes in onActivityResult. Otherwise it sets the scan rule and starts scanning
     * immediately.
     */
    private fun onPermissionGranted(permission: String) {
        LogUtil.e("111----------------------$permission")
        when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION ->
                //android 6.0以上分配权限,需要打开位置开关
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("当前手机扫描蓝牙需要打开定位功能")
                        .setNegativeButton("取消",
                            DialogInterface.OnClickListener { dialog, which -> finish() })
                        .setPositiveButton("前往设置",
                            DialogInterface.OnClickListener { dialog, which ->
                                val intent1 =
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                // The result comes back with REQUEST_CODE_OPEN_GPS, whatever the
                                // user did in settings.
                                startActivityForResult(intent1,
                                    REQUEST_CODE_OPEN_GPS
                                )
                            })
                        .setCancelable(false)
                        .show()
                } else {
                    LogUtil.e("111----------------------")
                    setScanRule()
                    startScan()
                }
        }
    }

    /**
     * Only the GPS provider counts; network-only location returns false.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager =
            this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                ?: return false
        // Reports whether the GPS provider is currently enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If GPS is still off on return, nothing happens and the countdown eventually shows the
        // "no device" result.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                LogUtil.e("111----------------------")
                setScanRule()
                startScan()
            }
        }
    }

    private fun setScanRule(){
        // No auto-connect, and a 60-second scan timeout that matches the countdown length. No name
        // filter is set here; matching is done in onScanning.
        var scanRuleConfig = BleScanRuleConfig.Builder()
            .setAutoConnect(false)
            .setScanTimeOut(60*1000L)//扫描超时时间
            .build()
        // Must be applied before startScan, which relies on this rule.
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }
    //搜设备
    private var bleDevice2: BleDevice?=null
    /**
     * Both fields are set to the connected device in onConnectSuccess; runnable writes through
     * bleDevice2, while the provisioning writes go through bleDevice4.
     */
    private var bleDevice4: BleDevice?=null
    /**
     * Sets steps to 2 before scanning so a timeout during the scan marks the first row failed.
     */
    private fun startScan() {
        steps = 2
        //正在搜索蓝牙
        settv2(1)
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                //开始扫描
                LogUtil.e("开始扫描")
            }
            override fun onLeScan(bleDevice: BleDevice?) {
                super.onLeScan(bleDevice)
            }

            // Accepts the first device whose name contains "YLSmart_"; a null name is treated as
            // "" and never matches. isone blocks a second match, because the scan is cancelled
            // only after connect has been started.
            override fun onScanning(bleDevice: BleDevice) {
                if (!isone) {
                // Name check is a plain substring test, so any advertised name containing the
                // marker anywhere qualifies.
                if (bleDevice.name.orEmpty().contains("YLSmart_")){
                        LogUtil.e("扫描到设备："+bleDevice.name)
                        isone = true
                        bleDevice2=bleDevice
                        steps = 3
                        //扫描成功
                        settv2(0)
                        //开始连接
                        settv3(1)
                        //开始求连接
                        connect(bleDevice)
                        BleManager.getInstance().cancelScan()
                    }
                }
            }

            // Scan end, including the 60-second timeout, does not update the UI; the countdown
            // handles the no-device case.
            override fun onScanFinished(scanResultList: List<BleDevice>) {
                //扫描结束
                LogUtil.e("结束扫描")
            }
        })
    }
    //---------------------连接设备-----------------------
    private fun connect(bleDevice3: BleDevice) {
        // Connection results drive rows 2 to 3. On success, notifications are enabled and the
        // provisioning message is written after a delay.
        BleManager.getInstance().connect(bleDevice3, object : BleGattCallback() {
            override fun onStartConnect() {
                progressDialog.show()
                //开始连接
                LogUtil.e("开始连接")
            }
            // Marks the connect row failed; steps stays 3, so the countdown's final tick marks the
            // same row failed again.
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                progressDialog.dismiss()
                //连接失败
                settv3(2)
                LogUtil.e("连接失败")
            }

            // Advances to stage 4. It subscribes to ReadUUID first and writes only 3000 ms later,
            // so the notify request has already been issued when the message goes out; the
            // device's reply only arrives through bleNotifyCallback.
            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                //连接成功，BleDevice即为所连接的BLE设备
                progressDialog.dismiss()
                LogUtil.e("连接成功")
                steps = 4
                //连接设备蓝牙成功
                settv3(0)
                //发送蓝牙信息
                settv4(1)
                BleManager.getInstance().notify(
                    bleDevice,
                    ServiceUUID,
                    ReadUUID,
                    bleNotifyCallback)

                // bleDevice3 is the scanned device passed to connect, and bleDevice is the one
                // reported by the callback.
                bleDevice2=bleDevice3
                bleDevice4=bleDevice

                val str = "{\"cmd\":3,\"target\":0,\"data\":{\"wifiName\":\"example_wifi\",\"wifiPass\":\"<WIFI_PASSWORD>\",\"meshRole\":1,\"product\":\"<PRODUCT_ID>\"}}"
                var bytes:ByteArray= str.toByteArray(Charset.forName("UTF-8"))

                object : Thread() {
                    override fun run() {
                        // The wait runs on its own thread so the main thread is not blocked for
                        // three seconds.
                        sleep(3000)
                        BleManager.getInstance().write(
                            bleDevice4,
                            ServiceUUID,
                            WriteUUID,
                            GetSocketData().toByteArray(Charset.forName("UTF-8")),
                            bleWriteCallback
                        )
                    }
                }.start()
            }
            // Every disconnect dismisses the dialog. Only disconnects not marked as active are
            // passed to ObserverManager observers, so the teardown in onDestroy does not notify
            // them.
            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                progressDialog.dismiss()
                LogUtil.e("连接断开")
                if (!isActiveDisConnected) {
                    ObserverManager.getInstance().notifyObserver(bleDevice)
                }
            }
        })
    }
    /**
     * Builds the provisioning command as cmd 3 with target 0 and a data object. For example,
     * wifi_name "office", wifi_pass "abc", meshRole 1 and piid "p1" give data
     * {"wifiName":"office","wifiPass":"abc","meshRole":1,"product":"p1"}. piid!! throws if piid is
     * null.
     */
    private fun GetSocketData(): String {
        val socket = JSONObject()
        val cmd = JSONObject()
        cmd.put("wifiName", wifi_name)//wifi名字
        cmd.put("wifiPass", wifi_pass)//wifi密码
        cmd.put("meshRole", meshRole)//mesh的角色
        cmd.put("product",piid!!)
        socket.put("cmd", 3)
        socket.put("target", 0)
        socket.put("data", cmd)
        return socket.toString()
    }

    /**
     * Receives the device's reply on ReadUUID and, once a full reply has been assembled, moves the
     * flow from stage 4 through 5 to the server bind.
     */
    var bleNotifyCallback: BleNotifyCallback =
        object : BleNotifyCallback() {
            override fun onNotifySuccess() {
            }

            // Failure to subscribe marks the send row failed, since the reply could not be
            // received.
            override fun onNotifyFailure(exception: BleException) {
                // 开启通知失败
                settv4(2)
                LogUtil.e(exception.description)
            }

                // Byte 0 of each packet is a marker, and bytes 1 onward are appended to receive3;
                // only a marker of 0x06 triggers decoding. For example, a packet 0x01 followed by
                // {"mac":"x", and then a packet 0x06 followed by "model":"m"} decode to
                // {"mac":"x","model":"m"}.
                override fun onCharacteristicChanged(data: ByteArray) {
                    LogUtil.e(""+data.size.toString())
                    for (i in 1 until data.size) {
                        receive3.add(data[i])
                    }
                    if (data[0] == TransmitComplete.toByte()) {
                        //直接整理收到数据
                        val readStr =
                            String(receive3.toByteArray(), Charset.forName("UTF-8"))
                        // Cleared before parsing so the next reply starts with an empty buffer
                        // even if this one fails.
                        receive3.clear()
                        // Reaching the end marker counts as the send succeeding and receiving
                        // starting, so rows 3 and 4 change together.
                        steps = 5
                        //发送蓝牙数据成功
                        settv4(0)
                        //接受设备数据中
                        settv5(1)
                        Log.e("read", readStr)
                        try {
                            // The reply must contain the fields mac and model. If either is
                            // missing or the text is not JSON, a JSONException marks the receive
                            // row failed and no bind request is sent.
                            val jsonObject = JSONObject(readStr)
                            val model = jsonObject.getString("mac")
                            val modelName = jsonObject.getString("model")
                            //接受设备数据成功
                            settv5(0)
                            //设备与项目绑定中
                            settv6(1)
                            // The value read from "mac" is passed first and becomes the sn
                            // parameter; the value read from "model" becomes modelName.
                            httpRequest(
                                model,
                                modelName
                            )
                        } catch (e: JSONException) {
                            //接受设备数据失败
                            settv5(2)
                            LogUtil.e("" + e.message)
                        }
                    }
                }
        }

    /**
     * Posts sn, piid and modelName as a form, with the token header, to the base URL plus
     * equipmentDelivery/bindProjectByEsp. The callbacks update row 5 and the popups.
     */
    private fun httpRequest(mac:String,model: String){
        val url = HttpUrl.Http(this) + "equipmentDelivery/bindProjectByEsp"
        LogUtil.e(url)
        val parameterList: MutableList<RequestParameter> = ArrayList()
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
                // Any exception thrown by hqhttp or succeed, such as a parse error or a null data
                // field, is routed to p401 and marks binding failed.
                override fun onSuccess(response: String) {
                    LogUtil.loge(response.toString())

                    try {
                        hqhttp(response)
                        succeed()
                    } catch (e: Exception) {
                        LogUtil.e("---------------------1")
                        p401(response, e)
                        //设备与项目绑定失败
                        settv6(2)
                        steps = 6
                    }
                }

                // Non-success responses mark binding failed and set steps to 6, so the countdown
                // then re-marks only that row.
                override fun onError(code: Int) {
                    error(code)
                    //设备与项目绑定失败
                    settv6(2)
                    steps = 6
                }

                // Only a toast is shown here; steps is unchanged, so the rows are left to the
                // countdown's final tick.
                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }
            })
    }
//添加成功
    private fun hqhttp(response: Any?) {
        // Parses the body into EquipmentEspBean. A missing or non-zero top-level code marks
        // binding failed with a toast. Otherwise it stores the sn and a timestamp in login_info
        // and shows the result popup, which checks its own data.code.
        val bean = Gson().fromJson(
            response as String?,
            EquipmentEspBean::class.java
        )
        if (bean.code == null || bean.code != 0) {
            LogUtil.e("---------------------2")
            //设备与项目绑定失败
            settv6(2)
            steps = 6
            Toast.makeText(this, "有一个设备信息错误", Toast.LENGTH_SHORT).show()
            return
        } else {
            // data!! throws when data is null, which onSuccess catches as a bind failure.
            edit.putString("EquipmentId", bean.data!!.sn)
            edit.putString("EquipmentIdTime", TimeUtil.getTimeStame())
            edit.apply()
            showQuitePopup(bean.data!!)
        }
    }
    //弹窗控制
    fun backgroundAlpha(bgAlpha: Float) {
        //给页面添加透明度
        val params = context.window.attributes
        // Values below 1 dim the activity behind the popup, and 1f removes the dim flag. Every
        // popup calls 0.6f when shown and 1f when dismissed.
        params.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = params
    }
    /**
     * Builds the result text from data.code: 0 is success with a "设置设备" button and steps 7; 1
     * means already bound to data.phonenumber; 2 means an unknown device; any other value gives
     * empty text. Only code 0 shows the save button. For example, sn "A1" with code 0 shows "配网成功"
     * on the first line and "SN码:A1的设备配网成功" on the second.
     */
    fun showQuitePopup(data: EquipmentEspBean.Data) {
        //找到资源文件中的View
        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save, null)
        //创建弹出窗口，宽高均为WRAP_CONTENT
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //获取到Button实例
        val textView = contentView.findViewById<TextView>(R.id.tips)
        val cancel = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save = contentView.findViewById<RadioButton>(R.id.save_rb)
        var s1: String?
        var s2: String?
        var sav = true
        s1 = "SN码:" + data.sn + "的设备"
        // This is data.code inside the payload, separate from the top-level bean.code that hqhttp
        // already required to be 0.
        when (data.code) {
            0 -> {
                s1 += "配网成功"
                s2 = "配网成功"
                textView.setTextColor(resources.getColor(R.color.black))
                save.setTextColor(resources.getColor(R.color.black))
                settv6(0)
                steps = 7
                val showTips = findViewById<View>(R.id.rl4) as RelativeLayout
                showTips.visibility = View.GONE
            }
            1 -> {
                LogUtil.e("---------------------3")
                textView.setTextColor(resources.getColor(R.color.red))
                save.setTextColor(resources.getColor(R.color.red))
                s1 += "已被"+data.phonenumber+"绑定"
                s2 = "配网失败"
                sav = false
                //设备与项目绑定失败
                settv6(2)
                steps = 6
                val showTips = findViewById<View>(R.id.rl4) as RelativeLayout
                showTips.visibility = View.GONE
            }
            2 -> {
                LogUtil.e("---------------------4")
                textView.setTextColor(resources.getColor(R.color.red))
                save.setTextColor(resources.getColor(R.color.red))
                s1 += "是未知设备"
                s2 = "未知设备"
                sav = false
                //设备与项目绑定失败
                settv6(2)
                steps = 6
                val showTips = findViewById<View>(R.id.rl4) as RelativeLayout
                showTips.visibility = View.GONE
            }
            else -> {
                sav = false
                s1 = ""
                s2 = ""
            }
        }

        // The short status s2 forms the first line and the detailed s1 the second, joined with
        // CRLF.
        s1 = "$s2\r\n$s1"
        textView.text = s1
        if (sav) {
            save.visibility = View.VISIBLE
            save.text = "设置设备"
        } else {
            save.visibility = View.GONE
        }
        //设置按钮的点击事件
        save.setOnClickListener(object :View.OnClickListener{
            // Finishes this screen and opens the controller panel with the bound device's id.
            override fun onClick(v: View) {
                //进入设备设置
                quitePopup.dismiss()
                finish()
                val intent = Intent(context, MyControllerPanelEquipmentActivity::class.java)
                intent.putExtra("id",data.id)
                startActivity(intent)
            }

        })
        // Cancel just closes the popup and the activity, whatever the result.
        cancel.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                quitePopup.dismiss()
                finish()
            }

        })
        quitePopup.update()
        //设置透明背景
        quitePopup.setBackgroundDrawable(this.resources.getDrawable(R.color.transparent))
        //设置动画效果
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(textView, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        // Restores full window opacity however the popup is closed.
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }
    /**
     * Shown by handler2 when no matching device appears within 60 seconds; its only button closes
     * the activity.
     */
    fun showQuitePopup3() {
        //找到资源文件中的View
        val contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_user_detail_info_save2, null)
        //创建弹出窗口，宽高均为WRAP_CONTENT
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //获取到Button实例
        val textView = contentView.findViewById<TextView>(R.id.tips)
        val save = contentView.findViewById<RadioButton>(R.id.save_rb)
        textView.text="没有搜索到设备，请让设备进入配网模式"
        save.setTextColor(resources.getColor(R.color.red))
        //设置按钮的点击事件
        save.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                quitePopup.dismiss()
                finish()
            }

        })
        quitePopup.update()
        //设置透明背景
        quitePopup.setBackgroundDrawable(this.resources.getDrawable(R.color.transparent))
        //设置动画效果
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(textView, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }
    /**
     * Shown by checkPermissions when Bluetooth is off; its only button closes the activity, so
     * provisioning has to be started again after Bluetooth is enabled.
     */
    fun showQuitePopup4() {
        //找到资源文件中的View
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save2, null)
        //创建弹出窗口，宽高均为WRAP_CONTENT
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //获取到Button实例
        val textView = contentView.findViewById<TextView>(R.id.tips)
        val save = contentView.findViewById<RadioButton>(R.id.save_rb)
        textView.text="先把手机蓝牙打开"
        save.setTextColor(resources.getColor(R.color.red))
        //设置按钮的点击事件
        save.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                quitePopup.dismiss()
                finish()
            }

        })
        quitePopup.update()
        //设置透明背景
        quitePopup.setBackgroundDrawable(this.resources.getDrawable(R.color.transparent))
        //设置动画效果
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(textView, Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

//-----------状态设置-----------------------------------------------------------------
    private fun settv2(index: Int) {
        // Shared scheme for every status row: 0 means done (blue, tick icon), 1 means in progress
        // (black text), 2 means failed (red, cross icon). State 1 does not replace an icon set
        // earlier, and any other value only makes the row visible.
        val tv2 = findViewById<View>(R.id.tv2) as TextView
        tv2.visibility = View.VISIBLE
        when (index) {
            0 -> {
                tv2.text = "1:找到设备蓝牙"
                findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.button_blue))
                val drawable = resources.getDrawable(R.mipmap.img_tick_blue, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv2).setCompoundDrawables(null, null, drawable, null)
            }
            1 -> {
                tv2.text = "1:设备蓝牙搜索中..."
                findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.black))
            }
            2 -> {
                tv2.text = "1:没有搜索到设备蓝牙"
                findViewById<TextView>(R.id.tv2).setTextColor(resources.getColor(R.color.red))
                val drawable = resources.getDrawable(R.mipmap.img_fork_red, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv2).setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    /**
     * Row 2, for connecting to the device; called from onScanning, the connect callbacks and the
     * timeout when steps is 3.
     */
    private fun settv3(index: Int) {
        val tv2 = findViewById<View>(R.id.tv3) as TextView
        tv2.visibility = View.VISIBLE
        when (index) {
            0 -> {
                tv2.text = "2:连接设备蓝牙成功"
                findViewById<TextView>(R.id.tv3).setTextColor(resources.getColor(R.color.button_blue))
                val drawable = resources.getDrawable(R.mipmap.img_tick_blue, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv3).setCompoundDrawables(null, null, drawable, null)
            }
            1 -> {
                tv2.text = "2:连接设备蓝牙中..."
                findViewById<TextView>(R.id.tv3).setTextColor(resources.getColor(R.color.black))
            }
            2 -> {
                tv2.text = "2:连接设备蓝牙失败"
                findViewById<TextView>(R.id.tv3).setTextColor(resources.getColor(R.color.red))
                val drawable = resources.getDrawable(R.mipmap.img_fork_red, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv3).setCompoundDrawables(null, null, drawable, null)
            }
        }
    }
    /**
     * Row 3, for sending the provisioning message; completed only when the device's reply ends,
     * not when the write succeeds.
     */
    private fun settv4(index: Int) {
        val tv2 = findViewById<View>(R.id.tv4) as TextView
        tv2.visibility = View.VISIBLE
        when (index) {
            0 -> {
                tv2.text = "3:发送蓝牙信息成功"
                findViewById<TextView>(R.id.tv4).setTextColor(resources.getColor(R.color.button_blue))
                val drawable = resources.getDrawable(R.mipmap.img_tick_blue, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv4).setCompoundDrawables(null, null, drawable, null)
            }
            1 -> {
                tv2.text = "3:发送蓝牙信息中..."
                findViewById<TextView>(R.id.tv4).setTextColor(resources.getColor(R.color.black))
            }
            2 -> {
                tv2.text = "3:发送蓝牙信息失败"
                findViewById<TextView>(R.id.tv4).setTextColor(resources.getColor(R.color.red))
                val drawable = resources.getDrawable(R.mipmap.img_fork_red, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv4).setCompoundDrawables(null, null, drawable, null)
            }
        }
    }
    /**
     * Row 4, for receiving the device's reply; failed when the reply lacks mac or model, or on
     * timeout at steps 5.
     */
    private fun settv5(index: Int) {
        val tv2 = findViewById<View>(R.id.tv5) as TextView
        tv2.visibility = View.VISIBLE
        when (index) {
            0 -> {
                tv2.text = "4:接受设备数据成功"
                findViewById<TextView>(R.id.tv5).setTextColor(resources.getColor(R.color.button_blue))
                val drawable = resources.getDrawable(R.mipmap.img_tick_blue, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv5).setCompoundDrawables(null, null, drawable, null)
            }
            1 -> {
                tv2.text = "4:接受设备数据中..."
                findViewById<TextView>(R.id.tv5).setTextColor(resources.getColor(R.color.black))
            }
            2 -> {
                tv2.text = "4:接受设备数据失败"
                findViewById<TextView>(R.id.tv5).setTextColor(resources.getColor(R.color.red))
                val drawable = resources.getDrawable(R.mipmap.img_fork_red, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv5).setCompoundDrawables(null, null, drawable, null)
            }
        }
    }
    /**
     * Row 5, for binding the device to the project; set to success only from showQuitePopup when
     * data.code is 0.
     */
    private fun settv6(index: Int) {
        val tv2 = findViewById<View>(R.id.tv6) as TextView
        tv2.visibility = View.VISIBLE
        when (index) {
            0 -> {
                tv2.text = "5:设备与项目绑定成功"
                findViewById<TextView>(R.id.tv6).setTextColor(resources.getColor(R.color.button_blue))
                val drawable = resources.getDrawable(R.mipmap.img_tick_blue, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv6).setCompoundDrawables(null, null, drawable, null)
            }
            1 -> {
                tv2.text = "5:设备与项目绑定中..."
                findViewById<TextView>(R.id.tv6).setTextColor(resources.getColor(R.color.black))
            }
            2 -> {
                tv2.text = "5:设备与项目绑定失败"
                findViewById<TextView>(R.id.tv6).setTextColor(resources.getColor(R.color.red))
                val drawable = resources.getDrawable(R.mipmap.img_fork_red, null)
                // 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                findViewById<TextView>(R.id.tv6).setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    /**
     * Re-reads the response's code. 401 sends the user to the login screen, while any other code,
     * or a body that cannot be parsed, goes to the data-exception handling.
     */
    private fun p401(response: Any?, e: Exception) {
        try {
            val jsonObject = JSONObject(response.toString())
            val code = jsonObject.getString("code")
            when {
                Integer.parseInt(code) == 401 -> {
                    goLoginActivity()
                }
                else -> {
                    // Calls the private Exception function below, not the exception constructor;
                    // member functions win Kotlin's call resolution.
                    Exception(response, e)
                }
            }
        } catch (ex: Exception) {
            Exception(response, ex)
        }
    }

    /**
     * Dismisses progress through LogUtil, shows the "数据异常" toast and prints the stack trace of the
     * error that got here.
     */
    private fun Exception(response: Any?, e: Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity)
        exception(response)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        // Opens the login screen and finishes this activity, leaving provisioning unfinished.
        startActivity(Intent(context, LoginActivity::class.java))
        (context as AppCompatActivity).finish()
    }

    private fun failure(e: IOException) {
        // Called when the request could not reach the server; shows "链接服务器失败" and logs the
        // IOException.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    private fun error(code: Int) {
        // Logs the network-request string resource followed by the error code.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(context.resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(response: Any?) {
        // Shows "数据异常"; the response argument is not used in the message.
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(context.resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        // Called after hqhttp returns without throwing, including when it reported a bind failure.
        LogUtil.dismissProgress(context as AppCompatActivity)
    }


    override fun onPause() {
        super.onPause()
        // Countdown ticks keep arriving while paused but are ignored, so a timeout that lands
        // while paused shows no failure.
        issan = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears issan first so any ticks still posted are ignored. It then stops scanning,
        // disconnects and destroys the BleManager state; errors from this teardown are swallowed,
        // and a new instance initialises BleManager again in initView.
        issan = false
        try {
            BleManager.getInstance().cancelScan()
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
        }catch (e:Exception){
        }

    }

    /**
     * Layout for the synthetic view references used throughout.
     */
    override fun getContentViewID(): Int {
        return R.layout.activity_ble_add_equipment
    }
}
