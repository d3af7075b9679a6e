/*
 * Shows the scene modes of one region as a list and lets the user add, edit or delete them.
 * initView reads the token and piid from the "login_info" preferences and the name and regionalId
 * from the launching intent, then binds a one-column RecyclerView to a SceneModeManagementAdapter
 * built over the shared datas list. onResume reloads the list through httpRequest and hqhttp2, so
 * returning from NewModelActivity refreshes it. A delete goes through a confirmation popup, then
 * httpRequest2 and hqhttp12. Response outcomes are routed to succeed, p401, failure or error,
 * where the boolean type flag is true for list loads (show the empty placeholder on failure) and
 * false for deletes.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RadioButton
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
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewModelActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.SceneModeManagementAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.DPIUtil

import java.io.IOException

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

class MyModelActivity : BaseActivity(), View.OnClickListener {
    private var regionalId: String? = null
    private lateinit var sharedPreferencesLogin: SharedPreferences
    private var token: String? = null
    private var piid: String? = null
    private var adapter: SceneModeManagementAdapter? = null
    /**
     * Created empty and mutated in place by hqhttp2 and hqhttp12. The delete path reads rows by
     * position from this list, while the edit path reads them through adapter.data.
     */
    private var datas: MutableList<SceneModeBean.Row>? = ArrayList()
    /**
     * Always this activity; used for intents, toasts, popups and window attributes.
     */
    private var context: Activity = this
    private  var name : String? = null
    private var edit: SharedPreferences.Editor? = null
    override fun getContentViewID(): Int {
        return R.layout.activity_my_model
    }

    override fun initView() {
        findViewById<AppCompatImageView>(R.id.add).visibility = VISIBLE
        // A missing key yields an empty string rather than null, so the later token!! and piid!!
        // calls do not throw for an absent login.
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        name= intent.getStringExtra("name")
        regionalId = intent.getStringExtra("regionalId")

        // Throws if the launching intent has no "name" extra.
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = name!!

        //获取屏幕属性
        DPIUtil.setDensity(resources.displayMetrics.density)
        val menuWidthDP = 100f
        val menuWidthPX = DPIUtil.dip2px(menuWidthDP)
        // Forwards every touch point on the root layout to the adapter's restoreItemView; the null
        // check guards touches that arrive before an adapter exists.
        if (this.findViewById<CustomLinearLayout>(R.id.root) is CustomLinearLayout) {
            this.findViewById<CustomLinearLayout>(R.id.root)
                    .setOnTouchListener(object : CustomLinearLayout.OnTouchListener {
                        override fun doTouch(point: Point) {
                            if (adapter != null) {
                                adapter!!.restoreItemView(point)
                            }
                        }
                    })
        }
        // One span in a vertical GridLayoutManager gives a single-column list.
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager = GridLayoutManager(context, 1, RecyclerView.VERTICAL, false)
        adapter = SceneModeManagementAdapter(datas, context, findViewById(R.id.recyclerView7))
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter
        setViewClickListener()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, not just on creation. Requires the "regionalId" intent extra,
        // or the !! throws.
        httpRequest(regionalId!!)
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.add -> {
                // Create mode: type 0 with no row data, only the region id under the "SceneId"
                // key.
                val intent = Intent(context, NewModelActivity::class.java)
                intent.putExtra("type", 0)
                intent.putExtra("type1", 0)
                intent.putExtra("SceneId", regionalId)
                startActivity(intent)
            }
            R.id.back -> {
                finish()
            }
        }
    }

    /**
     * Form POST to the base URL plus "regionalModeInfo/list" with piid and regionalId, and the
     * token as a header. Any exception while handling the body, including a parse error, goes to
     * p401 with type true, so a non-401 failure shows the empty placeholder.
     */
    private fun httpRequest(regionalId: String) {
        LogUtil.e(token!!)
        val sb = StringBuffer().append(HttpUrl.Http(context))
                .append("regionalModeInfo/list")
        LogUtil.e(sb.toString())
        val paramList = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("piid", piid!!))
        paramList.add(RequestParameter("regionalId", regionalId))
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(paramList)
                .formPost()
                .url(sb.toString())
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onFailure(call: Call?, e: IOException?) {
                        failure(e, true)
                    }

                    override fun onSuccess(t: String) {
                        LogUtil.e(t.toString())
                        try {
                            hqhttp2(t)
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
     * Called on the OkHttp callback path; any thrown exception is caught in httpRequest. rows!!
     * and total!! throw when the body lacks those fields, which sends the response on to p401. For
     * example, total 3 with three rows replaces datas with those three and hides the placeholder.
     * When total is 0 or less, only the placeholder is shown, and datas and the adapter keep
     * whatever they held before.
     */
    private fun hqhttp2(t: String) {
        val sceneModeBean = Gson().fromJson(t, SceneModeBean::class.java)
        val rows = sceneModeBean.rows!!
        val total = sceneModeBean.total!!
        if (total > 0) {
            datas!!.clear()
            datas!!.addAll(rows)
            adapter!!.updateDta(datas)
            showData()
            // Edit and delete listeners are set after each successful load with rows.
            adapter!!.setOnCompileClickLitener(object : SceneModeManagementAdapter.onRecyclerViewCompileClick {
                override fun onCompileClick(position: Int) {
                    // Edit mode: type 1 plus the row's name, remarks and id; id!! requires the row
                    // to carry an id.
                    val sceneRow = adapter!!.data[position]
                    val intent = Intent(context, NewModelActivity::class.java)
                    intent.putExtra("type",1)
                    intent.putExtra("name",sceneRow.name)
                    intent.putExtra("remarks",sceneRow.remarks)
                    intent.putExtra("id",sceneRow.id!!)
                    intent.putExtra("SceneId", regionalId)
                    startActivity(intent)
                }
            })
            adapter!!.setOnDeleteClickLitener(object : SceneModeManagementAdapter.onRecyclerViewDeleteClick {
                override fun onDeleteClick(position: Int) {
                    showQuitePopup(position)
                }
            })
        } else {
            showNoData()
        }
    }

    /**
     * 显示删除确认弹窗
     */
    fun showQuitePopup(position: Int) {
        // Confirmation popup. The save button is recoloured red and acts as the delete
        // confirmation: it closes the popup, shows progress and sends the delete request for the
        // position captured here.
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_user_detail_info_save, null)
        val quitePopup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val tips = contentView.findViewById<TextView>(R.id.tips)
        val cancelButton = contentView.findViewById<RadioButton>(R.id.cancel_rb)
        val saveButton = contentView.findViewById<RadioButton>(R.id.save_rb)
        tips.text = "确定要删除吗？"
        saveButton.setTextColor(resources.getColor(R.color.red))
        cancelButton.setOnClickListener { quitePopup.dismiss() }
        saveButton.setOnClickListener {
            quitePopup.dismiss()
            LogUtil.showProgress(this)
            httpRequest2(position);
        }
        // Focusable plus outside-touchable, with the background drawable set below, lets a tap
        // outside or the back key close the popup.
        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true
        quitePopup.update()
        val dw = resources.getDrawable(R.color.transparent)
        quitePopup.setBackgroundDrawable(dw)
        quitePopup.animationStyle = R.style.camera
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // Dims the window while the popup is open. Every way of closing it passes through the
        // dismiss listener, which restores full opacity.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener { backgroundAlpha(1f) }
    }

    /**
     * 背景透明度设置  1表示不透明
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Window attributes must be reassigned at the end for the change to take effect. Only an
        // exact 1f clears FLAG_DIM_BEHIND; any other value, such as 0.6f, sets it.
        val lp = context.window.attributes
        lp.alpha = bgAlpha //0.0f-1.0f
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * Form POST to "sceneModeInfo/deleteMode" with modeId taken from datas at the given position.
     * type is false, so a failed delete never shows the empty placeholder over the existing list.
     */
    private fun httpRequest2(position: Int) {
        LogUtil.e(token!!)
        val sb =
                StringBuffer().append(HttpUrl.Http(this)).append("sceneModeInfo/deleteMode")
        val paramList = ArrayList<RequestParameter>()
        paramList.add(RequestParameter("modeId", datas!![position].id))
        LogUtil.e(sb.toString())
        BaseOkHttpClient.newBuilder()
                .addHeader("token", token!!)
                .addParamList(paramList)
                .formPost()
                .url(sb.toString())
                .tag("1")
                .build()
                .enqueue(object : BaseCallBack<String>() {
                    override fun onFailure(call: Call?, e: IOException?) {
                        failure(e, false)
                    }

                    override fun onSuccess(t: String) {
                        LogUtil.e(t.toString())
                        try {
                            hqhttp12(t, position)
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
    private fun hqhttp12(t: String, position: Int) {
        val result = JSONObject(t.toString())
        val code = result.getInt("code")
        val msg = result.getString("msg")
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            datas!!.removeAt(position)
            adapter!!.notifyDataSetChanged()
        } else {
            LogUtil.dismissProgress(context as AppCompatActivity)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    private fun showData() {
        // The null checks tolerate a layout without relativeLayout3. showData hides the
        // placeholder and showNoData reveals it.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = GONE
        }
    }

    private fun showNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = VISIBLE
        }
    }

    /**
     * Reads "code" as a string and converts it, so {"code":401} becomes "401", then 401, and leads
     * to the login screen. Any other code, or a body that is not parseable JSON, falls to the
     * generic data-error handling with the same type flag.
     */
    private fun p401(t: String, e: Exception, type: Boolean) {
        try {
            val rs = JSONObject(t).getString("code")
            if (rs.toInt() == 401) {
                goLoginActivity()
            } else {
                exception(t, e, type);
            }
        } catch (error: Exception) {
            exception(t, error, type);
        }
    }

    /**
     * Shows the placeholder only for list requests, then dismisses progress and shows the generic
     * data-error toast.
     */
    private fun exception(t: Any, e: Exception, type: Boolean) {
        if (type) {
            showNoData()
        }
        exception(t)
        e.printStackTrace()
    }

    /**
     * Transport-level failure (no response at all): dismisses progress and toasts a connection
     * failure.
     */
    private fun failure(e: IOException?, type: Boolean) {
        if (type) {
            showNoData()
        }
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Reached with a response code; it is appended to the network_request_exception string in the
     * log.
     */
    private fun error(code: Int, type: Boolean) {
        if (type) {
            showNoData()
        }
        LogUtil.dismissProgress(context as AppCompatActivity)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        // Finishing this activity keeps it from staying behind the login screen in the back stack.
        this@MyModelActivity.finish()
    }

    private fun exception(t: Any) {
        //数据有异常
        LogUtil.dismissProgress(this)
        Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        // The only step taken after a handled response; hqhttp12 may already have dismissed
        // progress on a non-zero code.
        LogUtil.dismissProgress(context as AppCompatActivity)
    }
}
