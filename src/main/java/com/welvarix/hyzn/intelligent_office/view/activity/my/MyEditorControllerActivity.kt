/*
 * Edits one controller record: it fills the form from the launching intent and saved login data,
 * loads the project's area list for a picker popup, and posts the edited name, area and remarks
 * back to the server. initView starts the area request, whose reply fills the shared area list,
 * sets isArea and preselects the current area. Clicks then either open the picker, which writes
 * areaId, or validate the form and send the edit request. Every network callback ends in one of
 * the helpers near the end of the file, and each of them dismisses the progress dialog.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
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
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.AreaNameAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call

import org.json.JSONObject

class MyEditorControllerActivity : BaseActivity(), View.OnClickListener {

    private var context: MyEditorControllerActivity = this@MyEditorControllerActivity
    /**
     * Record id from the "id" extra, sent back unchanged as "id" in the edit request.
     */
    private var id_2: String? = null
    /**
     * Backing list for the area picker, passed to AreaNameAdapter as is, so a picker position
     * indexes straight into it.
     */
    private var area: MutableList<AreaBean.Row> = ArrayList<AreaBean.Row>()
    private var sn: String? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private var token: String? = null
    private var piid: String? = null
    private lateinit var edit: SharedPreferences.Editor
    /**
     * Becomes true only after an area reply with at least one row; until then, tapping the area
     * field retries the request instead of opening the picker.
     */
    private var isArea = false
    /**
     * Region id sent as "regionId"; it starts from the intent extra and is replaced by
     * preselection in hqhttp5 or by a picker choice.
     */
    private var areaId: String? = null
    override fun getContentViewID(): Int {
        return R.layout.activity_my_editor_controller
    }

    /**
     * Token and piid fall back to an empty string when missing from "login_info"; the area request
     * starts at once, so the picker can fill while the user edits.
     */
    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "控制器"
        sharedPreferencesLogin = getSharedPreferences("login_info", MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        val name = intent.getStringExtra("name")
        id_2 = intent.getStringExtra("id")
        areaId = intent.getStringExtra("regionalId")
        sn = intent.getStringExtra("sn")
        val note = intent.getStringExtra("remarks")
        // The preserve2 button is shown only when sn has text, which is what lets its click
        // handler use sn!! without a null check.
        if (sn.isNullOrEmpty()) {
            findViewById<AppCompatTextView>(R.id.preserve2).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.preserve2).visibility = View.VISIBLE
        }
        findViewById<EditText>(R.id.name).text = Editable.Factory.getInstance().newEditable(name)
        findViewById<EditText>(R.id.note).text = Editable.Factory.getInstance().newEditable(note)
        setViewClickListener()
        httpRequest5()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<TextView>(R.id.area_name).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.preserve2).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.preserve).setOnClickListener(this)
    }

    /**
     * v!! assumes the callback always gets a view, which holds for the four listeners registered
     * in setViewClickListener.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> {
                finish()
            }
            R.id.area_name -> {
                if (isArea) {
                    statePopupWindow()
                } else {
                    // A progress dialog is shown here before the retry; the callbacks of
                    // httpRequest5 dismiss it.
                    Toast.makeText(context, "没有数据！", Toast.LENGTH_SHORT).show()
                    LogUtil.showProgress(context)
                    httpRequest5()
                }
            }
            R.id.preserve -> {
                // name is reused for three checks in order (name, area label, remarks), and the
                // first empty one shows its toast and stops the save.
                var name = findViewById<EditText>(R.id.name).text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(context, "名称不能为空！", Toast.LENGTH_SHORT).show()
                    return
                }
                name = findViewById<TextView>(R.id.area_name).text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(context, "设备区域不能为空！", Toast.LENGTH_SHORT).show()
                    return
                }
                name = findViewById<EditText>(R.id.note).text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(context, "备注不能为空！", Toast.LENGTH_SHORT).show()
                    return
                }
                // Progress stays up until httpRequest4's callbacks dismiss it or the activity
                // finishes.
                LogUtil.showProgress(context)
                httpRequest4()
            }
            R.id.preserve2 -> {
                val intent = Intent(context, AddEquipmentActivity::class.java)
                // The device serial is passed on under the key "id", and this screen closes so
                // back navigation skips it.
                intent.putExtra("id", sn!!)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Builds a fresh popup on each open; its list shows the current contents of area, including
     * the leading global entry.
     */
    private fun statePopupWindow() {
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_area, null)
        val popupWindow = PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        CommonUtil.measureWidthAndHeight(contentView)
        val location = IntArray(2)
        val rvAreaName: RecyclerView = contentView.findViewById(R.id.rv_consultant_list)
        // The area field has already been laid out, so its measured size sets the popup's width
        // and vertical offset.
        val tabHeight = (findViewById<TextView>(R.id.area_name)).measuredHeight
        popupWindow.width = (findViewById<TextView>(R.id.area_name)).measuredWidth
        rvAreaName.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        val adapters = AreaNameAdapter(area)
        rvAreaName.adapter = adapters
        adapters.setOnItemClickLitener(object : AreaNameAdapter.onRecyclerViewItemClick {
            override fun onItemClick(v: View, position: Int) {
                popupWindow.dismiss()
                // area is the same list the adapter shows, so position maps to the tapped row;
                // id!! requires every row, the leading one included, to have an id.
                findViewById<TextView>(R.id.area_name).text = area[position].name
                areaId = area[position].id!!
            }

        })
        // Focusable plus outside-touchable lets a tap outside the popup close it, which fires the
        // dismiss listener that restores the window.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        (findViewById<TextView>(R.id.area_name)).getLocationOnScreen(location)
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.mypopwindow_anim_style
        // Show the list right below the area field
        popupWindow.showAtLocation(findViewById<View>(R.id.area_name), Gravity.NO_GRAVITY, location[0], location[1] + tabHeight)
        // Dims the activity while the list is open; the dismiss listener undoes this with 1f.
        backgroundAlpha(0.6f)
        popupWindow.setOnDismissListener {
            backgroundAlpha(1f)
        }
    }

    /**
     * Sets the window alpha and turns on FLAG_DIM_BEHIND for any value other than exactly 1f. For
     * example, 0.6f adds the flag and 1f clears it.
     */
    fun backgroundAlpha(bgAlpha: Float) {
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
     * Form-posts the edited fields to equipmentInfo/edit with the saved token as a header; token!!
     * requires the token to be non-null.
     */
    private fun httpRequest4() {
        val url = StringBuffer().append(HttpUrl.Http(this@MyEditorControllerActivity)).append("equipmentInfo/edit").toString()
        LogUtil.e(url)
        val requestParameterList = ArrayList<RequestParameter>()
        requestParameterList.add(RequestParameter("id", id_2))
        // areaId comes from preselection or the picker, or it is still the intent extra if neither
        // changed it.
        requestParameterList.add(RequestParameter("regionId", areaId))
        requestParameterList.add(RequestParameter("name", findViewById<EditText>(R.id.name).text.toString().trim().toString()))
        requestParameterList.add(RequestParameter("remarks", findViewById<EditText>(R.id.note).text.toString().trim().toString()))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(requestParameterList)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    // The parameter code is the raw response body; inside the try block it is
                    // shadowed by the integer "code" field.
                    override fun onSuccess(code: String) {
                        LogUtil.e(code.toString())
                        try {
                            val json = JSONObject(code.toString())
                            val code = json.getInt("code")
                            val msg = json.getString("msg")
                            LogUtil.e(code.toString())
                            // A code of 0 means the edit was accepted, so the server message is
                            // shown and the screen closes; any other code keeps the form open with
                            // the message.
                            if (code == 0) {
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                                finish()
                            } else {
                                LogUtil.dismissProgress(context)
                                ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
                            }
                            // Runs on both branches, so the progress dialog is dismissed even
                            // after finish().
                            succeed()
                        } catch (e: Exception) {
                            // Any parse or field error goes to p401, which checks the same body
                            // for a 401 code.
                            p401(code, e)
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
     * Form-posts piid to projectRegional/selectProjectRegionalList; the reply is handled by
     * hqhttp5 on the success path.
     */
    private fun httpRequest5() {
        val url = StringBuffer().append(HttpUrl.Http(this@MyEditorControllerActivity)).append("projectRegional/selectProjectRegionalList").toString()
        LogUtil.e(url)
        val requestParameterList = ArrayList<RequestParameter>()
        requestParameterList.add(RequestParameter("piid", piid))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(requestParameterList)
                .formPost()
                .url(url)
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onSuccess(code: String) {
                        LogUtil.e(code.toString())
                        try {
                            hqhttp5(code)
                            succeed()
                        } catch (e: Exception) {
                            p401(code, e)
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
     * Parses the body with Gson into AreaBean. A null rows field throws here, and the throw
     * reaches p401 through onSuccess.
     */
    private fun hqhttp5(code: String) {
        val gson = Gson()
        val videoDeviceInquireBean: AreaBean = gson.fromJson(code, AreaBean::class.java)
        val rowList = videoDeviceInquireBean.rows
        // An empty reply leaves area and isArea as they were, so an earlier successful load stays
        // usable.
        if (!rowList!!.isEmpty()) {
            area.clear()
            // A leading "global" entry precedes the project's areas
            area.add(AreaBean.Row("", "", "", false, "全局", ""))
            area.addAll(videoDeviceInquireBean.rows!!)
            isArea = true
            val regionalId = intent.getStringExtra("regionalId")
            // The match runs over the reply rows, not area, so the leading entry is never
            // preselected; regionalId!! needs the extra to be present.
            for (i: Int in videoDeviceInquireBean.rows!!.indices) {
                if (regionalId!! == videoDeviceInquireBean.rows!![i].id) {
                    findViewById<TextView>(R.id.area_name).text = videoDeviceInquireBean.rows!![i].name
                    areaId = videoDeviceInquireBean.rows!![i].id!!
                }
            }
        }
    }

    // A 401 code means the login has expired; anything else is treated as bad data
    private fun p401(code: String, e: Exception) {
        try {
            val json = JSONObject(code)
            val coded: String = json.getString("code")
            // The code field is read as a string and then parsed, so a non-numeric code throws and
            // lands in the catch below.
            if (Integer.parseInt(coded) == 401) {
                goLoginActivity()
            } else {
                Exception(code, e)
            }
        } catch (e2: Exception) {
            Exception(code, e2)
        }
    }

    /**
     * Inside this class, calls like Exception(code, e) resolve to this member rather than to the
     * exception constructor, so they return Unit and throw nothing.
     */
    private fun Exception(code: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        exception(code)
        e.printStackTrace()
    }

    /**
     * Shows the generic data-error toast and logs the data_exception string; code is accepted but
     * not used.
     */
    private fun exception(code: Any?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Handles a non-success HTTP status by appending the status number to the logged
     * network_request_exception string.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Handles a connection-level failure reported by OkHttp as an IOException.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Finishes this screen after starting login, so going back from login does not return to the
     * expired session.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        startActivity(intent)
        context.finish()
    }

    /**
     * Common end of a successful callback; it only dismisses the progress dialog.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }
}
