/*
 * Lets the user create or edit a scene by picking a region, ticking equipment rows in a one-column
 * list, naming the scene and posting it to the server. initView reads the login token and piid,
 * then starts the region request and an equipment load. Region and equipment responses replace the
 * shared area and datas lists, and each row's click flag is the selection that initSome counts,
 * getIdArr serialises and the select-all row rewrites. Every request is a form POST with a token
 * header, and its handler runs inside a try whose failures go through p401, so a 401 code sends
 * the user to login and any other failure shows the empty view.
 */
package com.welvarix.hyzn.intelligent_office.view.activity

import android.app.Activity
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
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
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaNameAdapter
import com.welvarix.hyzn.intelligent_office.view.adapter.NewSceneAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import com.welvarix.hyzn.intelligent_office.view.bean.EquipmentByRegionalBean
import com.welvarix.hyzn.intelligent_office.view.bean.SceneEquipmentBean
import okhttp3.Call
import org.json.JSONObject
import java.io.IOException

/**
 * The intent extra "type" picks the mode: 0 creates a scene, and any other value shows the edit
 * title and prefills the form.
 */
class NewSceneActivity : BaseActivity(),View.OnClickListener {
    /**
     * Created in initView before any request starts, so the handlers' !! on it holds once the view
     * is set up.
     */
    private var adapter :NewSceneAdapter?= null
    /**
     * Only 0 and 1 are tested: 0 means create, 1 adds sceneId on save and re-ticks the scene's
     * devices.
     */
    private var type = 0
    private lateinit var piid:String
    /**
     * Read from the intent only when creating; "-1" makes a successful save just close, and any
     * other value is forwarded as the channel extra to NewModelActivity.
     */
    private var type1 ="-1"
    /**
     * id2 and name are read only when type1 is not "-1" and are passed on to NewModelActivity
     * after saving.
     */
    private var id2 =""
    private var name =""
    /**
     * Region sent as regionId on save; it stays empty for the global entry or when no region
     * matches.
     */
    private var areaId =""
    /**
     * Scene being edited; it is sent as sceneId on save and used to query the scene's current
     * equipment.
     */
    private var id_2  = ""
    private lateinit var token :String
    /**
     * Set after the first non-empty equipment load and never cleared; it gates the select-all row.
     */
    private var  isinit = false
    private var isimg = false
    /**
     * True once a non-empty region list has arrived; until then tapping the region name retries
     * the request.
     */
    private var isArea = false
    private var context : Activity = this
    /**
     * Backing list of the equipment adapter; handlers clear and refill it in place rather than
     * replacing the reference.
     */
    private var datas: MutableList<EquipmentByRegionalBean.Row> = ArrayList()
    /**
     * Region choices for the popup; index 0 is a synthetic global entry added by hqhttp5.
     */
    private var area : MutableList<AreaBean.Row> = ArrayList()
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private lateinit var edit: SharedPreferences.Editor

    override fun getContentViewID(): Int {
        return R.layout.activity_new_scene
    }

    override fun initView() {
        findViewById<AppCompatImageView>(R.id.add).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.add).setImageResource(R.mipmap.img_tick)
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        // getString with an empty default returns "" when the key is absent, so the !! does not
        // throw and requests go out with an empty token.
        token =  sharedPreferencesLogin.getString( "token","")!!
        piid =  sharedPreferencesLogin.getString( "piid","")!!
        type= intent.getIntExtra("type",0)
        // A grid with a span of 1 behaves as a plain vertical list.
        findViewById<RecyclerView>(R.id.recyclerView8).layoutManager = GridLayoutManager(context, 1,GridLayoutManager.VERTICAL, false)
        adapter = NewSceneAdapter(datas,context)
        findViewById<RecyclerView>(R.id.recyclerView8).adapter = adapter
        // The listener never changes datas itself; it only recounts click flags, so the counter
        // shows whatever state the rows hold when the click is reported.
        adapter!!.setOnItemClickLitener(object : NewSceneAdapter.onRecyclerViewItemClick {
            override fun onItemClick(position: Int) {
                initSome()
            }
        })
        // Region loading is asynchronous and its handler starts its own equipment load, so
        // equipment is requested twice here and whichever response arrives last decides the list.
        httpRequest5()

        if(type ==0){
            findViewById<AppCompatTextView>(R.id.toolbar_title).text ="创建场景"
            // The !! throws if the caller omitted "type1", so every create launch must supply it.
            type1 = intent.getStringExtra("type1")!!
            if(type1!="-1"){
                id2 = intent.getStringExtra("id")!!
                name = intent.getStringExtra("name")!!
            }
            httpRequest()
        }else{
            findViewById<AppCompatTextView>(R.id.toolbar_title).text ="场景修改"
            findViewById<EditText>(R.id.scene_name).text  = Editable.Factory.getInstance().newEditable(intent.getStringExtra("name"))
            id_2 = intent.getStringExtra("id")!!
            // Passes the scene id as the regionalId argument; because type is 1, hqhttp4 then
            // chains the scene query that ticks existing devices.
            httpRequest4(id_2)
        }
        setViewClickListener()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linearLayout10).setOnClickListener(this)
        findViewById<TextView>(R.id.area_name).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.back->{
                finish()
            }
            R.id.area_name->{
                // With no region list yet, the tap shows a toast and re-requests the regions under
                // a progress indicator.
                if (isArea){
                    statePopupWindow()
                }else{
                    Toast.makeText(context,"没有数据！",Toast.LENGTH_SHORT).show()
                    LogUtil.showProgress(context as AppCompatActivity?)
                    httpRequest5()
                }
            }
            R.id.add->{
                // The progress indicator is dismissed by succeed, by the error paths or by hqhttp6
                // on a non-zero code.
                LogUtil.showProgress(context as AppCompatActivity?)
                httpRequest6()
            }
            R.id.linearLayout10->{
                // Ignored until an equipment list has loaded; each tap flips isimg and forces
                // every row to the new state, overriding individual ticks.
                if(isinit){
                    isimg =!isimg
                    if(isimg){
                        findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_yes)
                        for (i in datas.indices) {
                            datas[i].click =true
                        }
                    }else{
                        findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.img_check_no)
                        for (i in datas.indices) {
                            datas[i].click =false
                        }
                    }
                    initSome()
                    adapter!!.updateDta(datas)
                }else{
                    Toast.makeText(this,"稍后点击！",Toast.LENGTH_SHORT).show()
                }
            }
            else->{

            }
        }
    }

    /**
     * Counts rows whose click is true, e.g. 3 of 5 ticked shows "3"; the !! needs every row's flag
     * to be non-null, which the load handlers ensure by setting it to false first.
     */
    private fun initSome() {
        var  i =0
        for (index in datas.indices) {
            if (datas[index].click!!)
                i += 1
        }
        findViewById<TextView>(R.id.some).text ="$i"
    }

    /**
     * Saves the scene, e.g. piid, regionId "" for the global entry, the trimmed name and ids ["7",
     * "9"]; no field is validated before sending.
     */
    private fun httpRequest6() {
        var url = java.lang.StringBuffer().append(HttpUrl.Http(context))
            .append("sceneInfo/addScene").toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = mutableListOf<RequestParameter>()//参数集合
        list.add(RequestParameter("piid", piid)!!)
        list.add(RequestParameter("regionId", areaId)!!)
        list.add(RequestParameter("name", findViewById<EditText>(R.id.scene_name).text.toString().trim().toString())!!)
        list.add(RequestParameter("ids", getIdArr())!!)
        // Other non-zero types show the edit title but post without a sceneId.
        if(type ==1){
            list.add(RequestParameter("sceneId", id_2)!!)
        }
        val call = BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        // Any exception thrown while handling the body, including a JSON error, falls into p401
        // instead of reaching the caller.
        call.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String?) {
                LogUtil.e(t.toString())
                try {
                    hqhttp6(t)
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
     * Reads code and msg from the reply; code 0 means saved, anything else keeps the screen open
     * with the server's message.
     */
    private fun hqhttp6(t: String?) {
        var object1 = JSONObject(t.toString())
        val code  =  object1.getInt("code")
        val msg  =  object1.getString("msg")
        LogUtil.e(code.toString())
        if(code ==0){
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            // When editing, type1 is never read from the intent and stays "-1", so a successful
            // edit just closes the screen.
            if(type1 == "-1"){
                finish()
            }else{
                // data is read as a string and parsed again to get sceneId; a missing field throws
                // into p401.
                val data  =  object1.getString("data")
                val sceneId  =  JSONObject(data.toString()).getString("sceneId")

                // finish only schedules this activity's end, so starting NewModelActivity
                // afterwards still works and leaves this screen off the back stack.
                finish()
                val intent=Intent(context,NewModelActivity::class.java)
                intent.putExtra("type",0)
                intent.putExtra("type1",1)
                intent.putExtra("channel",type1)
                intent.putExtra("name",name)
                intent.putExtra("id2",id2)
                intent.putExtra("SceneId",sceneId)
                startActivity(intent)
            }
        }else{
            // The progress indicator is dismissed here, and succeed dismisses it again afterwards.
            LogUtil.dismissProgress(context as AppCompatActivity?)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)

        }
    }

    /**
     * Builds a JSON-style array of the ticked ids, e.g. ids 7 and 9 give ["7", "9"] since
     * joinToString separates with ", "; nothing ticked gives "[]". Ids are wrapped in quotes
     * without escaping.
     */
    private fun getIdArr(): String {
        var count  = 0
        var data :MutableList<EquipmentByRegionalBean.Row> = ArrayList()
        for (i in datas.indices) {
            if (datas[i].click!!) {
                data.add( datas[i])
                count += 1
            }
        }
        // Sized by count, which equals data.size, so every slot is filled and no null appears in
        // the output.
        var ids  = arrayOfNulls<String>(count)
        for (i in data.indices){
            ids[i]  = "\""+data[i].id+"\""
        }
        return "["+ids.joinToString()+"]"
    }

    /**
     * Fetches the project's regions; the result also drives which equipment request follows.
     */
    private fun httpRequest5() {
        var url = java.lang.StringBuffer().append(HttpUrl.Http(context))
            .append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = mutableListOf<RequestParameter>()//参数集合
        list.add(RequestParameter("piid", piid)!!)
        val call = BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String?) {
                LogUtil.e(t.toString())
                try {
                    hqhttp5(t)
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

    private fun hqhttp5(t: String?) {
        val bean = Gson().fromJson(t, AreaBean::class.java) as AreaBean
        // A missing rows field makes the !! throw into p401; an empty list leaves area untouched
        // and only clears isArea.
        if (! bean.rows!!.isNullOrEmpty()){
            area.clear()
            // Synthetic first entry with an empty id whose name the popup checks to mean no region
            // filter.
            area.add(AreaBean.Row("","", "",false,"全局","",))
            area.addAll(bean.rows!!)
            isArea = true
            if(type==1){
                val regionalId  =  intent.getStringExtra("regionalId")
                for (i in  bean.rows!!.indices){
                    // The !! throws if the edit launch lacks "regionalId"; with no matching row,
                    // areaId stays as it was ("" at first) and equipment loads with that.
                    if(regionalId!! ==bean.rows!![i].id){
                        findViewById<TextView>(R.id.area_name).text  =  bean.rows!![i].name
                        areaId  =  bean.rows!![i].id!!
                    }
                }
                httpRequest4(areaId)
            }else{
                // Shows the synthetic first entry's name and reloads the full equipment list.
                findViewById<TextView>(R.id.area_name).text  =  area[0].name
                httpRequest()
            }

        }else{
            isArea = false
        }

    }

    /**
     * Loads equipment with a fixed classification value, without any region filter.
     */
    private fun httpRequest() {
        var url = java.lang.StringBuffer().append(HttpUrl.Http(context))
            .append("equipmentInfo/systemEquipment").toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = mutableListOf<RequestParameter>()//参数集合
        list.add(RequestParameter("piid", piid)!!)
        list.add(RequestParameter("classification", "2")!!)
        val call = BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String?) {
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
     * On a non-empty reply every row is unticked before replacing datas, so any earlier selection
     * is lost; an empty reply shows the placeholder but leaves isinit unchanged.
     */
    private fun hqhttp(t: String?) {
        val bean = Gson().fromJson(t, EquipmentByRegionalBean::class.java) as EquipmentByRegionalBean
        if (! bean.rows!!.isNullOrEmpty()){
            for (i in bean.rows!!.indices) {
                bean.rows!![i].click = false
            }
            datas.clear()
            datas.addAll(bean.rows!!)
            showData()
            adapter!!.updateDta(datas)
            // Shows the server's total, which can differ from the number of rows received.
            findViewById<TextView>(R.id.all).text ="${bean.total!!.toInt()}"
            initSome()
            isinit  = true
        }else{
            showNoData()
            datas.clear()
            adapter!!.updateDta(datas)
        }
    }

    /**
     * Asks which equipment already belongs to scene id_2; used only in edit mode after an
     * equipment load.
     */
    private fun httpRequest2() {
        var url = java.lang.StringBuffer().append(HttpUrl.Http(context))
            .append("sceneInfo/querySceneEquipment").toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = mutableListOf<RequestParameter>()//参数集合
        list.add(RequestParameter("sceneId", id_2)!!)
        val call = BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String?) {
                LogUtil.e(t.toString())
                try {
                    hqhttp2(t)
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
     * Ticks each loaded row whose id equals some returned equipmentId, e.g. scene rows for 7 and 9
     * tick those two rows; it only sets flags and leaves the select-all icon unchanged.
     */
    private fun hqhttp2(t: String?) {
        val bean = Gson().fromJson(t, SceneEquipmentBean::class.java) as SceneEquipmentBean
        if (! bean.rows!!.isNullOrEmpty()){
            for (i in datas.indices) {
                for (j in  bean.rows!!.indices) {
                    if(bean.rows!![j].equipmentId ==datas[i].id){
                        datas[i].click =true
                    }
                }
            }
            initSome()
            adapter!!.updateDta(datas)
        }
    }


    /**
     * Loads equipment for one region; an empty id is what the global entry sends, and typeId is
     * always empty.
     */
    private fun httpRequest4( id:String) {
        var url = java.lang.StringBuffer().append(HttpUrl.Http(context))
            .append("equipmentInfo/queryEquipmentBy").toString()
        LogUtil.e(url)
        val list: MutableList<RequestParameter> = mutableListOf<RequestParameter>()//参数集合
        list.add(RequestParameter("piid", piid)!!)
        list.add(RequestParameter("regionalId", id)!!)
        list.add(RequestParameter("typeId", "")!!)
        val call = BaseOkHttpClient.newBuilder()
            .addHeader("token", token)
            .addParamList(list)
            .formPost()
            .url(url)
            .tag("1")
            .build()
        call.enqueue(object : BaseCallBack<String?>() {
            override fun onSuccess(t: String?) {
                LogUtil.e(t.toString())
                try {
                    hqhttp4(t)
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
     * Same as hqhttp, but in edit mode it chains httpRequest2, whose reply arrives after this
     * reset.
     */
    private fun hqhttp4(t: String?) {
        val bean = Gson().fromJson(t, EquipmentByRegionalBean::class.java) as EquipmentByRegionalBean
        if (! bean.rows!!.isNullOrEmpty()){
            for (i in bean.rows!!.indices) {
                bean.rows!![i].click = false
            }
            datas.clear()
            datas.addAll(bean.rows!!)
            showData()
            adapter!!.updateDta(datas)
            findViewById<TextView>(R.id.all).text ="${bean.total!!.toInt()}"
            initSome()
            isinit  = true
            // Runs after every region change as well, so the scene's devices are re-ticked each
            // time the list is reloaded.
            if(type ==1){
                httpRequest2()
            }
        }else{
            showNoData()
            datas.clear()
            adapter!!.updateDta(datas)
        }
    }

    /**
     * Builds a popup under the region label listing area; picking an entry sets areaId and reloads
     * the equipment.
     */
    private fun statePopupWindow() {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.popupwindow_area, null)
        val popupWindow = PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(contentView)
        val location = IntArray(2)
        val recyclerview: RecyclerView = contentView.findViewById(R.id.rv_consultant_list)
        // Uses the label's measured size: the popup gets its width and is shown one label height
        // below its top edge.
        val height = findViewById<TextView>(R.id.area_name).measuredHeight
        val width = findViewById<TextView>(R.id.area_name).measuredWidth
        popupWindow.width = width
        recyclerview.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        var adapter = AreaNameAdapter(area)
        recyclerview.adapter = adapter
        adapter!!.setOnItemClickLitener(object : AreaNameAdapter.onRecyclerViewItemClick {
           override fun onItemClick(v:View, pos: Int) {
               popupWindow.dismiss()
               findViewById<TextView>(R.id.area_name).text =area[pos].name
               // Matches by name, so any entry with that name, not only the synthetic first one,
               // clears areaId.
               if("全局".equals(area[pos].name)){
                   areaId =""
                   LogUtil.showProgress(context as AppCompatActivity)
                   httpRequest4("")
               }else{
                   LogUtil.showProgress(context as AppCompatActivity)
                   areaId  = area[pos].id!!
                   httpRequest4(areaId)
               }
            }
        })
        popupWindow.isFocusable = true // 设置PopupWindow可获得焦点
        popupWindow.isOutsideTouchable = true
        findViewById<TextView>(R.id.area_name).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style //设置加载动画
        popupWindow.showAtLocation(findViewById<View>(R.id.area_name), Gravity.NO_GRAVITY, location[0], location[1] +height)
        // Dims the screen while the popup is open; the dismiss listener restores full opacity.
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f)
            }
        })
    }
    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Any value other than 1f adds FLAG_DIM_BEHIND together with the alpha; 1f clears that
        // flag.
        val lp = context.window.attributes
        lp.alpha = bgAlpha
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * relativeLayout3 is the empty-state placeholder; both helpers skip it if the layout lacks it.
     */
    private fun showData() {
        if(findViewById<RelativeLayout>(R.id.relativeLayout3) !=null){
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }
    private fun showNoData() {
        if(findViewById<RelativeLayout>(R.id.relativeLayout3) !=null){
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }

    /**
     * Re-parses the body for its code, e.g. {"code":401} opens login, {"code":500} or text that is
     * not JSON goes to the generic data-error path.
     */
    private fun p401(t: String?, e: java.lang.Exception) {
        try {
            val code = JSONObject(t.toString()).getString("code")
            if (Integer.parseInt(code) == 401) {
                goLoginActivity()
            } else {
                exception(t, e)
            }
        } catch (e: java.lang.Exception) {
            exception(t, e)
        }
    }
    /**
     * Dismisses progress, shows the placeholder, then shows the data-error toast through the
     * one-argument overload.
     */
    private fun exception(t: Any?, e: java.lang.Exception) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Called for transport failures where no HTTP reply arrived.
     */
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Called with an HTTP error code, which is appended to the logged message.
     */
    private fun error(code: Int) {
        showNoData()
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }
    /*401错误*/
    private fun goLoginActivity() {
        // Opens login and closes this screen without dismissing any progress indicator.
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context as AppCompatActivity?)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Called after each handler returns normally, including after hqhttp6 has already finished the
     * activity.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context as AppCompatActivity?)
    }
}
