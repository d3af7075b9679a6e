/*
 * Sets up process-wide state when the application starts: it stores itself in the companion
 * object, configures and starts the WebSocket service, then creates an in-memory cache and a
 * LiveData that relays Wi-Fi network-state and location-provider broadcasts. Other code reaches
 * these through instance, subscribing with the observe methods and passing one-shot values through
 * putCache and takeCache. The LiveData and the cache are created only in setesp, so the observe
 * and cache methods depend on onCreate having run first.
 */
package com.welvarix.hyzn.intelligent_office.init

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.intelligent_office.socket.config.WebSocketSetting
import com.welvarix.hyzn.intelligent_office.socket.service.WebSocketService
import com.welvarix.hyzn.intelligent_office.utils.LogUtil

/**
 * Application：初始化 WebSocket 连接、广播监听与缓存
 */
class App : Application() {

    //广播LiveData
    private var mBroadcastData: MutableLiveData<String>? = null

    //缓存的数据
    private var mCacheMap: MutableMap<String, Any>? = null


    override fun onCreate() {
        super.onCreate()
        instance = this
        context=this
        initWs()
        setesp()
    }

    //这里写广播接收者的网络状态监听
    private fun setesp() {
        mCacheMap = HashMap()
        mBroadcastData = MutableLiveData()

        val filter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // The location-provider action is added only on API 28 and above, so on older releases
        // only Wi-Fi state changes reach the LiveData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }

        registerReceiver(mReceiver, filter)
    }

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The LiveData value is the action string itself, so observers tell the two events
                // apart by comparing it. setValue needs the main thread, and a receiver registered
                // without a handler is called there.
                WifiManager.NETWORK_STATE_CHANGED_ACTION,
                LocationManager.PROVIDERS_CHANGED_ACTION -> mBroadcastData!!.setValue(intent.action)
            }
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(mReceiver)
    }

    /**
     * 初始化socket服务连接信息
     */
    fun initWs() {
        val connectUrl: String = HttpUrl.getUrl(this)
        LogUtil.e(connectUrl)
        WebSocketSetting.setConnectUrl(connectUrl)
        WebSocketSetting.getResponseProcessDelivery()
        WebSocketSetting.setReconnectWithNetworkChanged(true)
        //启动ws服务
        startService(Intent(this, WebSocketService::class.java))
    }

    /**
     * 绑定生命周期监听网络变化
     *
     * @param owner
     * @param observer
     */
    fun observeBroadcast(owner: LifecycleOwner?, observer: Observer<String>?) {
        mBroadcastData!!.observe(owner!!, observer!!)
    }

    /**
     * 注册网络变化监听
     *
     * @param observer
     */
    fun observeBroadcastForever(observer: Observer<String>?) {
        mBroadcastData!!.observeForever(observer!!)
    }

    /**
     * 移除网络变化监听
     *
     * @param observer
     */
    fun removeBroadcastObserver(observer: Observer<String>?) {
        mBroadcastData!!.removeObserver(observer!!)
    }

    /**
     * 存入缓存数据
     *
     * @param key
     * @param value
     */
    fun putCache(key: String, value: Any) {
        mCacheMap!![key] = value
    }

    /**
     * 取出缓存数据
     *
     * @param key
     * @return
     */
    fun takeCache(key: String): Any? {
        // Removes as it reads, so each value can be taken once, and a second call with the same
        // key returns null.
        return mCacheMap!!.remove(key)
    }

    companion object {
        var context: Application? = null//应用上下文

        var instance: App? = null
            private set

        fun getAppContext(): Context {
            return context!!
        }
    }
}
