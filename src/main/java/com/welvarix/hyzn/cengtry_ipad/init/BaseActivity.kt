/*
 * Fixes the setup order of every screen: setContentView runs with getContentViewID's layout before
 * initView, so initView can find its views.
 */
package com.welvarix.hyzn.cengtry_ipad.init

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: sets the screen's layout, then lets it set up its views.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewID())
        initView()
    }

    //布局id
    abstract fun getContentViewID(): Int

    //初始化控件，布局已设置
    abstract fun initView()
}
