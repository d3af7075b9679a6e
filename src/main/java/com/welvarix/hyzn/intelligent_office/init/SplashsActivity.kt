/*
 * Runs the launch screen: it checks seven runtime permissions, asks for the missing ones, shows a
 * one-time agreement popup, then waits about two seconds before opening either the main screen or
 * the login screen. The "first" flag in the login_info preferences records that the popup was
 * accepted, and "islogin" in the same file chooses the destination. Permission results come back
 * through onRequestPermissionsResult, which either continues the flow or re-runs
 * requestPermissions, and opens the app settings page after repeated denials. stats runs the
 * countdown on a worker thread and hands each tick to handler, which updates the view and
 * navigates on the main thread.
 */
package com.welvarix.hyzn.intelligent_office.init

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.WebActivity

/**
 * 启动页：申请权限、展示协议弹窗后跳转到首页或登录页
 */

class SplashsActivity : ComponentActivity() {

    private var context =this@SplashsActivity
    /**
     * Permissions found missing in the current pass; it is cleared before each retry so entries do
     * not pile up across passes.
     */
    private val list: MutableList<String> = ArrayList()
    /**
     * Counts denied permission results, starting at 1; the seventh denial raises it to 8 and sends
     * the user to the settings page.
     */
    private var com_2=1
    /**
     * Label of the last missing permission found by requestPermissions, which is the one furthest
     * down the permissions array; it is shown in the toast before settings opens.
     */
    private var name=""
    /**
     * Read from the "first" preference in onCreate; it is true once the user has accepted the
     * agreement popup, so later launches skip the popup.
     */
    private var first:Boolean=false

    //定义editor对象
    private var editor: SharedPreferences.Editor? = null
    //获取loginInfo对象
    private var loginInfo: SharedPreferences? = null

    /**
     * Order matters: requestPermissions checks each entry by its index, so reordering this array
     * changes which label ends up in name.
     */
    private val permissions =
        arrayOf( //相机类
            Manifest.permission.CAMERA,  //储存类
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,  //电话类include 拨打电话
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,  //地址定位类
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_page)
        loginInfo = getSharedPreferences("login_info", MODE_PRIVATE)
        editor = loginInfo!!.edit()
        first = loginInfo!!.getBoolean("first",false)
        requestPermissions()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Builds the agreement popup. Two link spans inside the tips text open WebActivity with pages
     * under the HttpUrl.http base. Accepting stores "first" and starts the countdown, and
     * cancelling closes the activity.
     */
    fun showQuitePopup() {
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.popupwindow_permissions, null)
        val clickPopuWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        val tips = contentView.findViewById<TextView>(R.id.tips)
        val cancel_rb = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = contentView.findViewById<RadioButton>(R.id.save_rb)

        val clickableSpanA: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent1 = Intent(context, WebActivity::class.java)
                val uri=StringBuffer().append(HttpUrl.http(context)).append("/html/yhfwxy.html").toString()
                intent1.putExtra("url", uri)
                intent1.putExtra("name", "用户协议")
                startActivity(intent1)
            }

            // The empty override stops the default link underline and colour, so the look of the
            // link comes only from the ForegroundColorSpan added below.
            override fun updateDrawState(ds: TextPaint) {
            }
        }
        val clickableSpanB: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent1 = Intent(context, WebActivity::class.java)
                val uri=StringBuffer().append(HttpUrl.http(context)).append("/html/yszc.html").toString()
                intent1.putExtra("url", uri)
                intent1.putExtra("name", "隐私政策")
                startActivity(intent1)
            }

            override fun updateDrawState(ds: TextPaint) {
            }
        }
        val tv = tips.text
        val style = SpannableStringBuilder(tv)
        // Offsets are character indices with an exclusive end, so 5..11 covers positions 5 to 10
        // and 12..18 covers positions 12 to 17. The tips string in the layout must keep its link
        // text at those positions.
        style.setSpan(clickableSpanA, 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        style.setSpan(clickableSpanB, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        style.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.button_blue)),
            5,
            11,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        style.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.button_blue)),
            12,
            18,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tips.text = style
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        tips.movementMethod = LinkMovementMethod.getInstance()

        save_rb.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                clickPopuWindow.dismiss()
                // The flag is stored before stats runs, so a later launch goes straight from the
                // permission check to the countdown.
                editor!!.putBoolean("first", true)
                editor!!.apply()
                stats()
            }
        })

        cancel_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                clickPopuWindow.dismiss()
                finish()
            }
        })


        clickPopuWindow.update()
        clickPopuWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        // The image view serves as the anchor that supplies the window; Gravity.CENTER with zero
        // offsets centres the popup on screen.
        clickPopuWindow.showAtLocation(
            findViewById<AppCompatImageView>(R.id.appCompatImageView),
            Gravity.CENTER,
            0,
            0
        )
        //popuwindow界面的背景色
        backgroundAlpha(0.6f)
        // Restores full opacity whenever the popup closes, whether by accept or cancel.
        clickPopuWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }

    /**
     *
     * @param bgAlpha 设置背景阴影
     * 1.0完全不透明，0.0f完全透明
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Dims the splash window behind the popup by changing the activity window's own alpha and
        // dim flag; 0.6f is used while the popup shows and 1f restores it.
        val window = context.window
        //获取当前activity的属性
        val lp = window.attributes
        //设置背景颜色的透明度
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            //当背景颜色透明度为1.0时，不加任何flag
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            //当背景颜色小于1.0时，添加屏蔽背景flag
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // The attributes have to be assigned back before the window applies the changed alpha.
        context.window.attributes = lp
    }








    /**
     * Collects each permission that is not yet granted into list, then requests them in one batch
     * with PERMISSION_REQUEST_CODE. Below API 23 no runtime request is made, so the flow goes
     * straight to the popup or the countdown. ishasrefuse runs in both cases.
     */
    private fun requestPermissions() {

        /**
         * 第 1 步: 检查是否有相应的权限
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[0]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("CAMERA")
                name="照相机"
                list.add(permissions[0])
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[1]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("WRITE_EXTERNAL_STORAGE")
                name="写入外部存储"
                list.add(permissions[1])
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[2]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("READ_EXTERNAL_STORAGE")
                name="读取外部存储"
                list.add(permissions[2])
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[3]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("READ_CONTACTS")
                name="读取联系人"
                list.add(permissions[3])
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[4]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("CALL_PHONE")
                name="拨打电话"
                list.add(permissions[4])
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[5]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("ACCESS_COARSE_LOCATION")
                name="获取大致位置"
                list.add(permissions[5])
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[6]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限, 申请权限。
                LogUtil.e("ACCESS_FINE_LOCATION")
                name="获取精确位置"
                list.add(permissions[6])
            }
            Log.e("requestPermissions", "权限集合的长度为：" + list.size)
            // When everything is already granted, no request is made here.
            if (!list.isEmpty()) {
                val permissions = list.toTypedArray()
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE)
            }
        } else {
            if (first){
                stats()
            }else{
                // post waits until the anchor view is attached, because a PopupWindow needs the
                // anchor's window before it can show.
                findViewById<AppCompatImageView>(R.id.appCompatImageView).post { showQuitePopup() }
            }
        }
        ishasrefuse()
    }

    private var hasrefuse = false

    //若已经拒绝，需要给用户弹窗解释 shouldShowRequestPermissionRationale
    private fun ishasrefuse() {
        // Each call returns true after an earlier denial of that permission in which "don't ask
        // again" was not chosen, and false on first launch.
        hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
            this@SplashsActivity, Manifest.permission.CALL_PHONE
        )
        hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
            this@SplashsActivity, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
            this@SplashsActivity, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
            this@SplashsActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
            this@SplashsActivity, Manifest.permission.CAMERA
        )
        hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
            this@SplashsActivity, Manifest.permission.READ_CONTACTS
        )
       hasrefuse =/*若用户拒绝了权限会返回true*/ ActivityCompat.shouldShowRequestPermissionRationale(
           this@SplashsActivity, Manifest.permission.READ_CONTACTS
       )

        LogUtil.e(hasrefuse.toString())
        // When this is false, the whole permissions array is requested with code 1, which
        // onRequestPermissionsResult handles.
        if (hasrefuse) {
            Toast.makeText(this@SplashsActivity, "亲，只有通过权限才能下一步哦！", Toast.LENGTH_SHORT)
                .show()
        } else {
            //请求权限，onRequestPermissionsResult(执行请求后的回掉)
            ActivityCompat.requestPermissions(this@SplashsActivity, permissions, 1)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 equals PERMISSION_REQUEST_CODE and is also the literal used in ishasrefuse, so
        // results from both requests arrive here.
        if (requestCode == 1) {
            // An empty result array means the request dialog was interrupted; nothing happens then
            // and the screen keeps waiting.
            if (grantResults.size > 0) {
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    if (first){
                        stats()
                    }else{
                        showQuitePopup()
                    }
                } else {
                    LogUtil.e("onRequestPermissionsResult")
                    com_2++
                    //多次被拒后提示并跳转到应用设置页，否则重新申请
                    if (com_2>7){
                        Toast.makeText(context, "请给${name}权限", Toast.LENGTH_SHORT).show()
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", packageName, null)
                        startActivity(intent)
                        finish()
                    }else{
                        // Cleared so the next pass rebuilds list from only the permissions that
                        // are still missing.
                        list.clear()
                        requestPermissions()
                    }
                }
            }
        }
    }


    /**
     * 这里相当于是定义一个handler的内部类 对handler进行实例化
     */
    private val handler: Handler = object : Handler() {

        // Runs on the thread that created the activity. what=1 carries a countdown number for the
        // time view, and what=2 ends the splash.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    val time = findViewById<TextView>(R.id.time)
                    time.setText(msg.obj.toString())
                    LogUtil.e(msg.obj.toString())
                }
                2 -> {
                    // islogin in login_info chooses between the main and login screens; it
                    // defaults to false, so a missing flag leads to login.
                    val isLogin=loginInfo!!.getBoolean("islogin",false)
                    LogUtil.e("-------------$isLogin")
                    if (isLogin) { //跳转到首页
                        val intent = Intent(
                            this@SplashsActivity,
                            MainActivity::class.java
                        )
                        startActivity(intent)
                    } else { //跳转到登录页
                        val intent = Intent(
                            this@SplashsActivity,
                            LoginActivity::class.java
                        )
                        startActivity(intent)
                    }
                    // finish removes the splash screen so that Back from the next screen does not
                    // return here.
                    finish()
                }
            }
        }
    }

    /**
     * i starts at 2, so 2 is shown after one second and 1 after two seconds, then message 2
     * navigates. Each message is sent from the worker thread and handled by handler.
     */
    private fun stats() {
        object : Thread() {
            override fun run() {
                super.run()
                var i = 2
                while (i > 0) {
                    try {
                        sleep(1000)
                        val msg = Message.obtain()
                        msg.what = 1
                        msg.obj = i
                        handler.sendMessage(msg)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    i--
                }
                //向handler发送一条空消息
                handler.sendEmptyMessage(2)
            }
        }.start()
    }

    companion object {
        //请求权限返回值
        protected const val PERMISSION_REQUEST_CODE = 1
    }
}
