/*
 * Lets the user pick a scene and then one of that scene's modes for the equipment named in the
 * launching intent, and posts the choice to the server. initView reads the token and piid from the
 * "login_info" preferences and the id, name and channel extras. onResume then loads the scene list
 * into datas, which the scene popup shows. Tapping the mode field loads that scene's modes into
 * data and opens a second popup whose first row leads to NewModelActivity. Save posts the chosen
 * mode and finishes on code 0; all three requests share the same progress, 401 and error handlers.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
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
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewModelActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.SceneModeNameAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.SceneNameAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.MonitoringAreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean
import okhttp3.Call
import org.json.JSONObject
import java.io.IOException

/**
 * One onClick handles the back, scene, mode and save taps wired up in setViewClickListener.
 */
class ChooseScenarioActivity : BaseActivity(), View.OnClickListener {

    override fun getContentViewID(): Int {
        return R.layout.activity_choose_scenario
    }

    /**
     * Becomes true only after a modes response with total > 0, and is set back to false whenever a
     * different scene is picked.
     */
    private var isModel = false
    /**
     * Set true once a scene list response has non-empty rows; nothing here sets it back to false.
     */
    private var isScene = false//区分是否有数据
    /**
     * Empty until a scene is picked in the scene popup; both the mode query and save check it
     * first.
     */
    private var sceneId = ""
    /**
     * Holds a real mode id only after a non "-1" row is picked; cleared when the scene changes.
     */
    private var modelId = ""//模式id

    /**
     * Taken from the intent and only passed on to NewModelActivity.
     */
    private lateinit var name: String

    /**
     * Sent as themeEquipmentId when the choice is saved.
     */
    private lateinit var id2: String

    /**
     * Refers to this activity and is used for toasts, progress, inflating and window attributes.
     */
    private var context: ChooseScenarioActivity = this@ChooseScenarioActivity
    private var sharedPreferencesLogin: SharedPreferences? = null
    private lateinit var edit: SharedPreferences.Editor
    private lateinit var token: String
    private  var piid: String? = null
    /**
     * datas holds the scene rows and data holds the mode rows, with the synthetic add row first.
     */
    private var datas: MutableList<MonitoringAreaBean.Row> = mutableListOf()
    private var data: MutableList<SceneModeBean.Row> = mutableListOf()
    /**
     * Forwarded unchanged as the channel field when saving.
     */
    private lateinit var channel: String

    override fun initView() {
        val textView = findViewById<AppCompatTextView>(R.id.toolbar_title)
        textView.text = "模式选择"
        val add = findViewById<AppCompatImageView>(R.id.add)
        add.visibility = View.GONE
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        // Sent as the token header on every request below; an absent key yields the empty default.
        token = sharedPreferencesLogin!!.getString("token", "")!!
        piid = sharedPreferencesLogin!!.getString("piid", "")

        // All three extras are asserted non-null, so starting this screen without id, name or
        // channel throws here.
        id2 = intent.getStringExtra("id")!!
        name = intent.getStringExtra("name")!!
        channel = intent.getStringExtra("channel")!!
        setViewClickListener()
    }

    //点击事件
    private fun setViewClickListener() {
        val back = findViewById<AppCompatImageView>(R.id.back)
        back.setOnClickListener(this)
        val saceneName = findViewById<TextView>(R.id.scene_name)
        saceneName.setOnClickListener(this)
        val model_name = findViewById<TextView>(R.id.model_name)
        model_name.setOnClickListener(this)
        val save = findViewById<AppCompatTextView>(R.id.save)
        save.setOnClickListener(this)
    }

    //页面从后台显示
    override fun onResume() {
        super.onResume()
        // Only the scene list is refreshed on each resume, including on return from
        // NewModelActivity; modes are fetched only when the mode field is tapped.
        httpRequest()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                finish()
            }
            R.id.scene_name -> {
                // Without scene data the tap shows progress and re-requests the list; the user has
                // to tap again once it has arrived to see the popup.
                if (isScene) {
                    statePopupWindow()
                } else {
                    Toast.makeText(context, "没有数据！", Toast.LENGTH_SHORT).show()
                    LogUtil.showProgress(context!!)
                    httpRequest()
                }
            }
            // Every mode tap fetches the modes afresh; the popup is opened from that request's
            // callback, not here.
            R.id.model_name -> if (sceneId.isNotEmpty()) {
                httpRequest(sceneId)
            } else {
                Toast.makeText(context, "请先选择场景", Toast.LENGTH_SHORT).show()
            }
            R.id.save -> {
                //通知接口
                when {
                    // Checked in order, so with neither chosen only the scene message is shown.
                    sceneId.isEmpty() -> {
                        Toast.makeText(context, "场景选择不能为空！", Toast.LENGTH_SHORT)
                            .show()
                    }
                    modelId.isEmpty() -> {
                        Toast.makeText(context, "模式选择不能为空！", Toast.LENGTH_SHORT)
                            .show()
                    }
                    else -> {
                        httpRequest8(modelId)
                    }
                }
            }
        }
    }

    //通知接口
    private fun httpRequest8(cc: String) {
        // The endpoint path is appended to the base address that HttpUrl.Http returns for this
        // context.
        val url: String = StringBuffer().apply {
            append(HttpUrl.Http(context))
            append("controllerAccessEquipment/choiceSceneMode")
        }.toString()

        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("themeEquipmentId", id2))
        list.add(RequestParameter("channel", channel))
        list.add(RequestParameter("sceneModeId", cc))
        val newBuilder: BaseOkHttpClient.Builder = BaseOkHttpClient.newBuilder()
        newBuilder.addHeader("token", token)
        // Sent as a form post carrying the token header; all three requests here are built the
        // same way with tag "1".
        val okHttpClient: BaseOkHttpClient = newBuilder.addParamList(list).formPost().url(url).tag("1").build()

        okHttpClient.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    // A body that is not JSON or lacks code or msg throws here, and p401 then
                    // decides between the login screen and the error toast.
                    hqhttp8(t)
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

    /**
     * Code 0 shows the server message and closes the screen; any other code dismisses progress and
     * shows the message, leaving the selection in place.
     */
    private fun hqhttp8(t: String) {
        val jsonObject8 = JSONObject(t.toString())
        val code = jsonObject8.getInt("code")
        val msg = jsonObject8.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            //关闭
            finish()
        } else {
            LogUtil.dismissProgress(context!!)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    //场景模式请求数据
    private fun httpRequest(id: String, again: Boolean = true) {
        // Fetches the modes of the given scene; the default again = true lets one empty result
        // trigger a single repeat query, which passes false so it cannot repeat again.
        val url: String = StringBuffer().apply {
            append(HttpUrl.Http(context))
            append("sceneModeInfo/queryModes")
        }.toString()

        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("sceneId", id))

        val newBuilder: BaseOkHttpClient.Builder = BaseOkHttpClient.newBuilder()
        newBuilder.addHeader("token", token)
        val okHttpClient: BaseOkHttpClient = newBuilder.addParamList(list).formPost().url(url).tag("1").build()
        okHttpClient.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    hqhttp2(t)
                    succeed()
                } catch (e: Exception) {
                    p401(t, e)
                }
                // Runs after hqhttp2 whether parsing succeeded or not, so it acts on the flags as
                // they stood before. With a scene loaded but no modes flagged, it shows progress
                // and queries the same sceneId once more; isModel only becomes true once a
                // response has total > 0.
                if (isScene) {
                    // For example a response with total 3 leaves data with 4 rows, the add row
                    // plus 3 modes, sets isModel, and opens the popup here.
                    if (isModel) {
                        statePopupWindow2()
                    } else {
                        Toast.makeText(context, "没有数据！", Toast.LENGTH_SHORT).show()
                        if (again) {
                            LogUtil.showProgress(context!!)
                            httpRequest(sceneId, false)
                        }
                    }
                } else {
                    Toast.makeText(context, "请先选择场景！", Toast.LENGTH_SHORT).show()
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

    private fun hqhttp2(t: String) {
        val gson = Gson()
        val libraryBean = gson.fromJson(t, SceneModeBean::class.java)
        // rows and total are asserted non-null, so a body missing either throws and the caller
        // sends it to p401.
        val rows = libraryBean.rows!!
        val total = libraryBean.total!!
        // With total 0, data and isModel are left as they were; since a scene change clears both,
        // the popup stays closed for an empty scene.
        if (total > 0) {
            data.clear()
            // The synthetic row with id "-1" is always placed at position 0, so real modes start
            // at position 1 in the popup.
            data.add(SceneModeBean.Row("-1",0,false, "添加模式","添加模式","","","",""))
            data.addAll(rows)
            isModel = true
        }
    }

    //请求数据
    private fun httpRequest() {
        // Loads the scene list for the stored piid, which is asserted non-null here.
        val url: String = StringBuffer().apply {
            append(HttpUrl.Http(context))
            append("sceneInfo/list")
        }.toString()

        LogUtil.e(url)
        val list: MutableList<RequestParameter> = ArrayList()
        list.add(RequestParameter("piid", piid!!))

        val newBuilder: BaseOkHttpClient.Builder = BaseOkHttpClient.newBuilder()
        newBuilder.addHeader("token", token)
        val okHttpClient: BaseOkHttpClient = newBuilder.addParamList(list).formPost().url(url).tag("1").build()
        okHttpClient.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(t: String) {
                LogUtil.e(t.toString())
                try {
                    hqhttp(t)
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

    /**
     * An empty rows list keeps the previous scenes and isScene unchanged instead of clearing them.
     */
    private fun hqhttp(t: String) {
        val gson = Gson()
        val libraryBean = gson.fromJson(t, MonitoringAreaBean::class.java)
        val rows = libraryBean.rows!!
        if (rows.isNotEmpty()) {
            datas.clear()
            datas.addAll(rows)
            isScene = true
        }
    }

    //模式选择
    private fun statePopupWindow2() {
        // Builds a popup listing data and anchors it directly under the mode field, matching the
        // field's width.
        val textView = findViewById<TextView>(R.id.model_name)
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null)
        val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val location = IntArray(2)
        val moduleList = view.findViewById<RecyclerView>(R.id.rv_consultant_list)
        // The field's height offsets the popup downward; a field whose top is at screen y 200 with
        // height 48 puts the popup at y 248.
        val height = textView.measuredHeight
        popupWindow.width = textView.measuredWidth
        moduleList.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val adapter = SceneModeNameAdapter(data)
        moduleList.adapter = adapter
        adapter.setOnItemClickLitener(object : SceneModeNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                val id: String = data[position].id!!

                // The "-1" row opens NewModelActivity for the current scene and leaves modelId
                // unchanged; any other row becomes the chosen mode.
                if ("-1" == id) {//跳转模式添加
                    val intent = Intent(context, NewModelActivity::class.java)
                    intent.putExtra("type", 0)
                    intent.putExtra("type1", 2)
                    intent.putExtra("SceneId", sceneId)
                    intent.putExtra("name", name)
                    startActivity(intent)
                } else {
                    val textView1 = findViewById<TextView>(R.id.model_name)
                    textView1.text = data[position].name
                    modelId = data[position].id!!
                }

            }
        })
        // Focusable and outside-touchable let a tap outside close the popup, which fires the
        // dismiss listener that removes the dimming.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        textView.getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        popupWindow.showAtLocation(textView, Gravity.NO_GRAVITY, location[0], location[1] + height)
        // The screen is dimmed to 0.6 while the popup shows; the dismiss listener restores 1.
        backgroundAlpha(0.6f)

        popupWindow.setOnDismissListener {
            backgroundAlpha(1f)
        }

    }


    //场景选择
    private fun statePopupWindow() {
        // Same popup construction as the mode popup, but listing datas under the scene field.
        val textView = findViewById<TextView>(R.id.scene_name)
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null)
        val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val location = IntArray(2)
        val moduleList = view.findViewById<RecyclerView>(R.id.rv_consultant_list)
        val height = textView.measuredHeight
        popupWindow.width = textView.measuredWidth
        moduleList.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val adapter = SceneNameAdapter(datas)
        moduleList.adapter = adapter
        adapter.setOnItemClickLitener(object : SceneNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                // Picking the scene already chosen changes nothing; a different scene clears data,
                // isModel, modelId and the mode text, so save then needs a new mode choice.
                if (sceneId != datas[position].id!!) {
                    val textView1 = findViewById<TextView>(R.id.scene_name)
                    textView1.text = datas[position].name
                    sceneId = datas[position].id!!
                    data.clear()
                    isModel = false
                    modelId=""
                    val model_name = findViewById<TextView>(R.id.model_name)
                    model_name.text=""
                }
            }
        })
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        textView.getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        popupWindow.showAtLocation(textView, Gravity.NO_GRAVITY, location[0], location[1] + height)
        backgroundAlpha(0.6f)
        //popupWindow在弹窗的时候背景半透明
        popupWindow.setOnDismissListener {
            backgroundAlpha(1f)
        }
    }


    /**
     * 屏幕背景半透明
     */
    fun backgroundAlpha(bgAlpha: Float) {
        //bgAlpha 屏幕透明度0.0-1.0 1表示不透明
        val lp = context!!.window.attributes
        // An alpha of exactly 1 removes FLAG_DIM_BEHIND and any other value adds it.
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context!!.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context!!.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // The attributes are assigned back so the window applies the new alpha and flags.
        context!!.window.attributes = lp
    }


    /**
     * Runs when handling a response body throws; a body whose code reads as 401 goes to login, and
     * any other code, or a body that is not JSON, dismisses progress and shows the data error
     * toast.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            val string =
                jsonObject.getString("code")
            // getString also returns a numeric code as text, so a code of 401 becomes "401" and
            // converts back to 401 here.
            if (string.toInt() == 401) {
                goLoginActivity()
            } else {
                LogUtil.dismissProgress(context!!)
                exception(t)
                e.printStackTrace()
            }
        } catch (e: Exception) {
            LogUtil.dismissProgress(context!!)
            exception(t)
            e.printStackTrace()
        }
    }

    /**
     * Dismisses progress, shows a generic data error toast and logs the data_exception string
     * resource.
     */
    private fun exception(t: Any) {
        LogUtil.dismissProgress(context!!)
        Toast.makeText(
            context,
            "数据异常", Toast.LENGTH_SHORT
        ).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Finishing this activity after starting LoginActivity keeps the back button from returning to
     * this screen.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context!!.finish()
    }

    /**
     * Called after every successfully handled response, including after hqhttp8 has already called
     * finish.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context!!)
    }

    /**
     * Used when no response arrives; dismisses progress and reports the connection failure.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context!!)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Used when BaseCallBack reports an error code; the code is appended to the logged network
     * error string.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context!!)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }


}
