/*
 * Edits or deletes one controller channel's binding to an equipment entry and, optionally, to a
 * region mode, and sends the result to the server as form POST requests. initView reads the token
 * and project id from shared preferences and the current binding from intent extras. It then
 * starts four list loads: equipment types, regions, mode regions and modes. Their handlers fill
 * backing lists, set flags that unlock the matching pickers and preselect the entry named in the
 * intent. Each picker is a PopupWindow under its anchor that writes the chosen name into the view
 * and the chosen id into a field, and saving validates the visible texts before posting a mode
 * chosen by which sections are ticked. All callbacks send failures to shared helpers that dismiss
 * progress and toast, and a 401 code returns to login.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.welvarix.hyzn.intelligent_office.view.activity.NewRoomActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaNameAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.TypeNameAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.Row
import com.welvarix.hyzn.intelligent_office.view.bean.SubsystemListBean

import java.io.IOException

import org.json.JSONObject

/**
 * One activity acts as click listener for every view; its fields are written by initView, the list
 * handlers and the pickers, and read by httpRequest4 when saving.
 */
class MyControllerEquipmentDetailsActivity : BaseActivity(), View.OnClickListener{
    /**
     * True while the equipment section (constraintLayout) is ticked; with ismodel it picks the
     * save mode passed to httpRequest4: both give 0, only this one gives 1.
     */
    private var isequipment = false
    /**
     * True while the mode section is ticked; it starts true only when the intent carries a
     * non-empty modeName, and on its own it selects save mode 2.
     */
    private var ismodel = false
    /**
     * Intent flag read once in initView; it shows the mode section at start and makes hqhttp6 keep
     * the intent's mode region instead of taking the first entry.
     */
    private var mode = false
    /**
     * istype, isArea, ismodelArea and ismodelName become true only after the matching list has
     * loaded with rows; until then a tap on that picker toasts and reloads instead of opening an
     * empty popup.
     */
    private var istype = false
    private var isArea = false
    private var ismodelArea = false
    private var ismodelName = false
    /**
     * Selected equipment region id, sent as regionId on save; seeded from the regionalId extra and
     * replaced by hqhttp5 or the region picker.
     */
    private var areaId  = ""
    /**
     * Region whose modes are listed; httpRequest7 sends it as regionalId, so it must be set before
     * that call for the mode list to match. "-1" stands for the 全局 entry that hqhttp6 adds.
     */
    private var modelareaId = ""
    /**
     * Selected mode id, sent as modeId on save and passed as SceneId when a new mode is created;
     * the mode region picker and re-ticking the mode section both clear it.
     */
    private var modelareaId2 = ""
    private var modeName  = ""
    /**
     * Passed unchanged from the intent into every save request.
     */
    private var switchRegionModeId  = ""
    /**
     * Sent as the token header on every request; each request builder dereferences it with !!.
     */
    private var token  : String? = null
    private var piid  : String? = null
    /**
     * Sent as themeEquipmentId on both save and delete.
     */
    private var id_2  : String? = null  //控制器返回的id
    private var typeId  : String? = null
    /**
     * subcmd selects the type list in httpRequest2, which needs it non-null; together with channel
     * it goes into every save and delete request.
     */
    private var subcmd  : String? = null
    private var channel  : String? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Holds the activity itself, so anonymous callbacks and popups can use it as Context and call
     * window and finish on it.
     */
    private var context: MyControllerEquipmentDetailsActivity = this
    /**
     * Backing list for the equipment region picker: the server rows plus a trailing "-2" entry
     * that opens NewRoomActivity. The adapter reads this same instance, so a refill shows in the
     * next popup.
     */
    private var area : MutableList<AreaBean.Row> = ArrayList() //区域
    /**
     * Mode region picker list: a leading "-1" 全局 entry, then the server rows, then the "-2"
     * new-room entry.
     */
    private var modelarea : MutableList<AreaBean.Row> = ArrayList() //区域
    /**
     * Mode picker list for the region in modelareaId: the rows plus a trailing "-2" entry that
     * opens NewModelActivity; it is empty when the region has no modes.
     */
    private var modelarea2 : MutableList<AreaBean.Row> = ArrayList() //区域
    /**
     * Equipment type rows from httpRequest2, shown by TypeNameAdapter.
     */
    private var mutableList : MutableList<Row> = ArrayList() //区域

    override fun getContentViewID(): Int {
        return R.layout.activity_my_controller_equipment_details
    }

    /**
     * Seeds state from preferences and extras before wiring clicks and firing the loads, because
     * the load handlers compare their rows against these same extras and fields.
     */
    override fun initView() {
        val tvTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        tvTitle.text = "控制器"
        val tvRight = findViewById<AppCompatTextView>(R.id.toolbar_right)
        tvRight.text = "删除"
        //登录信息存储
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // token and piid come from the login_info preferences; a missing key gives an empty
        // string.
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        id_2  = intent.getStringExtra("id")

        val name = intent.getStringExtra("name")
        // A non-empty regionalId marks the controller as already bound to equipment, and that is
        // what ticks the equipment section below.
        areaId = intent.getStringExtra("regionalId") ?: ""
        val remarks = intent.getStringExtra("remarks")
        typeId = intent.getStringExtra("typeId")
        subcmd = intent.getStringExtra("subcmd")
        channel = intent.getStringExtra("channel")
        modeName = intent.getStringExtra("modeName") ?: ""
        // regionalId2 and modeId preload the mode region and mode; when mode is true and
        // regionalId2 is empty, the region shows 全局 and hqhttp6 later resolves it to the "-1"
        // entry.
        modelareaId = intent.getStringExtra("regionalId2") ?: ""
        modelareaId2 = intent.getStringExtra("modeId") ?: ""
        switchRegionModeId = intent.getStringExtra("switchRegionModeId") ?: ""
        mode = intent.getBooleanExtra("mode",false)
        // ismodel follows modeName, while the section's visibility follows the mode extra further
        // down.
        if (modeName.isNotEmpty()){
            ismodel = true
            val model_name = findViewById<TextView>(R.id.model_name)
            model_name.text = modeName
        }
        // The equipment section starts hidden and unticked and opens only when the intent carries
        // a region.
        val equipment_con = findViewById<ConstraintLayout>(R.id.constraintLayout)
        equipment_con.visibility = View.GONE
        val equipment_ima = findViewById<ImageView>(R.id.equipment_img)
        equipment_ima.setImageResource(R.mipmap.img_check_no)
        if (areaId.isNotEmpty()){
            isequipment = true
            val car = findViewById<ConstraintLayout>(R.id.constraintLayout)
            car.visibility = View.VISIBLE
            val carima = findViewById<ImageView>(R.id.equipment_img)
            carima.setImageResource(R.mipmap.img_check_yes)
        }
        if (!name.isNullOrEmpty()){
            val tvRemarkContent = findViewById<EditText>(R.id.name)
            tvRemarkContent.text = Editable.Factory.getInstance().newEditable(name) //输入内容
        }
        if (!remarks.isNullOrEmpty()){
            val tvRemarkContent = findViewById<EditText>(R.id.note)
            tvRemarkContent.text = Editable.Factory.getInstance().newEditable(remarks) //输入内容
        }
        // With mode set, the section is shown ticked; the 全局 text put in for an empty region id is
        // non-empty, so it also passes the save validation.
        if (mode){
            val car = findViewById<ConstraintLayout>(R.id.constraintLayout2)
            car.visibility = View.VISIBLE
            val carima = findViewById<ImageView>(R.id.model_img)
            carima.setImageResource(R.mipmap.img_check_yes)
            if (modelareaId.isEmpty()){
                val model_area = findViewById<TextView>(R.id.model_area)
                model_area.text = "全局"
            }
        }else{
            val car = findViewById<ConstraintLayout>(R.id.constraintLayout2)
            car.visibility = View.GONE
            val carima = findViewById<ImageView>(R.id.model_img)
            carima.setImageResource(R.mipmap.img_check_no)
        }
        // Listeners go on before the loads. The four requests are enqueued together and their
        // handlers may finish in any order, so httpRequest7 uses modelareaId as read from the
        // intent, not the value hqhttp6 sets later.
        setViewClickListener()
        httpRequest2()
        httpRequest5()
        httpRequest6()
        httpRequest7()
    }

    /**
     * Attaches this activity as the single listener; onClick tells the views apart by id.
     */
    private fun setViewClickListener() {
        val imgBack = findViewById<AppCompatImageView>(R.id.back)
        imgBack.setOnClickListener(this)
        val type = findViewById<TextView>(R.id.area_name)
        type.setOnClickListener(this)
        val preserve = findViewById<AppCompatTextView>(R.id.preserve)
        preserve.setOnClickListener(this)
        val area_name = findViewById<TextView>(R.id.type)
        area_name.setOnClickListener(this)
        val tvRight = findViewById<AppCompatTextView>(R.id.toolbar_right)
        tvRight.setOnClickListener(this)
        val modelarea = findViewById<TextView>(R.id.model_area)
        modelarea.setOnClickListener(this)
        val modelname = findViewById<TextView>(R.id.model_name)
        modelname.setOnClickListener(this)
        val equipmentSelected = findViewById<LinearLayout>(R.id.equipment_selected)
        equipmentSelected.setOnClickListener(this)
        val modelSelected = findViewById<LinearLayout>(R.id.model_selected)
        modelSelected.setOnClickListener(this)
    }

    //点击事件监听
    override fun onClick(v: View?) {
        // v!! expects a non-null view, which the listeners set in setViewClickListener supply.
        // Each picker branch opens its popup only once its list has loaded; otherwise it toasts
        // and retries that list's request, so a later tap can succeed.
        when (v!!.id) {
            R.id.back -> finish()
            R.id.area_name -> {
                if (isArea){
                    statePopupWindow()
                }else{
                    Toast.makeText(context,"没有数据！", Toast.LENGTH_SHORT).show()
                    httpRequest5()
                }
            }
            R.id.type -> {
                if (istype){
                    statePopupWindow2()
                }else{
                    Toast.makeText(context,"没有数据！", Toast.LENGTH_SHORT).show()
                    httpRequest2()
                }
            }
            // Toggling changes only visibility and the flag; the name, region and type already
            // entered stay and are reused if the section is ticked again.
            R.id.equipment_selected -> {
                isequipment = !isequipment
                if (isequipment){
                    val car = findViewById<ConstraintLayout>(R.id.constraintLayout)
                    car.visibility = View.VISIBLE
                    val carima = findViewById<ImageView>(R.id.equipment_img)
                    carima.setImageResource(R.mipmap.img_check_yes)
                }else{
                    val car = findViewById<ConstraintLayout>(R.id.constraintLayout)
                    car.visibility = View.GONE
                    val carima = findViewById<ImageView>(R.id.equipment_img)
                    carima.setImageResource(R.mipmap.img_check_no)
                }
            }
            R.id.model_selected ->{
                // Turning the mode section on clears the region and mode text and both ids, so
                // both must be picked again before saving; turning it off keeps them, but save
                // mode 1 does not send them.
                ismodel = !ismodel
                if (ismodel){
                    val car = findViewById<ConstraintLayout>(R.id.constraintLayout2)
                    car.visibility = View.VISIBLE
                    val carima = findViewById<ImageView>(R.id.model_img)
                    carima.setImageResource(R.mipmap.img_check_yes)
                    val model_area = findViewById<TextView>(R.id.model_area)
                    model_area.text = ""
                    modelareaId = ""
                    modelareaId2 = ""
                    val model_name = findViewById<TextView>(R.id.model_name)
                    model_name.text = ""
                }else{
                    val car = findViewById<ConstraintLayout>(R.id.constraintLayout2)
                    car.visibility = View.GONE
                    val carima = findViewById<ImageView>(R.id.model_img)
                    carima.setImageResource(R.mipmap.img_check_no)
                }
            }
            R.id.model_area ->{
                if (ismodelArea){
                    statePopupWindow3()
                }else{
                    Toast.makeText(context,"没有数据！", Toast.LENGTH_SHORT).show()
                    httpRequest6()
                }
            }
            R.id.model_name ->{
                if (ismodelName){
                    statePopupWindow4()
                }else{
                    Toast.makeText(context,"没有数据！", Toast.LENGTH_SHORT).show()
                    httpRequest7()
                }
            }
            R.id.toolbar_right -> showQuitePopup()
            // Save checks the visible texts, not the ids, and stops at the first empty one with a
            // toast. Example: both sections ticked, name, area, type and mode region filled, mode
            // name empty gives a toast and a return with no request.
            R.id.preserve -> {
                if (isequipment && ismodel){
                    val nmae = findViewById<EditText>(R.id.name).text.toString().trim()
                    if (nmae.isEmpty()){
                        Toast.makeText(context,"设备名称不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val nmaename = findViewById<TextView>(R.id.area_name).text.toString().trim()
                    if (nmaename.isEmpty()){
                        Toast.makeText(context,"设备区域不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val type = findViewById<TextView>(R.id.type).text.toString().trim()
                    if (type.isEmpty()){
                        Toast.makeText(context,"设备类型不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val modelarea = findViewById<TextView>(R.id.model_area).text.toString().trim()
                    if (modelarea.isEmpty()){
                        Toast.makeText(context,"模式区域不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val modelname = findViewById<TextView>(R.id.model_name).text.toString().trim()
                    if (modelname.isEmpty()){
                        Toast.makeText(context,"模式名称不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    LogUtil.showProgress(context)
                    // Progress stays until httpRequest4's callback dismisses it or finishes the
                    // activity.
                    httpRequest4(0)
                }else if (isequipment){
                    val nmae = findViewById<EditText>(R.id.name).text.toString().trim()
                    if (nmae.isEmpty()){
                        Toast.makeText(context,"设备名称不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val nmaename = findViewById<TextView>(R.id.area_name).text.toString().trim()
                    if (nmaename.isEmpty()){
                        Toast.makeText(context,"设备区域不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val type = findViewById<TextView>(R.id.type).text.toString().trim()
                    if (type.isEmpty()){
                        Toast.makeText(context,"设备类型不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    LogUtil.showProgress(context)
                    // Equipment only: the mode fields are left out of the request.
                    httpRequest4(1)
                }else if(ismodel){
                    val modelarea = findViewById<TextView>(R.id.model_area).text.toString().trim()
                    if (modelarea.isEmpty()){
                        Toast.makeText(context,"模式区域不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    val modelname = findViewById<TextView>(R.id.model_name).text.toString().trim()
                    if (modelname.isEmpty()){
                        Toast.makeText(context,"模式名称不能为空！",Toast.LENGTH_SHORT).show()
                        return
                    }
                    LogUtil.showProgress(context)
                    // Mode only: name, region and type are neither validated nor sent.
                    httpRequest4(2)
                }else{
                    Toast.makeText(context,"请选择设备或者模式",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Asks for delete confirmation in a centered popup. Only the confirm button starts
     * httpRequest3, and any dismissal, by a button or an outside touch, restores the window
     * brightness through the dismiss listener.
     */
    fun showQuitePopup() {
        val inflater = LayoutInflater.from(context)
        val contentView: View = inflater.inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(
            contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val tips_tv: TextView = contentView.findViewById(R.id.tips)
        val cancel_rb: RadioButton = contentView.findViewById(R.id.cancel_rb)
        val save_rb: RadioButton = contentView.findViewById(R.id.save_rb)
        tips_tv.text = "确定要删除吗？"
        // The save button of this shared layout serves as the delete action and is coloured red.
        save_rb.setTextColor(this.resources.getColor(R.color.red))
        cancel_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
            }
        })
        save_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                quitePopup.dismiss()
                LogUtil.showProgress(this@MyControllerEquipmentDetailsActivity)
                httpRequest3()
            }
        })

        quitePopup.setFocusable(true)
        quitePopup.setOutsideTouchable(true)
        quitePopup.update()
        quitePopup.setBackgroundDrawable(this.resources.getDrawable(R.color.transparent))
        quitePopup.setAnimationStyle(R.style.camera)
        quitePopup.showAtLocation(tips_tv, Gravity.CENTER, 0, 0)
        // Dims the activity while the popup is open; onDismiss undoes it.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1F)
            }
        })
    }

    /**
     * Equipment region picker. Each call builds a new PopupWindow and AreaNameAdapter over area,
     * sized to the anchor's measured width and shown just below the anchor.
     */
    private fun statePopupWindow() {
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null) // 引入弹窗布局
        val popupWindow = PopupWindow(view,
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val location = IntArray(2)
        // 计算高度
        val rv_regional_list = view.findViewById<RecyclerView>(R.id.rv_consultant_list)
        // Offset for the popup's y: the anchor's screen top plus this height puts the popup
        // directly under it. Example: an anchor at (40, 300) with height 48 gives a popup drawn at
        // (40, 348).
        val popupHeight =findViewById<TextView>(R.id.area_name).measuredHeight
        // 弹窗宽度与锚点控件一致
        popupWindow.width = findViewById<TextView>(R.id.area_name).measuredWidth
        rv_regional_list.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val regionalNameAdapter = AreaNameAdapter(area)
        rv_regional_list.adapter = regionalNameAdapter
        // 设置Item点击监听

        regionalNameAdapter.setOnItemClickLitener(object : AreaNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                // Reads the row by position from area, the same list the adapter shows.
                val id = area[position].id!!
                // The "-2" entry added by hqhttp5 opens NewRoomActivity with piid and type 2
                // instead of selecting anything; the current region stays.
                if (id=="-2"){
                    val intent = Intent(context, NewRoomActivity::class.java)
                    intent.putExtra("piid", piid)
                    intent.putExtra("type",2)
                    startActivity(intent)
                }else{
                    val tvRemarkContent = findViewById<TextView>(R.id.area_name)
                    tvRemarkContent.text = area[position].name //输入内容
                    // Only this branch changes areaId, which save sends as regionId.
                    areaId = area[position].id!!
                }
            }
        })
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // 获得锚点控件所在位置的屏幕坐标
        findViewById<TextView>(R.id.area_name).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(context.resources.getDrawable(R.color.transparent))

        //设置显示和消失动画
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        // 显示在锚点控件正下方
        popupWindow.showAtLocation(findViewById<TextView>(R.id.area_name),Gravity.NO_GRAVITY,location[0],location[1]+popupHeight)
        //背景变灰
        backgroundAlpha(0.6f)
        // 设置popuWindow关闭监听
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f) //弹窗消失屏幕变亮
            }
        })
    }

    /**
     * Mode region picker over modelarea. Any tap first clears the chosen mode, since the mode list
     * depends on the region.
     */
    private fun statePopupWindow3() {
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null) // 引入弹窗布局
        val popupWindow = PopupWindow(view,
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val location = IntArray(2)
        // 计算高度
        val rv_regional_list = view.findViewById<RecyclerView>(R.id.rv_consultant_list)
        val popupHeight =findViewById<TextView>(R.id.model_area).measuredHeight
        // 弹窗宽度与锚点控件一致
        popupWindow.width = findViewById<TextView>(R.id.model_area).measuredWidth
        rv_regional_list.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val regionalNameAdapter = AreaNameAdapter(modelarea)
        rv_regional_list.adapter = regionalNameAdapter
        // 设置Item点击监听
        regionalNameAdapter.setOnItemClickLitener(object : AreaNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                val id = modelarea[position].id!!
                val tvRemarkContent2 = findViewById<TextView>(R.id.model_name)
                tvRemarkContent2.text = ""
                modelareaId2 = ""
                // The "-2" entry opens NewRoomActivity and keeps modelareaId, although the mode
                // selection was already cleared above.
                if (id=="-2"){
                    val intent = Intent(context, NewRoomActivity::class.java)
                    intent.putExtra("piid", piid)
                    intent.putExtra("type",2)
                    startActivity(intent)
                }else{
                    // The new region is set before httpRequest7, so that request asks for this
                    // region's modes; picking the leading entry sends "-1".
                    modelareaId = id
                    val tvRemarkContent = findViewById<TextView>(R.id.model_area)
                    tvRemarkContent.text = modelarea[position].name //输入内容
                    httpRequest7()
                }
            }
        })
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // 获得锚点控件所在位置的屏幕坐标
        findViewById<TextView>(R.id.model_area).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(context.resources.getDrawable(R.color.transparent))
        //设置显示和消失动画
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        // 显示在锚点控件正下方
        popupWindow.showAtLocation(findViewById<TextView>(R.id.model_area),Gravity.NO_GRAVITY,location[0],location[1]+popupHeight)
        //背景变灰
        backgroundAlpha(0.6f)
        // 设置popuWindow关闭监听
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f) //弹窗消失屏幕变亮
            }
        })
    }

    /**
     * Mode picker over modelarea2, which holds the modes last loaded for modelareaId.
     */
    private fun statePopupWindow4() {
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null) // 引入弹窗布局
        val popupWindow = PopupWindow(view,
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val location = IntArray(2)
        // 计算高度
        val rv_regional_list = view.findViewById<RecyclerView>(R.id.rv_consultant_list)
        val popupHeight =findViewById<TextView>(R.id.model_name).measuredHeight
        // 弹窗宽度与锚点控件一致
        popupWindow.width = findViewById<TextView>(R.id.model_name).measuredWidth
        rv_regional_list.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val regionalNameAdapter = AreaNameAdapter(modelarea2)
        rv_regional_list.adapter = regionalNameAdapter
        // 设置Item点击监听
        regionalNameAdapter.setOnItemClickLitener(object : AreaNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                val id = modelarea2[position].id!!
                // The "-2" entry opens NewModelActivity with type 0, type1 0 and the current
                // modelareaId2 as SceneId; no mode is selected here.
                if (id=="-2"){
                    val intent = Intent(context, NewModelActivity::class.java)
                    intent.putExtra("type",0)
                    intent.putExtra("type1",0)
                    intent.putExtra("SceneId",modelareaId2)
                    startActivity(intent)
                }else{
                    val tvRemarkContent = findViewById<TextView>(R.id.model_name)
                    tvRemarkContent.text = modelarea2[position].name //输入内容

                    modelareaId2 = modelarea2[position].id!!
                    // After a pick, the mode list for the same region is loaded again.
                    httpRequest7()
                }
            }
        })
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // 获得锚点控件所在位置的屏幕坐标
        findViewById<TextView>(R.id.model_name).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(context.resources.getDrawable(R.color.transparent))
        //设置显示和消失动画
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        // 显示在锚点控件正下方
        popupWindow.showAtLocation(findViewById<TextView>(R.id.model_name),Gravity.NO_GRAVITY,location[0],location[1]+popupHeight)
        //背景变灰
        backgroundAlpha(0.6f)
        // 设置popuWindow关闭监听
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f) //弹窗消失屏幕变亮
            }
        })
    }

    /**
     * Equipment type picker over mutableList; a pick writes the name into the type view and the id
     * into typeId, which save sends. This list has no add entry.
     */
    private fun statePopupWindow2() {
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null) // 引入弹窗布局
        val popupWindow = PopupWindow(view,
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(view)
        val location = IntArray(2)
        // 计算高度
        val rv_regional_list = view.findViewById<RecyclerView>(R.id.rv_consultant_list)
        val popupHeight =findViewById<TextView>(R.id.area_name).measuredHeight
        // 弹窗宽度与锚点控件一致
        popupWindow.width = findViewById<TextView>(R.id.area_name).measuredWidth
        rv_regional_list.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val regionalNameAdapter = TypeNameAdapter(mutableList)
        rv_regional_list.adapter = regionalNameAdapter
        // 设置Item点击监听
        regionalNameAdapter.setOnItemClickLitener(object : TypeNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View?, position: Int) {
                popupWindow.dismiss()
                val tvRemarkContent = findViewById<TextView>(R.id.type)
                tvRemarkContent.text = mutableList[position].name
                typeId = mutableList[position].id!!
            }
        })
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        // 获得锚点控件所在位置的屏幕坐标
        findViewById<TextView>(R.id.area_name).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(context.resources.getDrawable(R.color.transparent))
        //设置显示和消失动画
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        // 显示在锚点控件正下方
        popupWindow.showAtLocation(findViewById<TextView>(R.id.area_name),Gravity.NO_GRAVITY,location[0],location[1]+popupHeight)
        //背景变灰
        backgroundAlpha(0.6f)
        // 设置popuWindow关闭监听
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f) //弹窗消失屏幕变亮
            }
        })
    }

    /**
     * Sets the activity window's alpha. Any value other than 1f also adds FLAG_DIM_BEHIND and
     * exactly 1f clears it, so callers restore with the literal 1f. The attributes must be
     * reassigned for the change to apply.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp: WindowManager.LayoutParams = context.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }


    //控制器设备列表配置请求
    private fun httpRequest2() {
        // Loads the equipment types for this controller's subcmd; subcmd!! throws if the intent
        // had no subcmd extra.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("controllerAccessEquipment/controllerAccessEquipmentTypeList").toString()
        LogUtil.e(url)
        val request: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        request.add(RequestParameter("subcmd", subcmd!!))
        // Every request here is a form POST with the token header and tag "1".
        val call = BaseOkHttpClient.newBuilder().addHeader("token",token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        // All loaders share this callback shape: on success the handler parses the body and
        // dismisses progress. Any thrown exception (bad JSON, missing field, null rows) goes to
        // p401, an error code goes to error and a transport failure goes to failure.
        call.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                val response = result.toString()
                LogUtil.e(response)
                try {
                    hqhttp2(result)
                    succeed()
                }catch (e: Exception) {
                    p401(result, e)
                }
            }
            override fun onError(errorCode: Int) {
                error(errorCode)
            }
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                failure(e)
            }
        })
    }

    /**
     * Fills the type list and preselects an entry. A total of 0 leaves the list, flag and text
     * unchanged; a nonzero total with empty rows throws on rows[0] and ends in p401.
     */
    private fun hqhttp2(result: String) {
        val jsonObject = JSONObject(result)
        // getInt throws when total is missing, which also routes to p401.
        val total = jsonObject.getInt("total")
        if (total!=0){
            val videoModeListBean = Gson().fromJson(result, SubsystemListBean::class.java)
            val rows : List<Row> = videoModeListBean.rows!!
            mutableList.clear()
            mutableList.addAll(rows)
            istype = true
            val tvRemarkContent = findViewById<TextView>(R.id.type)
            // The first row is the default, and a row whose id equals the intent's typeId then
            // replaces it. Example: rows with ids 3 and 7 and typeId 7 select row 7; typeId 9
            // matches nothing, so row 3 stays.
            tvRemarkContent.text = rows[0].name
            typeId = rows[0].id!!
            val id = intent.getStringExtra("typeId")
            if (!id.isNullOrEmpty()){
                for (i in 0 until rows.size){
                    if (id == rows[i].id){
                        val tvRemarkContent = findViewById<TextView>(R.id.type)
                        tvRemarkContent.text = rows[i].name //输入内容
                        typeId = rows[i].id!!
                    }
                }
            }
        }
    }

    //查询项目区域列表配置请求
    private fun httpRequest5() {
        // Loads the project's regions for the equipment section.
        val url = StringBuffer().append(HttpUrl.Http(this)).append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(url)
        val request: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        request.add(RequestParameter("piid", piid))
        val call = BaseOkHttpClient.newBuilder().addHeader("token",token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                val response = result.toString()
                LogUtil.e(response)
                try {
                    hqhttp5(result)
                    succeed()
                }catch (e: Exception) {
                    p401(result, e)
                }
            }
            override fun onError(errorCode: Int) {
                error(errorCode)
            }
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                failure(e)
            }
        })
    }

    /**
     * An empty rows list changes nothing, so isArea stays false and the picker keeps retrying.
     */
    private fun hqhttp5(result: String) {
        val bean = Gson().fromJson(result, AreaBean::class.java)
        val rows: List<AreaBean.Row> = bean.rows!!
        if (rows.isNotEmpty()){
            area.clear()
            area.addAll(rows)
            // The "-2" add entry goes after the real rows, so rows[0] below is still a real
            // region.
            area.add(AreaBean.Row("-2","","",false,"新增房间(区域)",""))
            isArea = true
            val tvRemarkContent = findViewById<TextView>(R.id.area_name)
            tvRemarkContent.text = rows[0].name
            areaId = rows[0].id!!
            // Matches against the intent's regionalId rather than areaId; with no match the first
            // row stays selected.
            val id = intent.getStringExtra("regionalId")
            if (!id.isNullOrEmpty()){
                for (i in 0 until rows.size){
                    if (id == rows[i].id){
                        val tvRemarkContent = findViewById<TextView>(R.id.area_name)
                        tvRemarkContent.text = rows[i].name //输入内容
                        areaId = rows[i].id!!
                    }
                }
            }
        }
    }

    //查询项目区域列表配置请求
    private fun httpRequest6() {
        // Same endpoint as httpRequest5, but fills the separate mode region list.
        val url = StringBuffer().append(HttpUrl.Http(this)).append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(url)
        val request: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        request.add(RequestParameter("piid", piid))
        val call = BaseOkHttpClient.newBuilder().addHeader("token",token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                val response = result.toString()
                LogUtil.e(response)
                try {
                    hqhttp6(result)
                    succeed()
                }catch (e: Exception) {
                    p401(result, e)
                }
            }
            override fun onError(errorCode: Int) {
                error(errorCode)
            }
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                failure(e)
            }
        })
    }
    /**
     * Builds modelarea with 全局 first, so index 0 is the "-1" entry and the real rows start at
     * index 1.
     */
    private fun hqhttp6(result: String) {
        val bean = Gson().fromJson(result, AreaBean::class.java)
        val rows: List<AreaBean.Row> = bean.rows!!
        if (rows.isNotEmpty()){
            modelarea.clear()
            modelarea.add(AreaBean.Row("-1","","",false,"全局",""))
            modelarea.addAll(rows)
            modelarea.add(AreaBean.Row("-2","","",false,"新增房间(区域)",""))
            ismodelArea = true
            // With mode set, an empty modelareaId picks 全局 ("-1"); otherwise the entry with that
            // id is shown, and an id not in the list leaves text and id as they were.
            if (mode){
                if (modelareaId.isEmpty()){
                    val tvRemarkContent = findViewById<TextView>(R.id.model_area)
                    tvRemarkContent.text = modelarea[0].name  //这里默认为全局
                    modelareaId = modelarea[0].id!!
                }else{
                    for (i in 0 until modelarea.size){
                        if (modelareaId == modelarea[i].id){
                            val tvRemarkContent = findViewById<TextView>(R.id.model_area)
                            tvRemarkContent.text = modelarea[i].name //输入内容
                            modelareaId = modelarea[i].id!!
                        }
                    }
                }

            }else{
                val tvRemarkContent = findViewById<TextView>(R.id.model_area)
                tvRemarkContent.text = modelarea[0].name
                modelareaId = rows[0].id!!
            }
        }
    }

    //查询模式列表配置请求
    private fun httpRequest7() {
        // Loads the modes of the region in modelareaId; it runs at start and again after each
        // region or mode pick.
        val url = StringBuffer().append(HttpUrl.Http(this)).append("regionalModeInfo/list").toString()
        LogUtil.e(url)
        val request: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        request.add(RequestParameter("piid", piid))
        // An empty modelareaId is sent as it is, and "-1" is sent when 全局 was picked.
        request.add(RequestParameter("regionalId", modelareaId))
        val call = BaseOkHttpClient.newBuilder().addHeader("token",token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                val response = result.toString()
                LogUtil.e(response)
                try {
                    hqhttp7(result)
                    succeed()
                }catch (e: Exception) {
                    p401(result, e)
                }
            }
            override fun onError(errorCode: Int) {
                error(errorCode)
            }
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                failure(e)
            }
        })
    }
    /**
     * Unlike the other loaders, an empty result clears the list and resets ismodelName, so a
     * region without modes disables the mode picker, its add entry included.
     */
    private fun hqhttp7(result: String) {
        val bean = Gson().fromJson(result, AreaBean::class.java)
        val rows: List<AreaBean.Row> = bean.rows!!
        if (rows.isNotEmpty()){
            modelarea2.clear()
            modelarea2.addAll(rows)
            // Trailing add entry, matched by its id "-2" in statePopupWindow4.
            modelarea2.add(AreaBean.Row("-2","","",false,"新增模式",""))
            ismodelName = true
        }else{
            ismodelName = false
            modelarea2.clear()
        }
    }

    /**
     * Posts the binding. type 0 sends the equipment and mode fields, 1 only the equipment fields
     * and 2 only modeId. piid, themeEquipmentId, channel, subcmd and switchRegionModeId go in all
     * three.
     */
    private fun httpRequest4(type : Int) {
        val url = StringBuffer().append(HttpUrl.Http(this)).append("controllerAccessEquipment/addControllerAccessEquipment").toString()
        LogUtil.e(url)
        val request: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        request.add(RequestParameter("piid", piid))
        request.add(RequestParameter("themeEquipmentId", id_2))
        request.add(RequestParameter("channel", channel))
        request.add(RequestParameter("subcmd", subcmd))
        if (type == 0){
            request.add(RequestParameter("typeId", typeId))
            request.add(RequestParameter("regionId", areaId))
            request.add(RequestParameter("name", findViewById<EditText>(R.id.name).text.toString().trim()))
            request.add(RequestParameter("modeId", modelareaId2))
            request.add(RequestParameter("switchRegionModeId", switchRegionModeId))
        }else if (type == 1){
            request.add(RequestParameter("typeId", typeId))
            request.add(RequestParameter("regionId", areaId))
            request.add(RequestParameter("name", findViewById<EditText>(R.id.name).text.toString().trim()))
            request.add(RequestParameter("switchRegionModeId", switchRegionModeId))
        }else if (type == 2){
            request.add(RequestParameter("modeId", modelareaId2))
            request.add(RequestParameter("switchRegionModeId", switchRegionModeId))
        }
        val call = BaseOkHttpClient.newBuilder().addHeader("token",token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String>() {
            // Code 0 means saved: toast the server msg and finish. Any other code keeps the
            // screen, dismisses progress and shows msg so the user can correct the form and retry.
            override fun onSuccess(result: String) {
                val response = result.toString()
                LogUtil.e(response)
                try {
                    val jsonObject = JSONObject(result.toString())
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    LogUtil.e(code.toString())
                    if (code == 0) {
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        finish()
                    } else {
                        LogUtil.dismissProgress(context)
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                    }
                    // Progress is dismissed again in both branches, including after finish().
                    succeed()
                }catch (e: Exception) {
                    p401(result, e)
                }
            }
            override fun onError(errorCode: Int) {
                error(errorCode)
            }
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                failure(e)
            }
        })
    }

    /**
     * Deletes the controller channel binding with isDelEquipment set to "1"; the reply is handled
     * the same way as in save.
     */
    private fun httpRequest3() {
        val url = StringBuffer().append(HttpUrl.Http(this)).append("controllerAccessEquipment/del").toString()
        LogUtil.e(url)
        val request: MutableList<RequestParameter> = ArrayList<RequestParameter>()
        request.add(RequestParameter("themeEquipmentId", id_2))
        request.add(RequestParameter("channel", channel))
        request.add(RequestParameter("subcmd", subcmd))
        request.add(RequestParameter("isDelEquipment", "1"))
        val call = BaseOkHttpClient.newBuilder().addHeader("token",token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String>() {
            override fun onSuccess(result: String) {
                val response = result.toString()
                LogUtil.e(response)
                try {
                    val jsonObject = JSONObject(result.toString())
                    val code = jsonObject.getInt("code")
                    val msg = jsonObject.getString("msg")
                    LogUtil.e(code.toString())
                    if (code == 0) {
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                        finish()
                    } else {
                        LogUtil.dismissProgress(context)
                        ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                    }
                    succeed()
                }catch (e: Exception) {
                    p401(result, e)
                }
            }
            override fun onError(errorCode: Int) {
                error(errorCode)
            }
            override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                failure(e)
            }
        })
    }

    /**
     * Decides whether a body that failed to parse was an expired login. It reads code as a string
     * and converts it, so both numeric and string codes work. 401 opens login; any other code, or
     * a body that is not JSON with a code, shows the data error toast.
     */
    private fun p401(result: String, e: Exception) {
        try {
            val jsonObject = JSONObject(result.toString())
            val code = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                exception(result)
                e.printStackTrace()
            }
        } catch (e1: Exception) {
            exception(result)
            e1.printStackTrace()
        }
    }

    /**
     * 成功
     */
    private fun succeed() {
        // Called after every handled success, including list loads that never showed progress.
        LogUtil.dismissProgress(context)
    }

    /**
     * 数据异常
     */
    private fun exception(result: Any?) {
        // Used when a body could not be handled; toasts and logs the data_exception string
        // resource.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        val msg = context.getResources().getString(R.string.data_exception)
        LogUtil.e(msg)
    }

    /**
     * 网络连接错误
     */
    private fun error(errorCode: Int) {
        // The server answered with an error code: dismiss, toast, and log the
        // network_request_exception string followed by the code.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(context.getResources().getString(R.string.network_request_exception) + errorCode)
    }

    /**
     * 连接服务器异常
     */
    private fun failure(e: IOException?) {
        // No response came back (IOException): dismiss, toast and log the exception.
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:" + e)

    }

    /**
     * 跳转到登录界面
     */
    private fun goLoginActivity() {
        // Finishes this screen after starting LoginActivity, so Back does not return here.
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }
}
