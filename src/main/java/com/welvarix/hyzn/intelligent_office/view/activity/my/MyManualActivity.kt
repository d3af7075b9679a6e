/*
 * Shows a help page in a WebView under a toolbar whose back icon closes the screen and whose
 * right-hand text reloads the page. initView wires both toolbar actions and then calls init2 once.
 * init2 shows a progress indicator through LogUtil, configures the WebView, starts the load and
 * installs a WebViewClient whose onPageFinished hides that indicator again. onBackPressed walks
 * back through the WebView's own history before leaving the activity.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.graphics.Bitmap
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil

/**
 * Every WebView access repeats findViewById on the same id, so all settings and calls act on the
 * one WebView in the layout.
 */
class MyManualActivity : BaseActivity() {
    override fun getContentViewID(): Int {
        return R.layout.activity_my_manual
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "使用手册"
        findViewById<AppCompatTextView>(R.id.toolbar_right).text = "刷新"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
        // Reusing init2 for refresh shows the progress indicator again, reapplies the settings,
        // reloads the page and replaces the previous WebViewClient.
        findViewById<AppCompatTextView>(R.id.toolbar_right).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                init2()
            }
        })
        // The first load happens as soon as the view is set up.
        init2()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The progress shown at its start is hidden only by onPageFinished, so a page that never
     * finishes leaves it on screen.
     */
    private fun init2() {
        LogUtil.e("http://manual-host.example/html/appManual/index.html")
        LogUtil.showProgress(this)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true //支持js
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)//不支持缩放
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false//不使用内置缩放机制
        findViewById<WebView>(R.id.webView).settings.displayZoomControls = false//隐藏webview缩放按钮
        findViewById<WebView>(R.id.webView).settings.blockNetworkImage = false//关闭禁止网络图片 打开
        findViewById<WebView>(R.id.webView).settings.loadsImagesAutomatically = true//打开网页时自动加载图片
        // safeBrowsingEnabled exists only from API 26 (O) onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView).settings.safeBrowsingEnabled = true
        }
        // With loadWithOverviewMode also on, the page is laid out at its viewport width and then
        // zoomed out to fit the screen.
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.setGeolocationEnabled(true)
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).fitsSystemWindows = true
        findViewById<WebView>(R.id.webView).setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        //加载需要显示的网页
        findViewById<WebView>(R.id.webView).loadUrl("http://manual-host.example/html/appManual/index.html")
        //设置Web视图
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Runs once the page has loaded, closing the indicator opened in init2.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtil.dismissProgress(this@MyManualActivity)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * While the WebView has history, back goes to the previous page; only at the first page does
     * the activity close.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }
}
