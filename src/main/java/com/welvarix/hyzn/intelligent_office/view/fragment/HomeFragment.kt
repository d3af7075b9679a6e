/*
 * Builds the home screen for one project: a project label with a picker popup, a rotating strip of
 * detector readings, a grid of subsystems, a row of common devices and a list of scene modes. Each
 * onResume starts a chain of requests in a fixed order. The project list loads first because every
 * later request sends the chosen piid. The subsystem, common-device and scene requests then run
 * one after another, and the detector request runs beside them. Taps on a device or scene post a
 * control request built from the item's current state, and EventBus events patch devices and scene
 * flags in place.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseFragment
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.cengtry_ipad.view.event.MsgBean
import com.welvarix.hyzn.cengtry_ipad.view.event.PrintMsgEvent
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.Myutil
import com.welvarix.hyzn.intelligent_office.utils.StatusBarUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipment2Activity
import com.welvarix.hyzn.intelligent_office.view.activity.DetectorActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewHouseActivity
import com.welvarix.hyzn.intelligent_office.view.activity.ScanCodeActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.CurtainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.DoorActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.FloorHeatingActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.KonTiaoActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.LampActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.ViewingScreenActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.XinFenActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.YinXiangActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.DetectorAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.EquipmentCommonlyAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.ProjectAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.ScenarioAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.SubsystemListAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.DetectorBean
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentCommonBean
import com.welvarix.hyzn.intelligent_office.view.bean.ProjectInfoBean
import com.welvarix.hyzn.intelligent_office.view.bean.Row
import com.welvarix.hyzn.intelligent_office.view.bean.RowX
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean
import com.welvarix.hyzn.intelligent_office.view.bean.SubsystemListBean
import com.welvarix.hyzn.intelligent_office.widget.MyTextSwitcher
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Every network callback ends in succeed, error, failure or p401, and all but the 401 path close
 * the progress opened by LogUtil.showProgress, so a new request path should end in one of these
 * handlers as well.
 */
class HomeFragment() : BaseFragment(), View.OnClickListener {
    /**
     * Sets context before attach; onAttach then sets it again from the host activity.
     */
    constructor(context: MainActivity) : this() {
        this.context = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a MainActivity, since any other activity makes this cast throw
        // ClassCastException. context is lateinit, so touching it before attach or this
        // constructor throws UninitializedPropertyAccessException.
        this.context = context as MainActivity
    }
    private lateinit var context: MainActivity
    /**
     * Project id sent as the "piid" parameter by every request after the project list. It stays at
     * its initial value until hqhttp1 picks a project, and keeps its old value when the saved id
     * matches no row.
     */
    private  var piid ="";
    /**
     * Subsystems shown in recyclerView, with the "监控" rows removed. Click positions index into
     * this list, so it must stay in step with the adapter built from it.
     */
    private var mutableList: MutableList<Row> = ArrayList()
    /**
     * Scene modes from the last hqhttp4; sendHomeMessage reads them and type 9 events patch their
     * isUse flag.
     */
    private var rows: List<SceneModeBean.Row> = ArrayList()
    private var adapter: ScenarioAdapter? = null
    private var adapter2: EquipmentCommonlyAdapter? = null
    /**
     * Common devices from hqhttp3, shared with adapter2. Events change frontEndColor and state on
     * these rows in place and then hand the same list back to the adapter.
     */
    private var commonEquipmentList: List<RowX> = ArrayList()
    /**
     * Detector region names. list2 to list5 hold the readings at the same index, so the five
     * switchers show values for one detector at a time.
     */
    private var list: MutableList<String> = ArrayList()
    private var list2: MutableList<String> = ArrayList()
    private var list3: MutableList<String> = ArrayList()
    private var list4: MutableList<String> = ArrayList()
    private var list5: MutableList<String> = ArrayList()
    /**
     * True from onResume until onPause; only while it is true are the device and scene ids posted
     * as a type 13 event.
     */
    private var ishand = false
    /**
     * Project id saved in the "login_info" preferences; hqhttp1 compares it with each row to
     * choose which project to show.
     */
    private var sppiid: String? = null
    private var token: String? = null
    /**
     * Last project list received. The picker popup reads it, so it must be loaded before
     * areaPopupWindow runs.
     */
    private var bean: ProjectInfoBean? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    private  var isScroll = false;
    private var edit: SharedPreferences.Editor? = null
    private var isJK = 0
    /**
     * Detectors from the last hqhttp9, also carrying the TMP, HMT, CO2 and LIT display strings
     * built there.
     */
    private var rows1: List<DetectorBean.Row>? = ArrayList()
    private var projectRole: Int? = null
    /**
     * Set once hqhttp1 finds at least one project. Until then a tap on the project label only
     * shows a toast, since the popup dereferences bean.
     */
    private var isinit = false;
    private val REQUEST_CODE_SCAN_DEFAULT_MODE = 200

    override fun getContentViewID(): Int {
        return R.layout.fragment_home
    }

    override fun lazyLoad() {

    }

    /**
     * Reads the saved login values once. Later requests reuse token without reading preferences
     * again.
     */
    override fun initView() {
        StatusBarUtil.StatusBarLightMode(context)
        // EventBus throws when the same subscriber registers twice, hence the isRegistered check;
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        sppiid = sharedPreferencesLogin!!.getString("piid", "")
        val name = sharedPreferencesLogin!!.getString("username", "")
         projectRole = sharedPreferencesLogin!!.getInt("projectRole", 0)
        // Only projectRole 2 gets the add icon; a missing value reads as 0 and falls to the hidden
        // branch.
        if(projectRole==2){
            requireView().findViewById<AppCompatImageView>(R.id.add).visibility=View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.scan).visibility=View.VISIBLE
        }else{
            requireView().findViewById<AppCompatImageView>(R.id.add).visibility=View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.scan).visibility=View.GONE
        }
        requireView().findViewById<AppCompatImageView>(R.id.scan).visibility=View.GONE
        requireView().findViewById<TextView>(R.id.name).text = name
        requireView().findViewById<NestedScrollView>(R.id.scrollview).isNestedScrollingEnabled = false
         setViewClickListener()
    }

    /**
     * Reloads everything on each resume. ishand is set before the request so that hqhttp3 and
     * hqhttp4, reached later in the chain, post the id message.
     */
    override fun onResume() {
        super.onResume()

        LogUtil.e("onResume" + ishand)
        ishand = true
        httpRequest1()



    }

    /**
     * 设置视图的点击事件
     */
    private fun setViewClickListener() {
        requireView().findViewById<View>(R.id.project).setOnClickListener(this)
        requireView().findViewById<View>(R.id.scan).setOnClickListener(this)
        requireView().findViewById<View>(R.id.add).setOnClickListener(this)
        requireView().findViewById<View>(R.id.ll3).setOnClickListener(this)
    }

    /**
     * view!! throws if a null view is ever passed; every id handled here was wired in
     * setViewClickListener.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ll3 -> {
                startActivity(Intent(context, DetectorActivity::class.java))
            }
            R.id.add -> {
                // 跳转到添加设备2.0
                LogUtil.e("-------------------------------" + Myutil.isxiaomi())
                startActivity(Intent(context, AddEquipment2Activity::class.java))
            }
            R.id.scan -> {
                var intent = Intent(context, ScanCodeActivity::class.java)
                startActivity(intent)
            }
            // The picker needs the project list, so it opens only after hqhttp1 has set isinit.
            R.id.project -> if(isinit){
                areaPopupWindow()
            }else{
                Toast.makeText(context,"稍后点击！",Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * First request of the chain. It posts with the token header, and a body that hqhttp1 cannot
     * handle goes to p401, which may send the user to login.
     */
    private fun httpRequest1() {
        val loginUrl = StringBuffer(HttpUrl.Http(context)).append("projectInfo/list").toString()
        LogUtil.e(loginUrl)
        val builder = BaseOkHttpClient.newBuilder().addHeader("token", token!!).post().url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {
                LogUtil.e(o.toString())
                try {
                    hqhttp1(o)
                    succeed()
                } catch (e: Exception) {
                    p401(o, e)
                }
            }

            override fun onError(code: Int) {
                // 请求失败
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * Picks the project to show. Example: for rows A, B, C and saved id B, the label shows B's
     * name and piid becomes B. For saved id D nothing matches, so label and piid keep their prior
     * values. With a single row, that row is used whatever was saved, and with no rows
     * NewHouseActivity starts with type 1 and the host finishes.
     */
    private fun hqhttp1(o: Any) {
        val gson = Gson()
        bean = gson.fromJson<ProjectInfoBean>(o.toString(), ProjectInfoBean::class.java)

        // rows!! throws when the body has no rows field; the exception reaches p401 through the
        // caller.
        if(bean!!.rows!!.isNotEmpty()) {

        val first = bean!!.rows!![0].id
        val name = bean!!.rows!![0].name

        if (bean!!.rows!!.size > 1) {
            if (sppiid == first) {
                    requireView().findViewById<AppCompatTextView>(R.id.project).text = name!!
                    piid = first!!
                } else {
                // The loop does not stop on a match, so if ids repeat, the last matching row wins.
                for (i in 0 until bean!!.rows!!.size) {
                    if (sppiid == bean!!.rows!![i].id) {
                        requireView().findViewById<AppCompatTextView>(R.id.project).text = bean!!.rows!![i].name!!
                        piid = bean!!.rows!![i].id!!
                    }
                }
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.project).text = name!!
            piid = first!!
        }
            isinit=true
        }else{
            val intent = Intent(context, NewHouseActivity::class.java)
            intent.putExtra("type",1)
            startActivity(intent)
            context.finish()
        }

        // These run only after piid is set, because both requests send it. show resets the header
        // to the name views until detector data arrives.
        httpRequest2()
        show()
        httpRequest9()
    }

    /**
     * Loads detectors for piid. Unlike the other requests, every failure here only restores the
     * name header through show, with no toast and no progress change.
     */
    private fun httpRequest9() {
        val loginUrl =
            StringBuffer(HttpUrl.Http(context)).append("equipmentInfo/queryEnvironmentalDetector").toString()

        LogUtil.e(loginUrl)
        val listhq = ArrayList<RequestParameter>()
        listhq.add(RequestParameter("piid", piid))
        val builder = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(listhq)
            .formPost()
            .url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {
                LogUtil.loge(o.toString())
                try {
                    hqhttp9(o)
                    succeed()
                } catch (e: Exception) {
                    show()

                }

            }

            override fun onError(code: Int) {
                // 请求失败
               show()
            }

            override fun onFailure(call: Call, e: IOException) {
                show()
            }
        })
    }

    /**
     * requireView throws IllegalStateException once the fragment has no view, for example when a
     * response arrives late. The empty catch drops that case. show and showll3 toggle the same
     * three views in opposite directions.
     */
    private fun show() {
        try {
            requireView().findViewById<LinearLayout>(R.id.ll3).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.name).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView1).visibility = View.VISIBLE

        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Swaps the header to the detector strip ll3, which opens DetectorActivity on tap, and hides
     * the user name and textView1.
     */
    private fun showll3() {
        try {
            requireView().findViewById<LinearLayout>(R.id.ll3).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.name).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView1).visibility = View.GONE

        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Turns each detector's equipWorkVal entries into display strings: TMP gets "℃", HMT "%rh",
     * CO2 "ppm" and LIT "lux". The strings go both into the parallel lists and onto the detector
     * row itself.
     */
    private fun hqhttp9(o: String) {
        val gs = Gson()
        val detectorBean = gs.fromJson<DetectorBean>(o, DetectorBean::class.java)
        rows1 = detectorBean.rows!!
        // The five lists are rebuilt on every load, one entry per detector in each. A key that a
        // detector does not report is stored as "null", as a null value is.
        list.clear()
        list2.clear()
        list3.clear()
        list4.clear()
        list5.clear()
        for (i in rows1!!.indices) {

            list.add(rows1!![i].regionName!!)
            for (j in rows1!![i].equipWorkVal!!.indices) {
                if ("TMP" == rows1!![i].equipWorkVal!![j].mqKey) {
                    if (rows1!![i].equipWorkVal!![j].jobInfo == null) {
                        list2.add("null")
                        rows1!![i].TMP = "null"
                    } else {
                        list2.add(rows1!![i].equipWorkVal!![j].jobInfo + "\u2103")
                        rows1!![i].TMP = rows1!![i].equipWorkVal!![j].jobInfo!! + "\u2103"
                    }
                }
                if ("HMT" == rows1!![i].equipWorkVal!![j].mqKey) {
                    if (rows1!![i].equipWorkVal!![j].jobInfo == null) {
                        list3.add("null")
                        rows1!![i].HMT = "null"
                    } else {
                        list3.add(rows1!![i].equipWorkVal!![j].jobInfo!! + "%rh")
                        rows1!![i].HMT = rows1!![i].equipWorkVal!![j].jobInfo!! + "%rh"
                    }

                }
                if ("CO2" == rows1!![i].equipWorkVal!![j].mqKey) {
                    if (rows1!![i].equipWorkVal!![j].jobInfo == null) {
                        list4.add("null")
                        rows1!![i].CO2 = "null"

                    } else {
                        list4.add(rows1!![i].equipWorkVal!![j].jobInfo!! + "ppm")
                        rows1!![i].CO2 = rows1!![i].equipWorkVal!![j].jobInfo!! + "ppm"

                    }

                }
                if ("LIT" == rows1!![i].equipWorkVal!![j].mqKey) {
                    if (rows1!![i].equipWorkVal!![j].jobInfo == null) {
                        list5.add("null")
                        rows1!![i].LIT = "null"

                    } else {
                        list5.add(rows1!![i].equipWorkVal!![j].jobInfo!! + "lux")
                        rows1!![i].LIT = rows1!![i].equipWorkVal!![j].jobInfo!! + "lux"

                    }

                }
            }
            // Example: a detector reporting only TMP 25 and CO2 600 adds "25℃" to list2 and
            // "600ppm" to list4. list3 and list5 then stand one below list.size, so these lines
            // pad them, while the detector's own HMT and LIT fields stay unset.
            if (list2.size < list.size) list2.add("null")
            if (list3.size < list.size) list3.add("null")
            if (list4.size < list.size) list4.add("null")
            if (list5.size < list.size) list5.add("null")
        }
        // The switchers are fed only after all five lists are complete, so index i in each list
        // refers to the same detector.
        setTimeScroll(requireView().findViewById<MyTextSwitcher>(R.id.name1), list)
        setTimeScroll(requireView().findViewById<MyTextSwitcher>(R.id.name2), list2)
        setTimeScroll(requireView().findViewById<MyTextSwitcher>(R.id.name3), list3)
        setTimeScroll(requireView().findViewById<MyTextSwitcher>(R.id.name4), list4)
        setTimeScroll(requireView().findViewById<MyTextSwitcher>(R.id.name5), list5)

        // rows1 was assigned through !!, so here it can only be empty or not. An empty list keeps
        // the name header showing.
        if (rows1.isNullOrEmpty() ) {
            show()
        } else {
            showll3()
            isScroll=true
        }
    }

    /**
     * Replaces a switcher's data and restarts its scroll with 3000 as the argument. It runs on
     * every detector load, not only the first.
     */
    private fun setTimeScroll(name: MyTextSwitcher, data: List<String>) {
        name.setDataList(data)
        name.startScroll(3000)
    }

    /**
     * Second request in the chain. Since only hqhttp2 calls httpRequest3, a failure here also
     * leaves the device and scene lists unloaded.
     */
    private fun httpRequest2() {
        val loginUrl =
            StringBuffer(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentType").toString()

        LogUtil.e(loginUrl)
        val listhq = ArrayList<RequestParameter>()
        listhq.add(RequestParameter("piid", piid))
        val builder = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(listhq)
            .formPost()
            .url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {
                LogUtil.e(o.toString())
                try {
                    hqhttp2(o)
                    succeed()
                } catch (e: Exception) {
                    p401(o, e)
                }

            }

            override fun onError(code: Int) {
                // 请求失败
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * total is read with org.json first. When it is 0, the method returns without touching the
     * grid or starting httpRequest3, so the common devices and scenes keep whatever they showed
     * before.
     */
    private fun hqhttp2(o: String) {
        val jsonObject: JSONObject = JSONObject(o)
        val total = jsonObject.getInt("total");
        if (total != 0) {
            val gson = Gson()
            val subsystemListBean = gson.fromJson<SubsystemListBean>(o, SubsystemListBean::class.java)
            val rows: List<Row> = subsystemListBean.rows!!
            val tempOutpatient = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            // The recycler's current pixel width goes to the adapter, as measured at the moment
            // the response is handled.
            val textureWidth = tempOutpatient.width
            mutableList.clear()
            for (row in rows) {
                if ("监控" != row.subsystemName) {
                    mutableList.add(row)
                }
            }
            // Four columns, laid out vertically.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 4, LinearLayoutManager.VERTICAL, false)
            val adapter = SubsystemListAdapter(mutableList, textureWidth)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter.setOnItemClickLitener(object : SubsystemListAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View?, position: Int) {
                    val type = mutableList[position].name!!
                    val id = mutableList[position].id!!

                    // Routes by the row's id, compared with fixed id strings; an id not listed
                    // does nothing. Each activity receives the row id as "id" and the row name as
                    // "type".
                    when (id) {
                        "D0A073ED07CF4D298AE70DA89B51C2DC" -> {
                            val intent = Intent(context, ViewingScreenActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                        "c54ccbf7c87e48b4b79887a334fb5ae5" -> {
                            //地暖
                            val intent = Intent(context, FloorHeatingActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                        "116B144F6F1749189009022917EE027E" -> {
                            //门禁
                            val intent = Intent(context, DoorActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                        //窗帘
                        "AD13ABA850884D38B606BE76BEEA5F29" -> {
                            val intent = Intent(context, CurtainActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                        //智能灯
                        "D06B0C8F502C4CCF8BBB9B6D00FF9A75" -> {
                            val intent = Intent(context, LampActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }

                        //音响
                        "D9E5357650124D28AAF50F0BC6355182" -> {
                            val intent = Intent(context, YinXiangActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                        //空调
                        "23C60B97F5A541BDBA1699E4F4DC4F4B" -> {
                            val intent = Intent(context, KonTiaoActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                        //新风
                        "08C6B843E60D4DEFA642365C69968692" -> {
                            val intent = Intent(context, XinFenActivity::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("type", type)
                            startActivity(intent)
                        }
                    }
                }
            })
            // Runs only after a non-empty subsystem response.
            httpRequest3()

        }
    }

    /**
     * Loads the first page of common devices, up to 10 rows.
     */
    private fun httpRequest3() {
        val loginUrl =
            StringBuffer(HttpUrl.Http(context)).append("equipmentCommonly/list").toString()

        LogUtil.e(loginUrl)
        val listhq = ArrayList<RequestParameter>()
        listhq.add(RequestParameter("piid", piid))
        listhq.add(RequestParameter("pageSize", "10"))
        listhq.add(RequestParameter("pageNum", "1"))
        val builder = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(listhq)
            .formPost()
            .url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {
                LogUtil.e(o.toString())
                try {
                    hqhttp3(o)
                    succeed()
                } catch (e: Exception) {
                    LogUtil.e("-----------------------")
                    p401(o, e)
                }

            }

            override fun onError(code: Int) {
                // 请求失败
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * The id message is posted before the adapter is set. It uses the new device list and whatever
     * scene list is still held from the previous load, and hqhttp4 later posts again with fresh
     * scenes. httpRequest4 runs whether or not the device list is empty.
     */
    private fun hqhttp3(o: String) {
        val gson = Gson()
        val equipmentCommonBean = gson.fromJson<EquipmentCommonBean>(o.toString(), EquipmentCommonBean::class.java)
        commonEquipmentList = equipmentCommonBean.rows!!
        // An empty list leaves the previous adapter and rows on screen.
        if (commonEquipmentList.isNotEmpty()) {
            if (ishand) {
                LogUtil.e("hqhttp3$ishand")
                sendHomeMessage()
            }

            // A single row that scrolls horizontally.
            requireView().findViewById<RecyclerView>(R.id.recyclerView2).layoutManager = GridLayoutManager(context, 1, LinearLayoutManager.HORIZONTAL, false)
            adapter2 = EquipmentCommonlyAdapter(commonEquipmentList)
            requireView().findViewById<RecyclerView>(R.id.recyclerView2).adapter = adapter2
            adapter2!!.setOnSwitch1ClickLitener(object : EquipmentCommonlyAdapter.onRecyclerViewSwitch1Click {
                override fun onSwitch1Click(position: Int) {
                    // The tapped device is read from the adapter's data rather than from
                    // commonEquipmentList.
                    val commonEquipmentBean = adapter2!!.data[position] as RowX
                    commonEquipment(commonEquipmentBean)
                }
            })
        }



        httpRequest4()
    }

    /**
     * Builds {"clientId": HttpUrl.URL_ID, "data": [...]}. data holds a "two" entry with the common
     * device ids and a "seven" entry with the scene ids, each only when its list is non-empty.
     * Example: devices d1 and d2 with no scenes give data [{"type":"two","ids":["d1","d2"]}].
     */
    private fun sendHomeMessage() {
        try {
            LogUtil.e("sendHomeMessage")
            val jsonObject = JSONObject()
            val jsonArray = JSONArray()


            if (commonEquipmentList.size > 0) {
                val jsonObject1 = JSONObject()
                val ids = arrayOfNulls<String>(commonEquipmentList.size)
                val jsonArray1 = JSONArray()
                for (i in commonEquipmentList.indices) {
                    ids[i] = commonEquipmentList.get(i).equipmnetId
                    jsonArray1.put(commonEquipmentList.get(i).equipmnetId)
                }
                jsonObject1.put("type", "two")
                jsonObject1.put("ids", jsonArray1)
                jsonArray.put(jsonObject1)

            }
            //场景模式
            if (rows.size>0) {
                val jsonObject1 = JSONObject()
                val ids: MutableList<String> = ArrayList()
                for (row in rows) {
                    ids.add(row.id!!)
                }
                val jsonArray1 = JSONArray()
                val ids1 = arrayOfNulls<String>(ids.size)
                for (i in ids.indices) {
                    jsonArray1.put(ids[i])
                }
                jsonObject1.put("type", "seven")
                jsonObject1.put("ids", jsonArray1)
                jsonArray.put(jsonObject1)

            }
            // org.json's isNull returns true for an index past the end, so when both lists are
            // empty nothing is posted.
            if (!jsonArray.isNull(0)) {
                jsonObject.put("clientId", HttpUrl.URL_ID);
                jsonObject.put("data", jsonArray)
                LogUtil.e(jsonObject.toString())
                EventBus.getDefault().post(PrintMsgEvent(13, jsonObject.toString(), null))
            }


        } finally {

        }

    }

    /**
     * 点击控制
     */
    private fun commonEquipment(commonEquipmentBean: RowX) {
        // Builds a control parameter from typeRecognition and the device's current frontEndColor,
        // then sends it through httpRequest7. Example: type 107 with frontEndColor 1 sends
        // {"value":80}, and any other color sends {"value":0}. Type 103 is the only case that
        // inverts the color, and a type not listed here sends nothing.
        val id = commonEquipmentBean.typeRecognition
        when (id) {
            101 -> run {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 1 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("channel", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            102 -> run {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 1 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("value", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            103 -> run {
                // 空调开关：当前为开时下发关，否则下发开
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 0 else 1
                val jsobject = JSONObject()
                try {
                    val jsobjectStatus = JSONObject()
                    // acStatus is stored as a JSON string inside the outer object. So
                    // frontEndColor 1 yields {"acStatus":"{\"acPower\":\"0\",...}","keyCode":0},
                    // with acPower itself a string.
                    jsobjectStatus.put("acPower", colorOn.toString() + "")
                    jsobjectStatus.put("acMode", "0")
                    jsobjectStatus.put("acTemp", "8")
                    jsobjectStatus.put("acWindSpeed", "0")
                    jsobject.put("acStatus", jsobjectStatus.toString())
                    jsobject.put("keyCode", 0)
                    val jsonStr = jsobject.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            105 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 1 else 0
                val jsSend = JSONObject()
                try {
                    jsSend.put("value", colorOn)
                    val jsonString = jsSend.toString()
                    httpRequest7(jsonString, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            107 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 80 else 0
                val jsSend = JSONObject()
                try {
                    jsSend.put("value", colorOn)
                    val jsonString = jsSend.toString()
                    httpRequest7(jsonString, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            110 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 1 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("value", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Types 106 and 113 both add "subcmd" 5 and map color 1 to 100, otherwise 0.
            106 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 100 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("subcmd", 5)
                    jsObject2.put("value", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Sends {"value":1} on every tap, whatever the current color.
            116 -> {
                val colorOff = commonEquipmentBean.frontEndColor
                val jsObject = JSONObject()
                try {
                    jsObject.put("value", 1)
                    val jsonStr = jsObject.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            115 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 1 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("value", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            114 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 1 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("value", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            113 -> {
                val colorOn = if (commonEquipmentBean.frontEndColor == 1) 100 else 0
                val jsObject2 = JSONObject()
                try {
                    jsObject2.put("subcmd", 5)
                    jsObject2.put("value", colorOn)
                    val jsonStr = jsObject2.toString()
                    httpRequest7(jsonStr, commonEquipmentBean.equipmnetId!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 发送设备控制参数
     */
    private fun httpRequest7(jobParam: String, id: String) {
        // Posts piid, the device id as eiid and the parameter string as param. The reply's "msg"
        // is toasted whatever "code" holds, and a body lacking either key goes to p401.
        val loginUrl = StringBuffer(HttpUrl.Http(context)).append("equipmentContral/contral").toString()
        LogUtil.e(loginUrl)
        val categories = ArrayList<RequestParameter>()
        categories.add(RequestParameter("piid", piid))
        categories.add(RequestParameter("eiid", id))
        categories.add(RequestParameter("param", jobParam))
        // Shown before the request; succeed, error, failure or the Exception helper closes it.
        LogUtil.showProgress(context)
        val builder = BaseOkHttpClient.newBuilder().addHeader("token", token!!).addParamList(categories).formPost().url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {

                LogUtil.e(o.toString())
                try {
                    val jsonObject = JSONObject(o.toString())
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    succeed()
                } catch (e: Exception) {
                    p401(o, e)
                }

            }

            override fun onError(code: Int) {
                // 请求失败
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * Uses the HttpUrl.login base rather than HttpUrl.Http and asks for the first page of 10
     * scenes.
     */
    private fun httpRequest4() {
        val loginUrl =
            StringBuffer(HttpUrl.login(context)).append("general/commonRecords/recommendRegionalModelList").toString()
        LogUtil.e(loginUrl)
        val listhq = ArrayList<RequestParameter>()
        listhq.add(RequestParameter("piid", piid))
        listhq.add(RequestParameter("pageSize", "10"))
        listhq.add(RequestParameter("pageNum", "1"))
        val builder = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(listhq)
            .formPost()
            .url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {
                LogUtil.e(o.toString())
                try {
                    hqhttp4(o)
                    succeed()
                } catch (e: Exception) {
                    LogUtil.e("+++++++++++++++++++++++++")
                    p401(o, e)
                }

            }

            override fun onError(code: Int) {
                // 请求失败
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }

    /**
     * Like hqhttp3, this posts the id message before binding. An empty list leaves the previous
     * adapter in place and posts nothing from here.
     */
    private fun hqhttp4(o: String) {
        val gson = Gson()
        val sceneModeBean = gson.fromJson<SceneModeBean>(o.toString(), SceneModeBean::class.java)
        rows = sceneModeBean.rows!!
        if(rows.isNotEmpty()) {
            if (ishand){
                LogUtil.e("hqhttp4$ishand${rows.size}")
                sendHomeMessage()
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerView3).layoutManager = GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.recyclerView3).setHasFixedSize(false)
            requireView().findViewById<RecyclerView>(R.id.recyclerView3).isNestedScrollingEnabled = false
            adapter = ScenarioAdapter(rows, context)
            requireView().findViewById<RecyclerView>(R.id.recyclerView3).adapter = adapter
            adapter!!.setOnItemClickLitener(object : ScenarioAdapter.onRecyclerViewItemClick {
                override fun onItemClick(v: View, position: Int) {
                    // Progress opens here and closes in whichever handler httpRequest5 ends in.
                    val rowsBean = adapter!!.data[position] as SceneModeBean.Row
                    LogUtil.showProgress(context)
                    httpRequest5(rowsBean)
                }
            })
        }
    }

    /**
     * Activates a scene by sending its id as regionalModeId together with piid. The reply's msg is
     * toasted whatever its code is.
     */
    private fun httpRequest5(rowsBean: SceneModeBean.Row) {
        val loginUrl =
            StringBuffer(HttpUrl.Http(context)).append("equipmentContral/regionalModeControl").toString()

        LogUtil.e(loginUrl)
        val listhq = ArrayList<RequestParameter>()
        listhq.add(RequestParameter("piid", piid))
        listhq.add(RequestParameter("regionalModeId", rowsBean.id))
        val builder = BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(listhq)
            .formPost()
            .url(loginUrl).tag("1").build()
        builder.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(o: String) {
                LogUtil.e(o.toString())
                try {
                    val jsonObject = JSONObject(o.toString())
                    val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()


                    succeed()
                } catch (e: Exception) {
                    p401(o, e)
                }

            }

            override fun onError(code: Int) {
                // 请求失败
                error(code)
            }

            override fun onFailure(call: Call, e: IOException) {
                failure(e)
            }
        })
    }


    /**
     * Handles a success body that could not be processed. It reads "code" as a string and parses
     * it, and 401 sends the user to login. Any other number, or a body with no parseable code,
     * goes to the Exception helper, which closes progress and shows a data-error toast.
     */
    private fun p401(o: String, e: Exception) {
        try {
            val jsonObject: JSONObject = JSONObject(o)
            val code = jsonObject.getString("code");
            if (Integer.parseInt(code) == 401) {
                goLoginActivity()
            } else {
                Exception(o, e)
            }
        } catch (e1: Exception) {
            Exception(o, e1)
        }
    }



    /**
     * The handler runs on the main thread because it touches adapters. Type 12 updates a common
     * device, type 9 updates a scene mode's use flag by id, and type 15 (a reconnect) sends the
     * subscription again while the fragment is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun eventBus1(msg: PrintMsgEvent) {

        if (msg.type == 12) {
            updateMen2(msg.bean);
        } else if (msg.type == 9) {
            val bean = msg.bean
            for (i in rows.indices) {
                for (j in rows.indices) {
                    // A null bean throws here only when rows is non-empty. jobInfo must be a whole
                    // number, or toInt throws NumberFormatException.
                    if(rows[i].id==bean!!.id){
                        rows[i].isUse=bean.jobInfo!!.toInt()
                    }

                }
            }
            // adapter stays null until the first non-empty scene list, so an early type 9 event
            // changes rows without redrawing.
            adapter?.updateDta(rows)
        } else if (msg.type == 15 && ishand) {
            sendHomeMessage()
        }
    }


    /**
     * Expects strings as [device id, frontEndColor, state]. Both numbers go through
     * Integer.parseInt, so a non-numeric entry throws, and adapter2!! throws if no device list has
     * been bound.
     */
    private fun updateMen(strings: List<String>) {
        for (i in commonEquipmentList.indices) {
            if (commonEquipmentList[i].equipmnetId == strings[0]) {
                commonEquipmentList[i].frontEndColor = Integer.parseInt(strings[1])
                commonEquipmentList[i].state = Integer.parseInt(strings[2])
                LogUtil.e(strings[2])
            }
        }
        adapter2!!.updateDta(commonEquipmentList)
    }

    /**
     * Null fields in the event keep the device's current value. Example: frontEndColor 1 with a
     * null state sets the matching device's frontEndColor to 1 and leaves its state unchanged.
     */
    private fun updateMen2(bean: MsgBean?) {
        for (i in commonEquipmentList.indices) {
            if (commonEquipmentList[i].equipmnetId == (bean!!.id ?: "")) {
                commonEquipmentList[i].frontEndColor =
                    bean.frontEndColor ?: commonEquipmentList[i].frontEndColor
                commonEquipmentList[i].state =
                    bean.state ?: commonEquipmentList[i].state
            }
        }
        // The safe call skips the redraw when no device list has been bound yet.
        adapter2?.updateDta(commonEquipmentList)
    }
    /**
     * 项目选择
     */
    private fun areaPopupWindow() {
        // Marks the row whose id equals the saved piid, so the picker can show it as the current
        // choice.
        val id=sharedPreferencesLogin!!.getString("piid","")
        for (i in bean!!.rows!!.indices) {
            if(id!! == bean!!.rows!![i].id){
                bean!!.rows!![i].click=true
            }else{
                bean!!.rows!![i].click=false
            }
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.popupwindow_project, null)
        val popupWindow = PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)


        CommonUtil.measureWidthAndHeight(view)
        val menuWidth = view.measuredWidth
        val menuHeight = view.measuredHeight
        val location = IntArray(2)


        val rvMenuList: RecyclerView = view.findViewById(R.id.rv_menu_list)
        val height = requireView().findViewById<AppCompatTextView>(R.id.project).measuredHeight
        val width = requireView().findViewById<AppCompatTextView>(R.id.project).measuredWidth
        rvMenuList.layoutManager = GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL, false)
        val rowsBeans = bean!!.rows!!
        val projectAdapter = ProjectAdapter(rowsBeans, context)
        rvMenuList.adapter = projectAdapter
        projectAdapter.setOnItemClickLitener(object : ProjectAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View, position: Int) {
                popupWindow.dismiss()



                sharedPreferencesLogin!!.getInt("isJK", 0)
                // Saving the new piid and restarting MainActivity lets the next hqhttp1 select
                // that project. apply updates the in-memory preferences at once, so the new
                // activity already reads the new value.
                edit!!.putString("piid", bean!!.rows!![position].id)
                edit!!.putString("piidname", bean!!.rows!![position].name)
                edit!!.apply()


                startActivity(Intent(context, MainActivity::class.java))
                context.finish()

            }
        })
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        requireView().findViewById<AppCompatTextView>(R.id.project).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        // Opens at x 16, just below the project label: the label's screen y plus its measured
        // height.
        popupWindow.showAtLocation(requireView().findViewById<AppCompatTextView>(R.id.project), Gravity.NO_GRAVITY, 16, location[1] + height)
        // Dims the host window while the popup is open; the dismiss listener restores it.
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener{
            backgroundAlpha(1f)
        }
    }
    /**
     * 探测器
     */
    private fun DetectorPopupWindow() {
        // Lists rows1 in a centered popup. rows1!! throws if it is null, and an empty list shows
        // an empty popup.
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.popupwindow_detector, null)
        val popupWindow = PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val menuWidth = view.measuredWidth
        val menuHeight = view.measuredHeight
        val location = IntArray(2)


        val rvMenuList: RecyclerView = view.findViewById(R.id.rv_menu_list)
        val height = requireView().findViewById<AppCompatTextView>(R.id.project).measuredHeight
        val width = requireView().findViewById<AppCompatTextView>(R.id.project).measuredWidth
        rvMenuList.layoutManager = GridLayoutManager(context, 1, LinearLayoutManager.VERTICAL, false)
        val detectorAdapter = DetectorAdapter(rows1!!, context)
        rvMenuList.adapter = detectorAdapter

        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        requireView().findViewById<AppCompatTextView>(R.id.project).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        popupWindow.showAtLocation(requireView().findViewById<AppCompatTextView>(R.id.project), Gravity.CENTER, 0, 0)
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener{
            backgroundAlpha(1f)
        }
    }



    /**
     * Sets the host window's alpha and toggles FLAG_DIM_BEHIND: exactly 1f clears the flag and any
     * other value adds it. The attributes must be set back on the window for the change to apply.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        context.window.attributes = lp;
    }

    /**
     * Inside this class, a call Exception(o, e) resolves to this member instead of the exception
     * constructor, because members of the implicit receiver take precedence. It closes progress,
     * shows the data-error toast and prints the stack trace.
     */
    private fun Exception(o: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(o)
        e.printStackTrace()
    }

    /**
     * Finishes the host so that going back does not return to a screen with a rejected token.
     */
    private fun goLoginActivity() {
        //重新登录
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Used for transport failures, where no HTTP status was received.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Used when the server answered with a non-success code; the code goes only to the log.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("${resources.getString(R.string.network_request_exception)}$code")
    }

    private fun exception(o: Any) {
        LogUtil.dismissProgress(context)
        ToastUtils.show(context, "数据异常", Toast.LENGTH_SHORT)
        LogUtil.e(context.resources.getString(R.string.data_exception))
    }

    /**
     * Only closes progress; it runs after a response body has been handled without an exception.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    /**
     * Clearing ishand here stops responses that arrive after pause from posting the id message.
     */
    override fun onPause() {
        LogUtil.e("-------------onPause-----")
        ishand = false
        super.onPause()
    }

    override fun onStop() {
        LogUtil.e("--------------onStop----")
        super.onStop()
    }

    override fun onDestroy() {

        // Pairs with the registration in initView, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()

        LogUtil.e("--------------onDestroy----")


    }
}
