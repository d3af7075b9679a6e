/*
 * Loads the linkage-control conditions for the logged-in user's piid, groups them by region into
 * rows for a single-column list, and saves the edited values back. On each resume, datas2 is
 * cleared and httpRequest runs; its response is parsed by hqhttp into datas2 and handed to
 * MyGangedControlAdapter. The toolbar's right button sends the adapter's rows through
 * httpRequest3, which validates each region and posts the enabled lists as one JSON array. Both
 * requests use the token and piid read in initView. Failures end in error, failure or p401, which
 * dismiss the progress indicator and can reveal the empty-state layout.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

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
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.MyGangedControlAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.List2
import com.welvarix.hyzn.intelligent_office.view.bean.MyGangedControlBean
import com.welvarix.hyzn.intelligent_office.view.bean.MyGangedControlBean2

import java.io.IOException

import okhttp3.Call

import org.json.JSONArray
import org.json.JSONObject

//我的---联动控制管理
class MyGangedControlActivity : BaseActivity(), View.OnClickListener {
    /**
     * Kept as a field so the anonymous callbacks can reach the activity, because inside those
     * objects `this` would be the callback.
     */
    private var context = this

    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "联动控制管理"
        findViewById<AppCompatTextView>(R.id.toolbar_right).text = "保存"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.GONE

        //获取登录信息中的token字段
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // Both default to an empty string when missing; httpRequest asserts piid with !!, and both
        // requests assert token with !!.
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")

        // A GridLayoutManager with span count 1 and vertical orientation lays the region rows out
        // as a single column.
        findViewById<RecyclerView>(R.id.recyclerView8).layoutManager =
            GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false)
        // The adapter is created over datas2 before any data arrives, so it stays empty until
        // hqhttp fills the list.
        adapter = MyGangedControlAdapter(datas2, this)
        findViewById<RecyclerView>(R.id.recyclerView8).adapter = adapter

        setViewClickListener()
    }

    override fun onResume() {
        super.onResume()

        // Clearing first stops a second resume from appending the same regions again, because
        // hqhttp only ever adds to datas2.
        datas2.clear()
        adapter?.notifyDataSetChanged()
        httpRequest()
    }

    private var adapter: MyGangedControlAdapter? = null

    /**
     * Shared "select all" state. It starts true, is flipped by a tap on linearLayout10, and is not
     * reset on resume, so a reload keeps the last choice.
     */
    private var isshow = true

    /**
     * Holds one entry per region and is rebuilt from the server response on each resume.
     */
    private var datas2: MutableList<MyGangedControlBean2> = mutableListOf()

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.toolbar_right).setOnClickListener(this)
    }

    override fun getContentViewID() = R.layout.activity_my_ganged_control


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {
                finish()
            }
            R.id.toolbar_right -> {
                try {
                    // An empty datas2 means nothing has loaded. Any exception thrown while
                    // building the save, such as a null hit by one of the !! calls, ends in the
                    // same toast.
                    if (datas2.size > 0) {
                        httpRequest3(adapter!!.data!!)
                    } else {
                        Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Read from the "login_info" preferences in initView and sent as the "token" header on both
     * requests.
     */
    private var token: String? = null

    private var piid: String? = null

    /**
     * Validation runs region by region in order and returns at the first failing rule, so nothing
     * is posted unless every region passes.
     */
    private fun httpRequest3(data: MutableList<MyGangedControlBean2>) {
        val stringBuffer = StringBuffer()
        //http
        val http = HttpUrl.Http(context)
        //路径
        val urlPath = "regionalSwitchCondition/save"
        val string2 = stringBuffer.append(http).append(urlPath).toString()

        val list: MutableList<RequestParameter> = ArrayList()

        val jsonArray2: JSONArray = JSONArray()

        for (i in 0 until data.size) {
            // Only the first entry's status and temperatures are checked, but when that status is
            // 1, AddJson adds the whole list.
            if (data[i].conditionerList!!.isNotEmpty()) {
                if (data[i].conditionerList!![0].status == 1) {
                    // The checks run in this order. For example, startTem 26 with closeTem 28
                    // fails the first check, and startTem 32 with closeTem 20 passes it but fails
                    // the limit of 30.
                    if (data[i].conditionerList!![0].startTem!! < data[i].conditionerList!![0].closeTem!!) {
                        Toast.makeText(context, "空调的开启要比关闭大或者一样哦！", Toast.LENGTH_SHORT).show()
                        return
                    } else if (data[i].conditionerList!![0].startTem!! > 30) {
                        Toast.makeText(context, "空调的开启最大30℃哦！", Toast.LENGTH_SHORT).show()
                        return
                    } else if (data[i].conditionerList!![0].closeTem!! < 16) {
                        Toast.makeText(context, "空调的关闭最小16℃哦！", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                // A status other than 1, including the default 0, leaves the list out of the
                // payload.
                if (data[i].conditionerList!![0].status == 1) {
                    AddJson(data[i].conditionerList!!, jsonArray2)
                }
            }


            if (data[i].heatingList!!.isNotEmpty()) {
                if (data[i].heatingList!![0].status == 1) {
                    // This rule runs the other way from the conditioner rule: closeTem 18 with
                    // startTem 20 is rejected, while equal values pass.
                    if (data[i].heatingList!![0].closeTem!! < data[i].heatingList!![0].startTem!!) {
                        Toast.makeText(context, "地暖的开启要比关闭小或者一样哦！", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (data[i].heatingList!![0].status == 1) {
                    AddJson(data[i].heatingList!!, jsonArray2)
                }
            }
            if (data[i].xinfenList!!.isNotEmpty()) {
                if (data[i].xinfenList!![0].status == 1) {
                    // Same direction as the conditioner rule but with no range limits, so the
                    // hqhttp defaults of 700 and 450 pass.
                    if (data[i].xinfenList!![0].startTem!! < data[i].xinfenList!![0].closeTem!!) {
                        Toast.makeText(context, "新风的开启要比关闭大于或者一样哦！", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (data[i].xinfenList!![0].status == 1) {
                    AddJson(data[i].xinfenList!!, jsonArray2)
                }
            }
        }
        LogUtil.e(jsonArray2.toString())
        // The server receives piid plus the whole payload as a single form field that holds the
        // array's JSON text.
        list.add(
            RequestParameter(
                "piid", piid
            )
        )
        list.add(
            RequestParameter(
                "regionalTemps", jsonArray2.toString()
            )
        )
        // Shown before the call. succeed, error, failure and the exception paths each dismiss it.
        LogUtil.showProgress(this)
        LogUtil.e(string2)
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(list)
            .formPost()
            .url(string2).tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t.toString())
                        val int = jsonObject.getInt("code")
                        val msgg = jsonObject.getString("msg")
                        LogUtil.e(int.toString())

                        // Code 0 closes the screen after showing the server message. Any other
                        // code keeps the screen open and shows the message.
                        if (int == 0) {
                            ToastUtils.show(context, msgg, Toast.LENGTH_SHORT)
                            finish()
                        } else {
                            LogUtil.dismissProgress(context)
                            ToastUtils.show(context, msgg, Toast.LENGTH_SHORT)
                        }

                        // Runs after both branches, so the indicator is also dismissed when the
                        // screen is finishing.
                        succeed()
                    } catch (e: Exception) {
                        // A body that is not JSON, or that lacks "code" or "msg", goes to p401,
                        // which checks for 401 and otherwise reports a data error.
                        p401(t, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }

            })
    }

    /**
     * Appends one object per item of the list. A null status is written as 0.
     */
    private fun AddJson(conditionerList: MutableList<List2>, jsonArray: JSONArray) {
        var jsonobject2: JSONObject
        // Each item becomes one object pushed onto the shared array, so calls for several lists
        // and regions append to the same array in order.
        for (j in 0 until conditionerList.size) {
            jsonobject2 = JSONObject()
            jsonobject2.put("id", conditionerList[j].id)
            jsonobject2.put("piid", conditionerList[j].piid)
            jsonobject2.put("regionId", conditionerList[j].regionId)
            jsonobject2.put("typeId", conditionerList[j].typeId)
            jsonobject2.put("startTem", conditionerList[j].startTem)
            jsonobject2.put("closeTem", conditionerList[j].closeTem)
            jsonobject2.put("unit", conditionerList[j].unit)
            jsonobject2.put("status", conditionerList[j].status ?: 0)
            jsonArray.put(jsonobject2)
        }
    }

    /**
     * Fetches every condition for piid; hqhttp parses the body on success.
     */
    private fun httpRequest() {
        val stringBuffer = StringBuffer()
        //http
        val http = HttpUrl.Http(context)
        //路径
        val urlPath = "regionalSwitchCondition/list"
        val string2 = stringBuffer.append(http).append(urlPath).toString()

        LogUtil.e(string2)

        val list: MutableList<RequestParameter> = ArrayList()

        list.add(
            RequestParameter(
                "piid", piid!!
            )
        )

        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!).addParamList(list).formPost().url(string2).tag("1")
            .build().enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())
                    try {
                        // Any exception from parsing or grouping, such as a null list or
                        // regionalName, is caught here and routed through p401.
                        hqhttp(t)

                        //loding
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
                    }
                }

                override fun onError(code: Int) {
                    error(code)
                }

                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }

            })
    }

    private fun hqhttp(t: String) {
        val gson = Gson()
        // Gson maps the body onto MyGangedControlBean. The list field is asserted below, so a
        // response without it throws.
        val jb: MyGangedControlBean = gson.fromJson(t, MyGangedControlBean::class.java)

        val list: MutableList<List2> = jb.list!!


        if (list.size > 0) {
            // Shows the count of raw entries, not regions: five entries across two regions display
            // 5.
            findViewById<TextView>(R.id.all).text = list.size.toString()

            // Key and value are both the region name, so the map works as a set of distinct names.
            // HashMap iteration order is not insertion order, so regions can appear in a different
            // order than in the response.
            val map = HashMap<String, String>()
            for (i in 0 until list.size) {
                map[list[i].regionalName!!] = list[i].regionalName!!
                // 现在在这些地区找电器然后显示出来
            }

            LogUtil.e("----------------------------------------------" + map.size)

            for (l in map) {
                // 一个地区的数据
                val conditionerList = mutableListOf<List2>()
                val heatingList = mutableListOf<List2>()
                val xinfenList = mutableListOf<List2>()

                // Each region rescans the full list, so the work grows with regions times entries.
                for (i in 0 until list.size) {
                    if (l.value == list[i].regionalName!!) {
                        // Entries whose typeRecognition matches none of the three values are
                        // dropped. A region with no matching entries still gets a row with three
                        // empty lists.
                        when (list[i].typeRecognition) {
                            "101" -> {
                                // Missing values are filled in place on the List2 objects, so the
                                // adapter and the save path see these defaults: "101" gets 700 and
                                // 450, "103" gets 28 and 18, and "114" gets 15 and 20. All three
                                // types default status to 0, which keeps the list out of the save
                                // payload until status becomes 1.
                                if (null == list[i].startTem) list[i].startTem = 700
                                if (null == list[i].closeTem) list[i].closeTem = 450
                                if (null == list[i].status) list[i].status = 0

                                xinfenList.add(list[i])
                            }
                            "103" -> {
                                if (null == list[i].startTem) list[i].startTem = 28
                                if (null == list[i].closeTem) list[i].closeTem = 18
                                if (null == list[i].status) list[i].status = 0

                                conditionerList.add(list[i])
                            }
                            "114" -> {
                                if (null == list[i].startTem) list[i].startTem = 15
                                if (null == list[i].closeTem) list[i].closeTem = 20
                                if (null == list[i].status) list[i].status = 0

                                heatingList.add(list[i])
                            }
                        }
                    }
                }

                // One row per region, combining its three lists with the region name.
                datas2.add(MyGangedControlBean2(conditionerList, heatingList, xinfenList, true, l.value))
            }

            // The rows are handed to the adapter after grouping; setImgShow then applies the
            // current isshow to every row's click flag.
            adapter!!.updateDta(datas2)

            // 全选
            setImgShow()
            showData()

            // Set again on each successful load. setOnClickListener replaces the previous
            // listener, so taps never stack.
            findViewById<LinearLayout>(R.id.linearLayout10).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each tap flips the shared flag, sets every row's click to match, and pushes
                    // the rows to the adapter again.
                    isshow = !isshow

                    setImgShow()
                    adapter!!.updateDta(datas2)
                }
            })
        } else {
            showNoData()
        }
    }

    //全选
    private fun setImgShow() {
        // The check image and the rows' click flags are both set from isshow in the same call.
        if (isshow) findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_yes)
        else findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_no)

        if (isshow) for (i in 0 until datas2.size) datas2[i].click = true
        else for (i in 0 until datas2.size) datas2[i].click = false
    }

    /**
     * The null check covers layouts without relativeLayout3. When the view is present, it is
     * hidden once data arrives.
     */
    private fun showData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) findViewById<RelativeLayout>(
            R.id.relativeLayout3
        ).visibility = View.GONE
    }

    /**
     * Called for an empty list and from every failure path, so a failed save also reveals the
     * empty-state view.
     */
    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) findViewById<RelativeLayout>(
            R.id.relativeLayout3
        ).visibility = View.VISIBLE
    }

    private fun succeed() {
        LogUtil.dismissProgress(this)
    }

    /**
     * Dismisses progress, shows the empty state, shows the toast through the one-argument
     * overload, then prints the stack trace. e must be non-null here.
     */
    private fun exception(t: Any?, e: Exception?) {
        LogUtil.dismissProgress(this)
        showNoData()
        exception(t)
        e!!.printStackTrace()
    }

    private fun exception(s: Any?) {
        LogUtil.dismissProgress(this)
        Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Called from both requests' onError. The code only reaches the log, not the toast.
     */
    private fun error(errorCode: Int) {
        showNoData()
        LogUtil.dismissProgress(this)
        Toast.makeText(this, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + errorCode)
    }

    /**
     * Called from both requests' onFailure with the IOException that OkHttp reports.
     */
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(this)
        Toast.makeText(this, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e.toString())
    }

    /**
     * 登录过期,跳转到登录界面
     */
    private fun p401(t: String?, e: Exception?) {
        // "code" is read as a string and then converted, so both a numeric 401 and a quoted "401"
        // lead to the login screen.
        try {
            val jsonObject2 = JSONObject(t)
            val zcode = jsonObject2.getString("code")
            val zcode2 = zcode.toInt()
            if (zcode2 == 401) {
                goLoginActivity()
            } else {
                // Any other code keeps the original exception for the stack trace. If the body is
                // not JSON, or the code is not an integer, the parse error e1 is reported instead.
                exception(t, e)
            }
        } catch (e1: Exception) {
            exception(t, e1)
        }
    }

    /**
     * Finishing after starting the login screen removes this screen from the back stack, so
     * pressing back from login does not return here.
     */
    private fun goLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Both are assigned in initView. Reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var edit: SharedPreferences.Editor
    private lateinit var sharedPreferencesLogin: SharedPreferences

}
