package com.welvarix.hyzn.intelligent_office.esp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.espressif.iot.esptouch2.provision.EspProvisioner
import com.espressif.iot.esptouch2.provision.EspProvisioningListener
import com.espressif.iot.esptouch2.provision.EspProvisioningRequest
import com.espressif.iot.esptouch2.provision.EspProvisioningResult
import com.espressif.iot.esptouch2.provision.TouchNetUtil
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.init.App
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentEspBean

import java.io.IOException
import java.net.Socket

import kotlinx.android.synthetic.main.activity_esp_provisioning.*

import okhttp3.Call

import org.json.JSONObject

class EspProvisioningActivity : BaseActivity(),  View.OnClickListener {

    private val context = this



    private var mBroadcastObserver: Observer<String>? = null

    private var mProvisioner: EspProvisioner? = null
    var mStations: MutableList<EquipmentEspBean.Data>? = null

    var mWifiFailed: Boolean = false
    private var mStationAdapter: StationAdapter? = null
    private var mWifiManager: WifiManager? = null
    private var mTime: Long = 0

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor?= null
    private var token: String? = null
    private var piid: String? = null
    private var tcpServer: TCPServer? = null
    private var localHostIp: String = ""

    override fun initView() {
        toolbar_title.text = "配网结果"
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setViewClickListener()
        send()
    }
    private fun setViewClickListener() {
        back.setOnClickListener(this)
        stopBtn.setOnClickListener(this)
        stopBtn2.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {
                finish()

            }
            R.id.stopBtn -> {
                setResult(100)
                finish()

            }
            R.id.stopBtn2 -> {
                finish()
            }
        }
    }

    private fun send() {
        rl4.visibility = View.VISIBLE
        progressView.visibility = View.VISIBLE
        time.visibility = View.VISIBLE
        val request = intent.getParcelableExtra<EspProvisioningRequest>(KEY_PROVISION_REQUEST)!!
        localHostIp = intent.getStringExtra("ip")!!
        startService2(localHostIp)

       mProvisioner = EspProvisioner(applicationContext)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        mStations = mutableListOf()
        mStationAdapter = StationAdapter()
        recyclerView.adapter = mStationAdapter

        mWifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Stop provisioning when the phone loses its Wi-Fi connection
        mBroadcastObserver = Observer { message ->
            val isWifiConnected = TouchNetUtil.isWifiConnected(mWifiManager)
            if (!isWifiConnected && mProvisioner!!.isProvisioning) {
                mWifiFailed = true
                messageView.setText(getString(R.string.esptouch2_provisioning_wifi_disconnect))
                mProvisioner!!.stopProvisioning()
            }
        }
        val app = App.getInstance()!!
        app.observeBroadcastForever(mBroadcastObserver)

     mTime = System.currentTimeMillis()
        mProvisioner!!.startProvisioning(request, ProvisionListener())
        setTime()

    }

    private fun setTime() {
        object : Thread() {
            override fun run() {
                super.run()
                for (i in 60 downTo 1) {
                    try {
                        sleep(1000)
                        val message = Message.obtain()
                        message.what = 1
                        message.obj = i
                        handler.sendMessage(message)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                handler.sendEmptyMessage(2)
            }
        }.start()
    }
    // Shows the countdown and stops provisioning when it reaches its last second
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                val timeView = findViewById<TextView>(R.id.time)
                timeView.text = msg.obj.toString()
                if (msg.obj == 1) {
                    mProvisioner!!.stopProvisioning()

                }

            }
        }
    }


    // Provisioned devices report their mac and model over TCP; each report is bound to the project
    private fun startService2(localHostIp: String) {
        tcpServer = TCPServer(8080, object : TCPServer.ReceiveListener {
            override fun onFail(err: String?) {
                LogUtil.e(err!!)
            }

            override fun Receive(socket: Socket?, s: String?) {
                LogUtil.e(socket!!.toString())
                LogUtil.e(s!!.toString())
                try {
                    val jsonObject = JSONObject(s.toString())
                    val mac = jsonObject.getString("mac")
                    val model = jsonObject.getString("model")
                    httpRequest(mac, model)
                } catch (e: Exception) {

                }
            }
        })
        tcpServer!!.start()
    }

    private fun httpRequest(mac: String, model: String) {
        val loginurl = StringBuffer().append(HttpUrl.Http(this)).append("equipmentDelivery/bindProjectByEsp").toString()
        LogUtil.e(loginurl)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("sn", mac))
        list.add(RequestParameter("piid", piid))
        list.add(RequestParameter("modelName", model))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(loginurl)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(rs: String) {
                    LogUtil.loge(rs.toString())
                    try {
                        hqhttp(rs)
                        succeed()

                    } catch (e: Exception) {
                        LogUtil.e("---------------------")
                        p401(rs, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    failure(e)
                }
            })
    }

    private fun hqhttp(rs: String) {
        val gson = Gson()
        val gsonBean = gson.fromJson(rs, EquipmentEspBean::class.java)
        val code = gsonBean.code
        if (code == null || code != 0) {
            Toast.makeText(this,"有一个设备信息错误",Toast.LENGTH_SHORT).show()

        } else {
            mStations!!.add(gsonBean.data!!)
            mStationAdapter!!.notifyItemInserted(mStations!!.size - 1)

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        mProvisioner!!.stopProvisioning()
        mProvisioner!!.close()
    }

    private fun p401(s: String, e: Exception) {
        try {
            val jsonObject = JSONObject(s)
            val rs = jsonObject.getString("code")
            if (rs.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(s, e)
            }
        } catch (e1: Exception) {
            Exception(s, e1)
        }
    }

    private fun Exception(s: String, e: Exception) {
        LogUtil.dismissProgress(context!!)
        exception(s)
        e.printStackTrace()
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context,"网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun exception(rs: String) {
        LogUtil.dismissProgress(context)
        LogUtil.dismissProgress(context!!)
        Toast.makeText(context,"数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onDestroy() {
        super.onDestroy()
        setStop()
    }
    private fun setStop() {
        try {
            if (tcpServer != null) {
                tcpServer!!.close()
                LogUtil.e("bufferedReader:")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val app = App.getInstance()!!
        app.removeBroadcastObserver(mBroadcastObserver)
        mProvisioner!!.stopProvisioning()

    }

    private inner class ProvisionListener : EspProvisioningListener {
        override fun onStart() {
            LogUtil.e("开始: ")
        }

        override fun onResponse(result: EspProvisioningResult) {
            val bssidTA = result.bssid
            val ipAddress = result.address
            val ipAddressTA = ipAddress.hostAddress

            val text = " 结果:  $bssidTA $ipAddressTA"
            LogUtil.e(text)

            runOnUiThread {
            }

        }

        override fun onStop() {
            LogUtil.e("ProvisionListener onStop: " )
            runOnUiThread {
                if (!mWifiFailed && mStations!!.isEmpty()) {
                    messageView.setText(R.string.esptouch2_provisioning_result_none)
                }
                stopBtn.isEnabled = false
                progressView.visibility = View.GONE
                rl4.visibility = View.GONE
            }
            mTime = System.currentTimeMillis() - mTime
            LogUtil.e("Provisioning task cost $mTime")
        }

        override fun onError(e: Exception) {
            LogUtil.e("ProvisionListener onError: $e")
            mProvisioner!!.stopProvisioning()
            runOnUiThread {
                val errorText = getString(
                        R.string.esptouch2_provisioning_result_exception,
                        e.localizedMessage
                )
                messageView.text = errorText
            }
        }
    }

    private inner class StationAdapter : RecyclerView.Adapter<StationHolder?>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationHolder {
            val rootView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_esp_provisioning, parent, false)
            return StationHolder(rootView)
        }

        override fun onBindViewHolder(holder: StationHolder, position: Int) {
            val data = mStations!![position]
            holder.name.text = data.name
            val content = "SN码:" + data.sn + "的设备"
            val code: Int? = data.code
            if (code == null || code != 0) {
                if((code !=null && code == 1)){
                    holder.img.setImageResource(R.mipmap.img_esp1)
                    holder.TextView7.text = content + "已被"+ data.phonenumber+"绑定"
                }else if(code !=null && code == 2){
                    holder.img.setImageResource(R.mipmap.img_esp2)
                    holder.TextView7.text = content + "是未知设备"
                }
            } else {
                holder.img.setImageResource(R.mipmap.img_esp0)
                holder.TextView7.text = "${content}配网成功"

            }
        }

        override fun getItemCount(): Int {
            return mStations!!.size
        }
    }

    private class StationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.name)
        var TextView7: TextView = itemView.findViewById(R.id.TextView7)
        var img: ImageView = itemView.findViewById(R.id.img)
    }

    override fun getContentViewID(): Int {
        return R.layout.activity_esp_provisioning
    }
    companion object {
        const val KEY_PROVISION_REQUEST = "provision_request"
        const val KEY_PROVISION = "provision"
        const val KEY_DEVICE_COUNT = "device_count"
    }
}
