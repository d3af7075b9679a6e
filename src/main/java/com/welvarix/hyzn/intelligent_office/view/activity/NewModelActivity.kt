/*
 * Builds a form for creating or editing a mode: it loads the region's equipment, lets the user
 * tick devices and mark each one as a close command, then posts the selection as a JSON command
 * list along with a name, remarks and usage state. initView reads the token and piid from the
 * "login_info" preferences and the intent extras, then httpRequest5 fetches the equipment and
 * hqhttp5 fills datas. In edit mode (type 1) hqhttp5 chains httpRequest6, and hqhttp6 merges the
 * saved commands into datas by equipment id. Saving runs onClick, then httpRequest7, then hqhttp7,
 * which chains httpRequest8 when type1 is 1. Every request shares the failure, error and p401
 * handlers, which dismiss the progress dialog.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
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
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.adapter.NewModelAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.ModeEquipmentBean
import com.welvarix.hyzn.intelligent_office.view.bean.SceneEquipmentBean

import java.io.IOException

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

/*
* 模式
* */
class NewModelActivity : BaseActivity(), View.OnClickListener {
    /**
     * Read from preferences in initView; sent as piid with both the equipment load and the save.
     */
    private var piid: String? = null

    private val context: NewModelActivity = this@NewModelActivity
    private var adapter: NewModelAdapter? = null
    /**
     * Row list handed to NewModelAdapter at construction and mutated in place; each row's click
     * and closeClick flags are the selection state read back when saving.
     */
    private val datas: MutableList<SceneEquipmentBean.Row> = ArrayList()
    private val area: MutableList<AreaBean.Row> = ArrayList()
    private var edit: SharedPreferences.Editor? = null
    private var sharedPreferencesLogin: SharedPreferences? = null
    private var token: String? = null
    private var isArea: Boolean = false
    /**
     * Usage state chosen in the popup: 0 or 1, defaulting to 0.
     */
    private var state1: Int = 0
    /**
     * Besides the title, decides whether hqhttp5 chains httpRequest6 and whether the save sends
     * the existing id.
     */
    private var type: Int = 0
    /**
     * Stays false until hqhttp5 has loaded a non-empty equipment list; until then the select-all
     * row only shows a toast.
     */
    private var isinit: Boolean = false
    /**
     * Current select-all state, flipped on each tap of the select-all row.
     */
    private var isimg: Boolean = false
    /**
     * Region id from the intent; "-1" is rewritten to the empty string in initView.
     */
    private var sceneId: String? = null
    /**
     * Read only in create mode: 1 means the new mode is bound to equipment id2 on channel after
     * saving, and 2 only pre-fills the name.
     */
    private var type1: Int = 0
    private var name2: String? = null
    private var channel: String? = null
    /**
     * Sent as themeEquipmentId by httpRequest8.
     */
    private var id2: String? = null
    /**
     * Existing mode id in edit mode; sent as id on save and as regionalModeId when loading the
     * saved commands.
     */
    private var id_2: String? = null
    private var SceneId: String? = null

    override fun getContentViewID(): Int {
        return R.layout.activity_new_model
    }

    override fun initView() {
        findViewById<AppCompatImageView>(R.id.add).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.add).setImageResource(R.mipmap.img_tick)

        // Preferences must be read before httpRequest5, because that request dereferences token
        // with !! and sends piid.
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        token = sharedPreferencesLogin!!.getString("token", "")
        piid = sharedPreferencesLogin!!.getString("piid", "")
        //0新增  1修改
        type = intent.getIntExtra("type", 0)
        sceneId = intent.getStringExtra("SceneId")

        // An empty sceneId makes httpRequest7 leave out regionalId; httpRequest5 still sends it as
        // an empty value.
        if (sceneId == "-1") {
            sceneId = ""
        }
        findViewById<RecyclerView>(R.id.recyclerView8).layoutManager =
            GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        // The adapter is attached before the load starts, so hqhttp5 only has to refresh it with
        // updateDta.
        adapter = NewModelAdapter(datas, context)
        findViewById<RecyclerView>(R.id.recyclerView8).adapter = adapter
        // A row tap here only recounts the selection; initSome reads the click flags straight from
        // datas.
        adapter!!.setOnItemClickLitener(object : NewModelAdapter.onRecyclerViewItemClick {
            override fun onItemClick(position: Int) {
                initSome()
            }

        })
        httpRequest5()

        if (type == 0) {
            findViewById<AppCompatTextView>(R.id.toolbar_title).text = "创建模式"
            type1 = intent.getIntExtra("type1", 0)
            // Keeps the name, channel and id2 extras for the binding request that follows a
            // successful save.
            if (type1 == 1) {
                name2 = intent.getStringExtra("name")
                findViewById<EditText>(R.id.name).setText(Editable.Factory.getInstance().newEditable(name2))
                channel = intent.getStringExtra("channel")
                id2 = intent.getStringExtra("id2")
                SceneId = intent.getStringExtra("SceneId")
            }
            if (type1 == 2) {
                name2 = intent.getStringExtra("name")
                findViewById<EditText>(R.id.name).setText(Editable.Factory.getInstance().newEditable(name2))
            }
        } else {
            findViewById<AppCompatTextView>(R.id.toolbar_title).text = "模式修改"
            findViewById<EditText>(R.id.name).setText(Editable.Factory.getInstance().newEditable(intent.getStringExtra("name")))
            // If setting the remarks extra throws, the explain field is set to empty text instead.
            try {
                findViewById<EditText>(R.id.explain).setText(Editable.Factory.getInstance().newEditable(intent.getStringExtra("remarks")))
            } catch (e: Exception) {
                findViewById<EditText>(R.id.explain).setText(Editable.Factory.getInstance().newEditable(""))
            }

            id_2 = intent.getStringExtra("id")
        }

        setViewClickListener()
    }

    override fun onResume() {
        super.onResume()
    }

    /*
    * 设置控件点击监听事件
    * */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linearLayout10).setOnClickListener(this)
        findViewById<TextView>(R.id.state).setOnClickListener(this)
    }

    /**
     * v is dereferenced with !!, so a null view would throw rather than being ignored.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> finish()
            R.id.add -> {
                // Both fields are checked after trimming, name first, so whitespace-only input is
                // rejected; the progress dialog opened on success is dismissed later by succeed or
                // by one of the error handlers.
                if (findViewById<EditText>(R.id.name).text.toString().trim().isEmpty()) {
                    Toast.makeText(context, "模式名称不能为空", Toast.LENGTH_SHORT).show()
                } else if (findViewById<EditText>(R.id.explain).text.toString().trim().isEmpty()) {
                    Toast.makeText(context, "模式说明不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    LogUtil.showProgress(this@NewModelActivity)
                    httpRequest7()
                }
            }
            // Selecting all sets click on every row and clears closeClick; deselecting clears both
            // flags, so any per-row close choices are lost either way. With 5 rows, the first tap
            // shows 5 in the count and the second shows 0.
            R.id.linearLayout10 -> {
                if (isinit) {
                    isimg = !isimg
                    if (isimg) {
                        findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_yes)
                        for (i in datas.indices) {
                            datas[i].click = true
                            datas[i].closeClick = false
                        }
                    } else {
                        findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_no)
                        for (i in datas.indices) {
                            datas[i].click = false
                            datas[i].closeClick = false
                        }
                    }
                    initSome()
                    adapter!!.updateDta(datas)
                } else {
                    Toast.makeText(this, "稍后点击！", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.state -> statePopupWindow()
        }
    }

    /**
     * Form-POSTs the mode to saveRegionalMode with piid, optional regionalId, the trimmed name and
     * remarks, and modes built by getIdArr. The response goes to hqhttp7, and any exception it
     * throws is routed to p401.
     */
    private fun httpRequest7() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("regionalModeInfo/saveRegionalMode").toString()
        LogUtil.e(url)
        val mRequestParameterList: MutableList<RequestParameter> = ArrayList()
        mRequestParameterList.add(RequestParameter("piid", piid!!))
        if (sceneId != "") {
            mRequestParameterList.add(RequestParameter("regionalId", sceneId!!))
        }

        mRequestParameterList.add(RequestParameter("name", findViewById<EditText>(R.id.name).text.toString().trim()))
        mRequestParameterList.add(RequestParameter("remarks", findViewById<EditText>(R.id.explain).text.toString().trim()))
        mRequestParameterList.add(RequestParameter("modes", getIdArr()))
        // The usage state picked in the state popup; until one is picked the view shows its hint.
        if (findViewById<TextView>(R.id.state).text.isNotEmpty()) {
            // state1 is sent only when the state view has text, so an untouched state field omits
            // isUse.
            mRequestParameterList.add(RequestParameter("isUse", state1.toString()))
        }

        // 1修改模式
        if (type == 1) {
            // id_2 is set only in edit mode, so the server receives the existing id only when
            // updating.
            mRequestParameterList.add(RequestParameter("id", id_2))
        }

        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mRequestParameterList)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    // A false flag keeps the empty-state view hidden when the save fails.
                    failure(e, false)
                }

                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp7(t)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e, false)
                    }
                }

                override fun onError(code: Int) {
                    error(code, false)
                }
            })
    }

    /**
     * On code 0 it shows the server message and reads id, and a missing id throws a JSONException
     * that ends up in p401. Type1 1 then chains httpRequest8 with that id; otherwise the screen
     * finishes. Any other code dismisses progress and shows msg.
     */
    @Throws(JSONException::class)
    private fun hqhttp7(t: String) {
        val `object` = JSONObject(t.toString())
        val code = `object`.getInt("code")
        val msg = `object`.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            // In this branch the screen stays open until hqhttp8 finishes it.
            val id = `object`.getString("id")//场景预案id
            if (type1 == 1) {
                httpRequest8(id)
            } else {
                finish()
            }
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Binds the freshly saved mode to equipment id2 on channel, using the id returned by the save
     * as sceneModeId.
     */
    private fun httpRequest8(id: String) {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("controllerAccessEquipment/choiceSceneMode").toString()
        LogUtil.e(url)
        val mRequestParameterList: MutableList<RequestParameter> = ArrayList()
        mRequestParameterList.add(RequestParameter("themeEquipmentId", id2))
        mRequestParameterList.add(RequestParameter("channel", channel))
        mRequestParameterList.add(RequestParameter("sceneModeId", id))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mRequestParameterList)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e, false)
                }

                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp8(t)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e, false)
                    }
                }

                override fun onError(code: Int) {
                    error(code, false)
                }
            })
    }

    @Throws(JSONException::class)
    private fun hqhttp8(t: String) {
        val `object` = JSONObject(t.toString())
        val code = `object`.getInt("code")
        val msg = `object`.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            finish()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Counts the rows whose click flag is true and writes the count to the some view; for flags
     * true, false, true it shows 2. click is dereferenced with !!, which relies on hqhttp5 having
     * set every flag.
     */
    private fun initSome() {
        var some = 0
        for (i in datas.indices) {
            if (datas[i].click!!) {
                some++
            }
        }
        findViewById<TextView>(R.id.some).text = "" + some
    }

    /**
     * Opens the usage-state popup directly under the state view, as wide as that view. Picking an
     * option stores 0 or 1 in state1, writes the label and dismisses the popup. The window is
     * dimmed to 0.6 while the popup is shown and restored by the dismiss listener.
     */
    private fun statePopupWindow() {
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_state, null)
        // 创建PopupWindow对象，其中：
        // 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
        // 第三个参数是PopupWindow的高度
        val popupWindow = PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

        // 计算contentView的高、宽
        CommonUtil.measureWidthAndHeight(view)
        val popupWidth = view.measuredWidth
        val popupHeight = view.measuredHeight
        val location = IntArray(2)

        val no = view.findViewById<RadioButton>(R.id.no)
        val yes = view.findViewById<RadioButton>(R.id.yes)

        val state = this@NewModelActivity.findViewById<TextView>(R.id.state)
        val stateHeight = state.getMeasuredHeight()
        popupWindow.width = state.measuredWidth

        no.setOnClickListener {
            popupWindow.dismiss()
            state1 = 0
            findViewById<TextView>(R.id.state).text = "未使用"
        }
        yes.setOnClickListener {
            popupWindow.dismiss()
            state1 = 1
            findViewById<TextView>(R.id.state).text = "正在使用"
        }

        // The popup's y is the state view's screen y plus its measured height: a view at (100,
        // 400) with height 48 puts the popup at (100, 448).
        state.getLocationOnScreen(location)
        popupWindow!!.update()
        popupWindow!!.setBackgroundDrawable(this@NewModelActivity.resources.getDrawable(R.color.transparent))
        //设置动画样式
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style)
        //显示在state控件下方
        popupWindow.showAtLocation(
                state,
                Gravity.NO_GRAVITY, location[0], location[1] + stateHeight)
        backgroundAlpha(0.6f)

        popupWindow.setOnDismissListener {
            backgroundAlpha(1f)
        }

    }

    /**
     * Any value other than exactly 1f adds FLAG_DIM_BEHIND, and 1f clears it; reassigning
     * window.attributes is what applies the new alpha.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp = this.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) //移除遮罩层
        } else {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) //添加遮罩层
        }
        this.window.attributes = lp
    }

    /**
     * Builds the modes JSON array from the adapter's rows whose click flag is set, keeping list
     * order. Each becomes {"id":..,"type":t,"param":..}, where t is 1 when closeClick is set and 0
     * otherwise, and param comes from getparam. For example, a row with id 7, type 102 and value
     * 50 gives {"id":"7","type":0,"param":{"value":50}}. Field values are concatenated as they
     * are, without escaping.
     */
    private fun getIdArr(): String {
        val activityBeans: MutableList<SceneEquipmentBean.Row> = ArrayList()
        var id = 0
        val data = adapter!!.data
        for (i in data.indices) {
            if (data[i].click!!) {
                id++
                activityBeans.add(data[i])
            }
        }
        val mFreqIdArr = arrayOfNulls<String>(id)
        val mList = ArrayList<String>()
        for (j in activityBeans.indices) {
            var closeType = 0
            val param = getparam(activityBeans[j])
            if (activityBeans[j].closeClick!!) closeType = 1
            mFreqIdArr[j] = "{\"id\":\"" + activityBeans[j].id + "\",\"type\":" + closeType + ",\"param\":" + param + "}"//命令格式
            mList.add("{\"id\":\"" + activityBeans[j].id + "\",\"type\":" + closeType + ",\"param\":" + param + "}")//命令格式
        }

        // Every selected row of type 113 then adds one more command, addressed to its first
        // sub-equipment and carrying subcmd and value1; this requires subEquipmentList to be
        // non-empty.
        for (i in activityBeans.indices) {
            if (activityBeans[i].typeRecognition == "113") {
                val param = "{\"subcmd\":" + activityBeans[i].subcmd + ",\"value\":" + activityBeans[i].value1 + "}"
                mList.add("{\"id\":\"" + activityBeans[i].subEquipmentList!![0].equipmentId + "\",\"param\":" + param + "}")//命令格式
            }
        }
        // joinToString separates entries with ", ", so two commands give "[{..}, {..}]", and an
        // empty selection gives "[]".
        return "[" + mList.joinToString() + "]"
    }

    /**
     * Builds the param object from typeRecognition. For 103, acPower 1 sends only acPower; any
     * other value sends mode, temperature and wind speed. Types not listed return the empty
     * string.
     */
    private fun getparam(rowsBean: SceneEquipmentBean.Row): String {
        var param = ""
        when (rowsBean.typeRecognition) {
            "101" -> param = "{\"channel\":" + rowsBean.channel + "}"
            "102" -> param = "{\"value\":" + rowsBean.value + "}"
            "103" -> {
                LogUtil.e(rowsBean.acPower.toString())
                if (rowsBean.acPower == 1) {
                    param = "{\"acPower\":" + rowsBean.acPower + "}"
                } else {
                    param = "{\"acMode\":" + rowsBean.acMode + ",\"acTemp\":" + rowsBean.acTemp + ",\"acWindSpeed\":" + rowsBean.acWindSpeed + "}"
                }
            }
            "105" -> param = "{\"value\":" + rowsBean.value + "}"
            "106" -> param = "{\"subcmd\":" + rowsBean.subcmd + ",\"value1\":" + rowsBean.value1 + ",\"value\":" + rowsBean.value + "}"
            "107" -> param = "{\"value\":" + rowsBean.value + "}"
            "109" -> param = "{\"value\":" + rowsBean.value + "}"
            "110" -> param = "{\"value\":" + rowsBean.value + "}"
            "113" -> param = "{\"subcmd\":" + rowsBean.subcmd + ",\"value\":" + rowsBean.value + "}"
            "114" -> param = "{\"value\":" + rowsBean.value + "}"
        }
        return param
    }

    /**
     * Edit mode only: loads the commands already saved for mode id_2, so the existing selection
     * can be restored on top of the equipment list.
     */
    private fun httpRequest6() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("regionalModeInfo/conmandList").toString()
        LogUtil.e(url)
        val mRequestParameterList: MutableList<RequestParameter> = ArrayList()
        mRequestParameterList.add(RequestParameter("regionalModeId", id_2))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mRequestParameterList)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e, false)
                }

                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())
                    try {
                        hqhttp6(t)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e, false)
                    }
                }

                override fun onError(code: Int) {
                    error(code, false)
                }
            })
    }

    /**
     * For each row in datas and each saved command with a matching equipmentId, copies
     * controlCommand into param (and subState for type 113) and sets click. closeClick becomes
     * false for saved type 0 and true for type 1, and a null or other type leaves it as hqhttp5
     * set it. If ids are 1, 2, 3 and only 2 is saved with type 1, row 2 ends up selected with
     * close set, and the count shows 1.
     */
    private fun hqhttp6(t: String) {
        val gson = Gson()
        val modeEquipmentBean: ModeEquipmentBean = gson.fromJson(t, ModeEquipmentBean::class.java)
        // A missing rows field throws here; the exception is caught in onSuccess and handled by
        // p401.
        val rows = modeEquipmentBean.rows!!
        if (rows.isNotEmpty()) {
            for (i in datas.indices) {
                for (j in rows.indices) {
                    if (datas[i].id == rows[j].equipmentId) {
                        datas[i].param = rows[j].controlCommand!!
                        if (rows[j].typeRecognition == "113") {
                            datas[i].subState = rows[j].subState!!
                        }
                        datas[i].click = true
                        if (rows[j].type != null && rows[j].type == 0) {
                            datas[i].closeClick = false
                        } else if (rows[j].type != null && rows[j].type == 1) {
                            datas[i].closeClick = true
                        }
                    }
                }
            }
            showData()
            adapter!!.updateDta(datas)
            // Here the total is datas.size, replacing the server total written by hqhttp5.
            findViewById<TextView>(R.id.all).text = "" + datas.size
            initSome()
            isinit = true
        }
    }

    /**
     * Loads the equipment for piid and region; the true flag makes every failure path show the
     * empty-state view.
     */
    private fun httpRequest5() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("equipmentInfo/queryEquipmentBy").toString()
        LogUtil.e(url)
        val mRequestParameterList: MutableList<RequestParameter> = ArrayList()
        mRequestParameterList.add(RequestParameter("piid", piid))
        mRequestParameterList.add(RequestParameter("regionalId", sceneId))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(mRequestParameterList)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onFailure(call: Call, e: IOException) {
                    failure(e, true)
                }

                override fun onSuccess(t: String) {
                    LogUtil.loge(t.toString())
                    try {
                        hqhttp5(t)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e, true)
                    }
                }

                override fun onError(code: Int) {
                    error(code, true)
                }
            })
    }

    /**
     * Resets both flags on every row before replacing datas, so the list always starts with
     * nothing selected. The total view shows the server's total rather than the list size.
     */
    private fun hqhttp5(t: String) {
        val gson = Gson()
        val forumBean: SceneEquipmentBean = gson.fromJson(t, SceneEquipmentBean::class.java)
        val rows = forumBean.rows!!
        if (rows.isNotEmpty()) {
            for (i in rows.indices) {
                rows[i].click = false
                rows[i].closeClick = false
            }
            datas.clear()
            datas.addAll(rows)
            LogUtil.e(datas[0]!!.id?:"")
            showData()
            adapter!!.updateDta(datas)
            findViewById<TextView>(R.id.all).text = "" + forumBean.total!!
            initSome()
            isinit = true
            // The saved-command load is started only after datas is filled, because hqhttp6
            // matches against it; an empty list never reaches this point, so in edit mode the
            // saved commands are not loaded.
            if (type == 1) {
                httpRequest6()
            }
        } else {
            showNoData()
        }
    }

    private fun showData() {
        // relativeLayout3 is the empty-state view; it is touched only if the layout contains it.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }

    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }

    /*

   * 异常提示

   * */
    private fun p401(t: String, e: Exception, type: Boolean) {
        // Reached when a success handler throws. The body is parsed again: code 401 sends the user
        // to login, and any other code, a missing code or an unparsable body goes to Exception
        // with the matching exception.
        try {
            val jObject = JSONObject(t)
            val code = jObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e, type)
            }

        } catch (e1: Exception) {
            Exception(t, e1, type)
        }
    }

    /**
     * A three-argument call to Exception resolves to this method, not to a constructor. It
     * dismisses progress, shows the empty state only for loads, shows the data-error toast and
     * prints the stack trace.
     */
    private fun Exception(t: Any, e: Exception, type: Boolean) {
        LogUtil.dismissProgress(context)
        if (type) {
            showNoData()
        }
        exception(t)
        e.printStackTrace()
    }

    /**
     * Covers connection failures; the flag chooses whether the empty-state view appears, which it
     * does for the equipment load only.
     */
    private fun failure(e: IOException, type: Boolean) {
        if (type) {
            showNoData()
        }
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e.toString())
    }

    /**
     * Covers non-success responses and logs the network-error string followed by the numeric code.
     */
    private fun error(code: Int, type: Boolean) {
        if (type) {
            showNoData()
        }
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.network_request_exception) + code)
    }

    private fun goLoginActivity() {
        // The login screen is started before this one finishes, so the back stack does not return
        // here.
        startActivity(Intent(context, LoginActivity::class.java))
        this@NewModelActivity.finish()
    }

    private fun exception(t: Any?) {
        // The t argument is not read; every call shows the same data-error toast.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(this.resources.getString(R.string.data_exception))
    }

    /*
       * 数据返回成功处理方法

       * */
    private fun succeed() {
        // Runs after each response handler returns normally, even after it has finished the screen
        // or started another request.
        LogUtil.dismissProgress(context)
    }
}
