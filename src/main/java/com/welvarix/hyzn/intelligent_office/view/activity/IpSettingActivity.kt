/*
 * Edits the server address the app uses. The ip and port entries in the login_info preferences are
 * loaded into two fields, and save writes the trimmed field text back before closing the screen.
 * The test and official buttons fill both fields with fixed presets and store them at once,
 * leaving the screen open.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.SharedPreferences
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R

/**
 * ip地址填写界面
 */
class IpSettingActivity : BaseActivity(), View.OnClickListener {

   private lateinit var sharedPreferencesLogin: SharedPreferences
   private lateinit var editor: SharedPreferences.Editor
   private var token: String? = null


    override fun initView() {
        // This is the same login_info file that ForgetPasswordActivity opens; here only the ip and
        // port keys are read or written.
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        editor = sharedPreferencesLogin.edit()

        val address = findViewById<AppCompatEditText>(R.id.ip_address)
         // A missing key shows as an empty field.
         address.setText(sharedPreferencesLogin.getString("ip", ""))
        val port = findViewById<AppCompatEditText>(R.id.port_number)
        port.setText(sharedPreferencesLogin.getString("port", ""))
        setViewClickListener()
        
    }
    
    private fun setViewClickListener() {
        val closes = findViewById<AppCompatImageView>(R.id.close)
        closes.setOnClickListener(this)
        val official = findViewById<AppCompatTextView>(R.id.official)
        official.setOnClickListener(this)
        val test = findViewById<AppCompatTextView>(R.id.test)
        test.setOnClickListener(this)
        val save = findViewById<AppCompatTextView>(R.id.save)
        save.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close -> finish()
            R.id.save -> {
                // Values are trimmed before storing, so " 8080 " is saved as "8080", while the
                // field itself keeps the untrimmed text.
                editor.putString("ip", findViewById<AppCompatEditText>(R.id.ip_address).text!!.trim().toString())
                editor.putString("port", findViewById<AppCompatEditText>(R.id.port_number).text!!.trim().toString())
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the toast and finish do not wait for the disk write.
                editor.apply()
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
                finish()
            }
            // A preset is stored immediately without pressing save, and the screen stays open.
            R.id.test ->{
                val address = findViewById<AppCompatEditText>(R.id.ip_address)
                address.setText("192.168.2.224")
                val port = findViewById<AppCompatEditText>(R.id.port_number)
                port.setText("8080")
                editor.putString("ip", "192.168.2.224")
                editor.putString("port", "8080")
                editor.apply()
            }
            R.id.official ->{
                val address = findViewById<AppCompatEditText>(R.id.ip_address)
                address.setText("office.example")
                val port = findViewById<AppCompatEditText>(R.id.port_number)
                // The official preset stores the port as an empty string rather than removing the
                // key.
                port.setText("")
                editor.putString("ip", "office.example")
                editor.putString("port", "")
                editor.apply()
            }
        }


    }

    override fun getContentViewID(): Int {
        return R.layout.activity_ip_setting
    }
}
