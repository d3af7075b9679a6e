/*
 * Shows the manual add step, where a tickable row must be checked before the next button will
 * proceed. Two text views, tv6 and tv7, are shown only when Myutil.isxiaomi() returns true.
 * Tapping next checks Myutil.getMobileDataState and then whether Wi-Fi is switched on. Only when
 * both pass does it open EquipmentWifiManuallyActivity with type wifi and close this screen;
 * otherwise a toast names the one that is off. The rest of the class is a set of
 * ConnectivityManager and WifiManager helpers that report network state and log every result
 * through LogUtil.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.Myutil

class AddEquipment3Activity : BaseActivity(), View.OnClickListener {
    private val context = this
    /**
     * Tracks the tick in the ll22 row. It starts false, so next does nothing until the row is
     * tapped, and each tap flips it.
     */
    private var isCheck: Boolean = false//是否选择

    override fun getContentViewID(): Int = R.layout.activity_add_equipment3

    override fun initView() {
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.setText("添加设备")

        // tv6 and tv7 are set to VISIBLE or GONE on every initView, so their default state in the
        // layout never decides what shows.
        if (Myutil.isxiaomi()){
            findViewById<TextView>(R.id.tv6).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tv7).visibility=View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tv6).visibility=View.GONE
            findViewById<TextView>(R.id.tv7).visibility=View.GONE
        }


        setViewClickListener()
    }

    /**
     * 点击事件
     */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll22).setOnClickListener(this)
        findViewById<TextView>(R.id.next).setOnClickListener(this)
    }

    /**
     * 点击事件
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
        //返回
            R.id.back -> {
                finish()
            }
        //切换勾选状态
            R.id.ll22 -> {
                // The check icon and the next button's background both switch from the new value,
                // which keeps them in step: blue when ticked, gray when not.
                isCheck = !isCheck
                if (isCheck) {
                    findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_yes)
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.button_click_blue)
                } else {
                    findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_no)
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.button_click_gray)
                }
            }
        //下一步
            R.id.next -> {
                // With the row unticked, a tap on next is ignored with no toast.
                if (isCheck) {
                    // Mobile data is checked first. So when both it and Wi-Fi are off, only the
                    // "open mobile network" toast appears, and the Wi-Fi toast shows only on a
                    // later tap.
                    val mobileData = Myutil.getMobileDataState(context, null)
                    if (mobileData) {
                        val enabled = isWifiEnabled(context)
                        if (enabled) {
                            val intents = Intent(context, EquipmentWifiManuallyActivity::class.java)
                            intents.putExtra("type", "wifi")
                            startActivity(intents)
                            // finish removes this step from the back stack, so going back from the
                            // next screen skips it.
                            finish()
                        } else {
                            Toast.makeText(context, "打开WIFI", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, "打开移动网络", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * 判断移动网络
     */
    fun isMobile(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = cm.activeNetworkInfo
        // Looks only at the currently active network. It returns false while Wi-Fi is the active
        // one, even if mobile data is also up.
        return activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
    }

    /**
     * 判断wifi是否开启
     */
    private fun checkWifiIsEnable(): Boolean {
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Reports whether the Wi-Fi radio is switched on, not whether it is connected; isWifi
        // covers connection.
        return if (wifiManager == null)
            false
        else
            wifiManager.isWifiEnabled
    }

    /**
     * 判断wifi是否连接
     */
    private fun isWifi(mContext: Context): Boolean {
        val connectivityManager = mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetInfo = connectivityManager.activeNetworkInfo
        return if (activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_WIFI) {
            LogUtil.e("WIFI连接成功")
            true
        } else {
            LogUtil.e("WIFI无连接")
            false
        }
    }

    /**
     * 检查网络是否开启
     */
    fun isNetWorkEnabled(): Boolean {
        // Returns true if either isNetEnabled or isWifiEnabled is true. Both helpers are called
        // again to build the log line, so each check and its log output happen twice per call.
        if (!isNetEnabled(context) && !isWifiEnabled(context)) {
            LogUtil.e("网络还未开启" + isNetEnabled(context) + "    ,    " + isWifiEnabled(context))
            return false
        }
        LogUtil.e("网络已经开启" + isNetEnabled(context) + "    ,    " + isWifiEnabled(context))
        return true
    }

    /**
     * 检查网络是否连接
     */
    fun isNetworkConnected(): Boolean {
        // Counts as connected when either Wi-Fi or mobile has a connected NetworkInfo. As above,
        // the log line runs both checks a second time.
        if (!isWifiContected(context) && !isNetContected(context)) {
            LogUtil.e("网络连接失败" + isWifiContected(context) + "    ,    " + isNetContected(context))
            return false
        }
        LogUtil.e("网络连接成功" + isWifiContected(context) + "    ,    " + isNetContected(context))
        return true
    }

    /**
     * 检查网络是否开启
     */
    fun isNetEnabled(context: Context): Boolean {
        val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager != null) {
            val infos = manager.allNetworkInfo
            if (infos != null && infos.size > 0) {
                // Returns at the first network of any type whose state is CONNECTED, so a
                // connected Wi-Fi network alone also makes this true.
                for (info in infos) {
                    if (info.state === NetworkInfo.State.CONNECTED) {
                        LogUtil.e("移动网络已经开启")
                        return true
                    }
                }
            }
        }
        LogUtil.e("移动网络还未开启")
        return false
    }

    /**
     * 检查wifi是否开启
     */
    fun isWifiEnabled(context: Context): Boolean {
        val manager = context
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Only the radio switch matters here. Wi-Fi that is enabled but not connected still
        // returns true, and that is all the next button requires.
        if (manager != null && manager.isWifiEnabled) {
            LogUtil.e("Wifi网络已经开启")
            return true
        }
        LogUtil.e("Wifi网络还未开启")
        return false
    }

    /**
     * 检查移动网络是否连接
     */
    fun isNetContected(context: Context): Boolean {
        val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Asks for the mobile-type entry directly rather than for the active network, so mobile
        // can report connected while Wi-Fi is the active network.
        val networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (manager != null && networkInfo != null && networkInfo.isConnected) {
            LogUtil.e("移动网络连接成功")
            return true
        }
        LogUtil.e("移动网络连接失败")
        return false
    }

    /**
     * 检查wifi是否连接
     */
    fun isWifiContected(context: Context): Boolean {
        val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (networkInfo != null && networkInfo.isConnected) {
            LogUtil.e("Wifi网络连接成功")
            return true
        }
        LogUtil.e("Wifi网络连接失败")
        return false
    }
}
