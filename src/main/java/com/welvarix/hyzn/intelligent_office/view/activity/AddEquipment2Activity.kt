/*
 * Shows the add-device menu and sends each choice to its own screen. Back closes this screen,
 * manual add opens AddEquipment3Activity, scan opens ScanCodeActivity and smart add opens
 * EspTouch2Activity. The Bluetooth option opens EquipmentWifiManuallyActivity with type set to
 * ble. initView sets the title and registers this activity as the click listener for all five
 * views.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.esp.EspTouch2Activity

/**
 * 添加设备
 */
class AddEquipment2Activity : BaseActivity(), View.OnClickListener {
    /**
     * Holds the activity itself, so the Intents built inside the click handler have a Context.
     */
    private val context=this

    override fun initView() {
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        toolbarTitle.setText("添加设备")

        setViewClickListener()
    }

    /**
     * 点击事件
     */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.manually_add).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.scan_add).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.smart_add).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ble_add).setOnClickListener(this)
    }

    /**
     * 点击事件
     */
    override fun onClick(v: View?) {
        // Assumes the view is non-null. Only the five ids registered in setViewClickListener
        // arrive here, and any other id falls through with no action.
        when (v!!.id) {
            R.id.back -> {//返回
                finish()
            }
            R.id.manually_add -> {//手动添加
                val intents =Intent(context, AddEquipment3Activity::class.java)
                startActivity(intents)
            }
            R.id.scan_add -> {//扫一扫添加
                val intent =Intent(context,ScanCodeActivity::class.java)
                startActivity(intent)
            }
            R.id.smart_add -> {//智能添加
                val intent =Intent(context,EspTouch2Activity::class.java)
                startActivity(intent)

            }
            R.id.ble_add->{//蓝牙设备
                val intents =Intent(context, EquipmentWifiManuallyActivity::class.java)
                // Goes to the same screen as the manual Wi-Fi path in AddEquipment3Activity, which
                // sends "wifi". The type extra is the only difference between the two launches.
                intents.putExtra("type", "ble")
                startActivity(intents)
            }
        }
    }

    override fun getContentViewID(): Int = R.layout.activity_add_equipment2
}
