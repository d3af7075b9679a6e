/*
 * Launches the scan kit's scanner as soon as the screen starts and handles the outcome in
 * onActivityResult. The scanned text is always shown in textView3. If it contains "|", it is split
 * on that character and its fourth field is passed as "id" to AddEquipmentActivity, which replaces
 * this screen; any other value is rejected with a toast. The back key and the back icon both just
 * finish the activity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Intent
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil

class ScanCodeActivity : BaseActivity(), View.OnClickListener {
    /**
     * Request code that ties the scan launch to its branch in onActivityResult.
     */
    private val REQUEST_CODE_SCAN_DEFAULT_MODE = 200 // 默认扫码模式
    private val context = this;
    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "扫码结果"
        setViewClickListener()
        startScan()
    }

    /**
     * 设置控件点击监听
     */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {
                finish()
            }
        }
    }

    /**
     * Consumes every back-key event so the base handler never sees it. The activity finishes only
     * on the first down press, so key repeats and the up event do nothing.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
             finish()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * 开启扫码
     */
    private fun startScan() {
        // ALL_SCAN_TYPE lets the scanner accept every code format it supports.
        val options = HmsScanAnalyzerOptions.Creator()
            .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).create()
        ScanUtil.startScan(context, REQUEST_CODE_SCAN_DEFAULT_MODE, options)
    }

    /**
     * 请求回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var obj: HmsScan? = null
        // A cancelled scan or missing data returns silently, leaving this screen open with no
        // result shown.
        if (resultCode != RESULT_OK || data == null) {
            return
        }
        if (requestCode == REQUEST_CODE_SCAN_DEFAULT_MODE) {
            obj = data.getParcelableExtra(ScanUtil.RESULT)
            // Empty scanned text is ignored with no message.
            if (!TextUtils.isEmpty(obj!!.originalValue)) {
                LogUtil.e(obj.originalValue);
                findViewById<AppCompatTextView>(R.id.textView3).text = obj.originalValue;
                var zf = obj.originalValue;
                if (zf.contains("|") === true) {
                    try {
                        zf = obj.originalValue
                        // For example, "a|b|c|42" gives the id "42". With fewer than four fields
                        // the index throws, and the catch shows the same rejection toast as a
                        // value with no "|".
                        val splitZF = zf.split("|")
                        var intent = Intent(context, AddEquipmentActivity::class.java)
                        intent.putExtra("id", splitZF[3])
                        startActivity(intent)
                        finish()
                    } catch (e: Exception) {
                        LogUtil.e("不要扫其他的二维码！")
                        Toast.makeText(context, "不要扫其他的二维码！", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    LogUtil.e("不要扫其他的二维码！")
                    Toast.makeText(context, "不要扫其他的二维码！", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Any other request code is treated as a failed scan, so a toast is shown and the
            // screen closes.
            LogUtil.e("扫码失败！")
            Toast.makeText(context, "扫码失败！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_scan_code
    }
}
