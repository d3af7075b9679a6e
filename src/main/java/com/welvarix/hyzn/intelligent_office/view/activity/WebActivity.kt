/*
 * Shows one web page inside the app. The title and the address come from the starting intent, and
 * the back key walks back through the page's history before it closes the screen.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R

/**
 * 网页：显示extra "url"的页面，标题为extra "name"（用户协议、隐私政策）
 */
class WebActivity : BaseActivity(), View.OnClickListener {

    override fun getContentViewID(): Int {
        return R.layout.activity_web
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).text = intent.getStringExtra("name") ?: ""
        findViewById<View>(R.id.back).setOnClickListener(this)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true //支持js
        webView.settings.domStorageEnabled = true
        // Links open inside this WebView instead of an outside browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
        }
    }

    /**
     * Back first steps through pages visited in this WebView. Only when no earlier page is left
     * does the screen close as usual.
     */
    override fun onBackPressed() {
        val webView = findViewById<WebView>(R.id.webView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The WebView is destroyed before the base class does its own teardown.
     */
    override fun onDestroy() {
        findViewById<WebView>(R.id.webView).destroy()
        super.onDestroy()
    }
}
