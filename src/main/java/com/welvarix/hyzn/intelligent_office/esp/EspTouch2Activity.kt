/*
 * Screen that reads the phone's current Wi-Fi, takes the password the user enters, and hands an
 * EspProvisioningRequest plus the phone's IP address to EspProvisioningActivity. initView asks for
 * location permission. The Wi-Fi fields are refreshed in onResume and again once the permission
 * answer arrives, and the confirm button is enabled only while Wi-Fi is connected. mSsid and
 * mBssid are shared between the refresh and the click handler, which refuses to go on while either
 * is null.
 */
package com.welvarix.hyzn.intelligent_office.esp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.espressif.iot.esptouch2.provision.EspProvisioningRequest
import com.espressif.iot.esptouch2.provision.TouchNetUtil
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R

/**
 * 智能配网（ESP-Touch v2）：显示当前连接的WiFi，输入密码后到EspProvisioningActivity开始配网
 */
class EspTouch2Activity : BaseActivity(), View.OnClickListener {

    private val context = this
    private var mWifiManager: WifiManager? = null
    private var mSsid: String? = null
    private var mBssid: String? = null
    /**
     * Request code checked in onRequestPermissionsResult; any value works as long as both places
     * use the same one.
     */
    private val REQUEST_PERMISSION = 1

    override fun getContentViewID(): Int {
        return R.layout.activity_esp_touch2
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).text = "智能配网"
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.confirmBtn).setOnClickListener(this)
        mWifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The SSID and BSSID of the current Wi-Fi are only readable with the location permission.
        if (Build.VERSION.SDK_INT >= 23 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here catches a Wi-Fi change made while the screen was in the background, such
        // as switching networks in system settings.
        updateWifiInfo()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The Wi-Fi info is re-read whether or not permission was granted.
        if (requestCode == REQUEST_PERMISSION) {
            updateWifiInfo()
        }
    }

    /**
     * 读取当前WiFi
     */
    private fun updateWifiInfo() {
        val messageView = findViewById<TextView>(R.id.messageView)
        val confirm = findViewById<View>(R.id.confirmBtn)
        if (!TouchNetUtil.isWifiConnected(mWifiManager)) {
            mSsid = null
            mBssid = null
            findViewById<TextView>(R.id.apSsidText).text = ""
            findViewById<TextView>(R.id.apBssidText).text = ""
            messageView.text = "请先连接WiFi"
            confirm.isEnabled = false
            return
        }
        val info = mWifiManager!!.connectionInfo
        // The platform wraps a UTF-8 SSID in double quotes, so a reported "Office" becomes Office.
        // An SSID that lacks the quote at either end is kept as it is.
        mSsid = info.ssid.removeSurrounding("\"")
        mBssid = info.bssid
        findViewById<TextView>(R.id.apSsidText).text = mSsid
        findViewById<TextView>(R.id.apBssidText).text = mBssid
        messageView.text = ""
        confirm.isEnabled = true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
            R.id.confirmBtn -> {
                // Both values are null until updateWifiInfo finds a connection, and they are
                // cleared together when Wi-Fi drops.
                if (mSsid == null || mBssid == null) {
                    Toast.makeText(context, "请先连接WiFi", Toast.LENGTH_SHORT).show()
                    return
                }
                val password = findViewById<EditText>(R.id.apPasswordEdit).text.toString()
                // The SSID and password go in as UTF-8 bytes and the BSSID as the bytes produced
                // by convertBssid2Bytes. An empty password is passed on as an empty array.
                val request = EspProvisioningRequest.Builder(applicationContext)
                    .setSSID(mSsid!!.toByteArray())
                    .setBSSID(TouchNetUtil.convertBssid2Bytes(mBssid!!))
                    .setPassword(password.toByteArray())
                    .build()
                // The phone's own address: provisioned devices report back to it over TCP.
                val ip = Formatter.formatIpAddress(mWifiManager!!.connectionInfo.ipAddress)
                val intent = Intent(context, EspProvisioningActivity::class.java)
                intent.putExtra(EspProvisioningActivity.KEY_PROVISION_REQUEST, request)
                intent.putExtra("ip", ip)
                startActivity(intent)
            }
        }
    }
}
