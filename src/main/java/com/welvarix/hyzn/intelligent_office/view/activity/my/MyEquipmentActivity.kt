/*
 * Loads the equipment for the project saved in the "login_info" preferences and shows it as a list
 * of rows, each row holding equipmentInfos. initView reads the token and piid and binds the
 * adapter to datas. onResume and the toolbar refresh button both call httpRequest, whose callback
 * sends the body to hqhttp. Any exception thrown while handling a response goes to p401, which
 * opens LoginActivity on code 401 and otherwise shows the no-data view and a toast. datas is the
 * one list shared by the adapter, the item click handler and the select-all toggle.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyEquipmentAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.MyEquipmentBean
import java.io.IOException
import okhttp3.Call
import org.json.JSONObject

class MyEquipmentActivity : BaseActivity(),View.OnClickListener{
    private var sharedPreferencesLogin : SharedPreferences? = null
    private var edit : SharedPreferences.Editor? = null
    private var token : String? = null
    /**
     * Holds the activity itself; it is used for intents, toasts and the progress dialog, and
     * goLoginActivity finishes through it.
     */
    private  var context: MyEquipmentActivity = this


    //数据
    private  var datas: MutableList<MyEquipmentBean.Row> = ArrayList()
    /**
     * Built in initView; the `!!` uses in hqhttp assume initView ran before any response arrives.
     */
    private var adapter: MyEquipmentAdapter? = null
    /**
     * Sent as the only form parameter of the request; when the key is absent it is the empty
     * string.
     */
    private var piid : String? = null
    /**
     * Select-all state, flipped on each click of linearLayout10; true means every row has click
     * set and the checked image is shown.
     */
    private  var isshow : Boolean = false

    override fun getContentViewID(): Int {
        return R.layout.activity_my_equipment
    }

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "设备管理"
        findViewById<AppCompatTextView>(R.id.toolbar_right).text = "刷新"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.GONE

        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        // With "" as the default, token!! in httpRequest does not throw when no token is stored.
        token = sharedPreferencesLogin!!.getString("token", "")
        piid  = sharedPreferencesLogin!!.getString("piid", "")

        // Span count 1 with vertical orientation gives a single-column list.
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager = GridLayoutManager(context, 1,GridLayoutManager.VERTICAL,false)
        adapter = MyEquipmentAdapter(datas,context,findViewById(R.id.recyclerView7))
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter!!


        setViewClickListener()
    }

    override fun onResume() {
        super.onResume()
        // Empties the list before each reload, so returning from the details screen never shows
        // stale rows; notifyDataSetChanged keeps the adapter in step with the cleared list.
        datas.clear()
        adapter?.notifyDataSetChanged()
        httpRequest()
    }

    private fun setViewClickListener(){
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.toolbar_right).setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        // Listeners are set on back, add and toolbar_right; add is hidden and has no branch, so it
        // does nothing here.
        when(v!!.id){
            R.id.back -> finish()
            R.id.toolbar_right -> {
                // Only the manual refresh shows the progress dialog, but every result path
                // dismisses it.
                LogUtil.showProgress(context)
                httpRequest()
            }
        }

    }

    private fun httpRequest(){
        val url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentByProjectRegional").toString()
        LogUtil.e(url)
        val data: MutableList<RequestParameter> = ArrayList()
        data.add(RequestParameter("piid", piid!!))
        // Form POST with the token header; the callback runs onSuccess with the raw body, onError
        // with a status code, or onFailure when the connection fails.
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(data).formPost().url(url).tag("1").build().enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.loge(t.toString())
                // Both parsing and UI updates run inside this try, so a malformed body or a null
                // field ends in p401.
                try {
                    hqhttp(t)
                    succeed()
                } catch (exception: Exception) {
                   p401(t, exception)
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
    @SuppressLint("SetTextI18n")
    private  fun hqhttp(t : String){
        val   bean = Gson().fromJson(t, MyEquipmentBean::class.java)
        // A null rows throws here and is routed through p401 as a data error.
        val data = bean.rows!!
        // An empty rows list clears datas, refreshes the adapter and shows the no-data view; the
        // progress dialog is still dismissed by succeed.
        if (data.isNotEmpty()){
            datas.clear()
            var int = 0
            for (i in data.indices){
                // Each load clears the row selection. The count below sums the devices over all
                // rows: rows with 2 and 3 equipmentInfos show "5".
                data[i].click = false
                int += data[i].equipmentInfos!!.size
            }
            findViewById<TextView>(R.id.all).text = int.toString()
            datas.addAll(data)
            adapter!!.updateDta(datas)
            showData()

            // Set again on every non-empty load and replaces the previous listener. position picks
            // the row and position2 the device inside it; that device's fields go to the details
            // screen as extras.
            adapter!!.setOnItemClickLitener(object : MyEquipmentAdapter.onRecyclerViewItemClick{
                override fun onItemClick(position: Int, position2: Int) {
                    LogUtil.e("-------------" + datas[position].equipmentInfos!![position2].name)
                    val intent = Intent(context, MyEquipmentDetailsActivity::class.java)
                    intent.putExtra("id", datas[position].equipmentInfos!![position2].id)
                    intent.putExtra("name", datas[position].equipmentInfos!![position2].name)
                    intent.putExtra("regionalId", datas[position].equipmentInfos!![position2].regionId)
                    intent.putExtra("remarks", datas[position].equipmentInfos!![position2].remarks)
                    intent.putExtra("typeId", datas[position].equipmentInfos!![position2].typeId)
                    startActivity(intent)
                }
            })
            // Marks or unmarks every row at once and then pushes datas back to the adapter.
            findViewById<LinearLayout>(R.id.linearLayout10).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    isshow = !isshow
                    if (isshow){
                        for (i in datas.indices){
                            datas[i].click = true
                            // The image is set inside the loop, so with an empty datas it keeps
                            // its previous state.
                            findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_yes)
                        }

                    }else{
                        for (i in datas.indices){
                            datas[i].click = false
                            findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_no)
                        }
                    }
                    adapter!!.updateDta(datas)
                }
            })
        } else {
            datas.clear()
            adapter!!.updateDta(datas)
            showNoData()
        }
    }
    private fun showData() {
        // The null check lets the method run even when the layout has no relativeLayout3.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null){
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }
    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null){
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }
    /**
     * Reads "code" from the body as a string and converts it to a number; a body that is not JSON,
     * or that has no numeric code, lands in the catch and is treated as a data error.
     */
    private fun p401(t: String, exception: Exception) {
        try {
            val responseCode = JSONObject(t).getString("code")
            if (responseCode.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, exception)
            }
        } catch (exception: Exception) {
            Exception(t, exception)
        }
    }
    /**
     * A member function, so the Exception(t, exception) calls in p401 reach this method and not
     * the exception constructor.
     */
    private fun Exception(t: Any?, exception: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        exception.printStackTrace()
    }
    /**
     * Called when the server could not be reached.
     */
    private fun failure(e : IOException? ){
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }
    /**
     * Called when the server answers with a failing status code; the code is appended to the log
     * message.
     */
    private fun error(code : Int){
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        // Finishing here keeps the back button from returning to this screen after login.
        context.finish()
    }
    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }
    /**
     * Only dismisses the progress dialog; hqhttp has already updated the list and views.
     */
    private fun succeed(){
        LogUtil.dismissProgress(context)

    }
}
