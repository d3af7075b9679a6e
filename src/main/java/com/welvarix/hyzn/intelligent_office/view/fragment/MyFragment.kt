/*
 * Builds the account tab of the main screen. Setup reads the stored login record to decide which
 * management rows show, and routes every row's click through one handler that opens a screen, a
 * version dialog or a logout popup. Each resume sends two form posts with the stored token: one
 * fills in the user's name and avatar, the other toggles an indicator icon. Both share the same
 * success, error, failure and parse-exception helpers, which dismiss the progress indicator and
 * send the user to login when a failed body carries code 401. The token read in initView is what
 * the onResume requests send.
 */
package com.welvarix.hyzn.intelligent_office.view.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseFragment
import com.welvarix.hyzn.cengtry_ipad.view.event.PrintMsgEvent
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.Tools
import com.welvarix.hyzn.intelligent_office.view.activity.ChangePasswordActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.WebActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyGangedControlActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyHouseActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyManualActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyMessageActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyPermissionActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MySceneActivity
import com.welvarix.hyzn.intelligent_office.view.bean.MessageBean
import com.welvarix.hyzn.intelligent_office.widget.MyDialog

import java.io.IOException

import okhttp3.Call

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * The no-argument constructor lets the framework recreate the fragment; the secondary constructor
 * sets context directly, and onAttach sets it again from whatever host it is attached to.
 */
class MyFragment() : BaseFragment(), View.OnClickListener {
    constructor(context: MainActivity) : this() {
        this.context = context
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a MainActivity or this cast throws; later code relies on it for
        // supportFragmentManager, getWindow and finish.
        this.context = context as MainActivity
    }
    /**
     * Read by every click branch, request and helper; reading it before onAttach or the secondary
     * constructor has set it throws UninitializedPropertyAccessException.
     */
    private lateinit var context: MainActivity

    private var sharedPreferencesLogin: SharedPreferences? = null
    private var edit: SharedPreferences.Editor? = null
    /**
     * Defaults to 0 when the login record has no role; only the value 2 reveals the management
     * block.
     */
    private var projectRole: Int? = null
    private var projectType: String? = null
    private var token: String? = null
    override fun initView() {
        // This is the same store that the logout popup later writes its login flags into.
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()
        // This token becomes the "token" header of both requests sent from onResume.
        token = sharedPreferencesLogin!!.getString("token", "")
        projectRole = sharedPreferencesLogin!!.getInt("projectRole", 0)
        projectType = sharedPreferencesLogin!!.getString("projectType", "")
        LogUtil.e(projectRole.toString())
        LogUtil.e("--------------------------------" + projectType)
        setViewClickListener()
        // Example: role 2 with type "1" shows management but hides controller; role 2 with any
        // other type shows both; any other role, including the default 0, hides the whole
        // management block.
        if (projectRole != null && projectRole == 2) {
            requireView().findViewById<LinearLayout>(R.id.management).visibility = View.VISIBLE
            if (projectType == "1") {
                requireView().findViewById<LinearLayout>(R.id.controller).visibility = View.GONE
                LogUtil.e("--------------------------------")
            } else {
                requireView().findViewById<LinearLayout>(R.id.controller).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.management).visibility = View.GONE
        }
        // The repair order row is hidden for every role, after the role checks above have run.
        requireView().findViewById<LinearLayout>(R.id.repair_order).visibility = View.GONE
    }

    /**
     * Runs on every resume, so the name, avatar and indicator refresh after returning from any
     * screen opened from this tab.
     */
    override fun onResume() {
        super.onResume()
        httpRequest()
        httpRequest2(token!!)
    }

    /**
     * Registers this fragment as the single listener for every row; onClick tells the rows apart
     * only by view id.
     */
    private fun setViewClickListener() {
        requireView().findViewById<LinearLayout>(R.id.versions).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.change_password).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.log_out).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.message).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.repair_order).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.house).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.authority).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.equipment).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.model).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.controller).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.controller_panel).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.manual).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ganged_control).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.privacy).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.protocol).setOnClickListener(this)
    }

    /**
     * Each navigation branch returns right after startActivity, while the versions branch ends the
     * when without returning; an id with no branch, such as repair_order, does nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.authority -> {
                val intent = Intent(context, MyPermissionActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.change_password -> {
                val intent = Intent(context, ChangePasswordActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.controller -> {
                val intent = Intent(context, MyControllerActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.controller_panel -> {
                val intent = Intent(context, MyControllerPanelActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.equipment -> {
                val intent = Intent(context, MyEquipmentActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.ganged_control -> {
                val intent = Intent(context, MyGangedControlActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.house -> {
                val intent = Intent(context, MyHouseActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.log_out -> {
                showQuitePopup()
                return
            }
            R.id.manual -> {
                val intent = Intent(context, MyManualActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.message -> {
                val intent = Intent(context, MyMessageActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.model -> {
                val intent = Intent(context, MySceneActivity::class.java)
                startActivity(intent)
                return
            }
            R.id.privacy -> {
                val intent = Intent(context, WebActivity::class.java)
                // The page address is the base from HttpUrl.http followed by a fixed path;
                // WebActivity receives it under "url" and the title under "name".
                intent.putExtra(
                    "url", StringBuffer().append(com.welvarix.hyzn.cengtry_ipad.http.HttpUrl.http(
                            context
                        )
                    ).append("/html/yszc.html").toString()
                )
                intent.putExtra("name", "隐私政策")
                startActivity(intent)
                return
            }
            R.id.protocol -> {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra(
                    "url", StringBuffer().append(com.welvarix.hyzn.cengtry_ipad.http.HttpUrl.http(
                            context
                        )
                    ).append("/html/yhfwxy.html").toString()
                )
                intent.putExtra("name", "用户协议")
                startActivity(intent)
                return
            }
            R.id.versions -> {
                // Both dialog buttons only dismiss, so the dialog just displays the string
                // Tools.getLocalVersionName returns.
                val dialog = MyDialog()
                dialog.show(
                    "版本信息",
                    "版本号:" + Tools.getLocalVersionName(context),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            dialog.dismiss()
                        }
                    },
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            dialog.dismiss()
                        }
                    },
                    context.supportFragmentManager
                )
            }
        }
    }

    /**
     * Posts status=0 as a form field with the token header. Its base address comes from
     * HttpUrl.Http, unlike httpRequest, which uses the tablet base. The parsed rows list decides
     * whether message2 shows an indicator icon.
     */
    private fun httpRequest2(token: String) {
        val url =
            StringBuffer().append(com.welvarix.hyzn.cengtry_ipad.http.HttpUrl.Http(context)).append("user/selectAuthorizerLogList")
                .toString()
        LogUtil.e(url)
        val list = ArrayList<RequestParameter>()
        list.add(RequestParameter("status", "0"))
        BaseOkHttpClient.newBuilder().addHeader("token", token).addParamList(list).formPost().url(
            url
        )
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    // The event is posted before parsing, so subscribers receive it even when the
                    // body later fails to parse and goes to p401.
                    EventBus.getDefault()
                        .post(
                            PrintMsgEvent(
                                14,
                                "更新",
                                null
                            )
                        )
                    try {
                        // A null rows field throws at the !! and lands in the catch, where p401
                        // chooses between a login redirect and a data-error toast.
                        Gson().fromJson(
                            t.toString(),
                            MessageBean::class.java
                        ).rows!!.apply {
                            if (this.isNotEmpty()) {
                                val img = resources.getDrawable(
                                    R.mipmap.img_state_error,
                                    null
                                )
                                // setCompoundDrawables draws nothing for a drawable without
                                // bounds, so the bounds are set here to the drawable's minimum
                                // size.
                                img.setBounds(0, 0, img.minimumWidth, img.minimumHeight)
                                // view is null if the response arrives after the fragment's view
                                // is gone; the ?. chain then skips the update.
                                view?.findViewById<TextView>(R.id.message2)
                                    ?.setCompoundDrawables(
                                        null,
                                        null,
                                        img,
                                        null
                                    )
                            } else {
                                // Passing nulls on all four sides removes an indicator left over
                                // from an earlier resume.
                                view?.findViewById<TextView>(R.id.message2)
                                    ?.setCompoundDrawables(
                                        null,
                                        null,
                                        null,
                                        null
                                    )
                            }
                        }
                        // Reached only when parsing and the view update finish without throwing.
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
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

    /**
     * Shows a centered confirmation popup and dims the host window to alpha 0.6 until the popup is
     * dismissed, whether by either button or by an outside touch.
     */
    fun showQuitePopup() {
        val popupView = LayoutInflater.from(context)
            .inflate(R.layout.popupwindow_user_detail_info_save, null)
        val popupWindow = PopupWindow(
            popupView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        val textView = popupView.findViewById<TextView>(R.id.tips)
        val cancel_rb =
            popupView.findViewById<RadioButton>(R.id.cancel_rb)
        val save_rb = popupView.findViewById<RadioButton>(R.id.save_rb)

        textView.text = "确定退出登录吗？"
        // The confirm button is colored red to set it apart from cancel.
        save_rb.setTextColor(resources.getColor(R.color.red))

        cancel_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                popupWindow.dismiss()
            }
        })

        save_rb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                popupWindow.dismiss()
                // Starts login, clears both login flags, then finishes the host; the stored token
                // itself is not removed.
                val intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
                sharedPreferencesLogin!!.edit().putBoolean("have_logined", false).apply()
                sharedPreferencesLogin!!.edit().putBoolean("islogin", false).apply()
                context.finish()

            }
        })
        // 设置好参数之后再show
        popupWindow.isFocusable = true
        // Focusable and outside-touchable, together with the background drawable set below, let a
        // touch outside the popup dismiss it, which also runs the listener that restores the
        // window.
        popupWindow.isOutsideTouchable = true
        popupWindow.update()
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.color.transparent))
        popupWindow.animationStyle = R.style.camera
        popupWindow.showAtLocation(textView, Gravity.CENTER, 0, 0)
        // The dismiss listener attached next restores alpha 1 on every dismissal path, whether by
        // cancel, confirm or an outside touch.
        backgroundAlpha(0.6f);
        // 监听
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                backgroundAlpha(1f);
            }
        });

    }

    /**
     * Exactly 1f clears FLAG_DIM_BEHIND and any other value sets it. Example: 0.6f adds the flag
     * with alpha 0.6, and 1f clears it with alpha 1.
     */
    fun backgroundAlpha(bgAlpha: Float) {
        val lp: WindowManager.LayoutParams = context.getWindow().getAttributes()
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Changes made to lp take effect on the window only once they are passed back through
        // setAttributes.
        context.getWindow().setAttributes(lp)
    }

    /**
     * 获取个人信息
     */
    private fun httpRequest() {
        // Posts with only the token header. A body with code 0 supplies headImgUrl and userName;
        // any other code shows msg in a toast.
        val url = StringBuffer().append(HttpUrl.tablet(context)).append("wx/wxInfo")
            .toString()
        LogUtil.e(url)
        BaseOkHttpClient.newBuilder().addHeader("token", token!!).formPost().url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject: JSONObject = JSONObject(t)
                        // msg is read before the code check, so it must be present even on
                        // success; a missing key or non-JSON body throws JSONException into the
                        // catch and p401.
                        val code: Int = jsonObject.getInt("code")
                        val msg: String = jsonObject.getString("msg")
                        if (code == 0) {
                            var headImgUrl: String = jsonObject.getString("headImgUrl")
                            var userName: String = jsonObject.getString("userName")
                            view?.findViewById<TextView>(R.id.name)?.text = userName
                            // The avatar is loaded into headImg only while the fragment's view
                            // still exists.
                            view?.let { loadCircleImage(context, headImgUrl, it.findViewById(R.id.headImg)) }
                        } else {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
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

    /**
     * @description 加载网络圆形图片
     */
    fun loadCircleImage(context: Context, url: String, imageView: ImageView) {
        var diskCacheStrategy: DiskCacheStrategy? = DiskCacheStrategy.NONE
        if (url.startsWith("http://") || url.startsWith("https://")) {
            diskCacheStrategy = DiskCacheStrategy.RESOURCE
        }
        // The center crop runs before the circle crop. The same head portrait image shows while
        // loading and on error, and dontAnimate loads the image without Glide's animation.
        val options = RequestOptions()
            .centerCrop()
            .circleCrop()
            .placeholder(R.mipmap.img_head_portraits)
            .error(R.mipmap.img_head_portraits)
            .dontAnimate()
            .diskCacheStrategy(diskCacheStrategy!!)
        Glide.with(context)
            .load(url)
            .apply(options)
            .into(imageView)
    }

    /**
     * Runs only after a parse failure. It re-reads the body and takes code as a string, so numeric
     * 401 and "401" both match after toInt. Example: {"code":401} goes to login; {"code":500}, a
     * non-numeric code or a non-JSON body ends in the data-error toast and a printed stack trace.
     */
    private fun p401(t: String, e: java.lang.Exception) {
        try {
            val jsonObject: JSONObject = JSONObject(t)
            val code: String = jsonObject.getString("code")
            if (code.toInt() == 401) {
                goLoginActivity()
            } else {
                Exception(t, e)
            }
        } catch (e1: Exception) {
            Exception(t, e1)
        }
    }

    /**
     * Calls to Exception(t, e) inside this class resolve to this private method, which constructs
     * nothing; it dismisses progress, shows the data-error toast and prints e's stack trace.
     */
    private fun Exception(t: Any?, e: java.lang.Exception) {
        LogUtil.dismissProgress(context)
        exception(t)
        e.printStackTrace()
    }

    /**
     * Handles transport-level IOException from BaseCallBack: dismisses progress, shows a fixed
     * toast and logs the exception.
     */
    private fun failure(e: IOException?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Handles onError from BaseCallBack; the code it receives is appended to the logged message.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Used for a 401 body; unlike the logout popup, it leaves the stored login flags unchanged.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    /**
     * Shared by both requests' parse failures through Exception, and it dismisses progress before
     * showing the data-error toast.
     */
    private fun exception(t: Any?) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    /**
     * Only dismisses progress; both requests call it once their success path has finished without
     * throwing.
     */
    private fun succeed() {
        LogUtil.dismissProgress(context)
    }

    /**
     * The layout must contain every id this fragment looks up, with the view type each lookup
     * expects.
     */
    override fun getContentViewID(): Int {
        return R.layout.fragment_my
    }

    /**
     * Left empty; all loading for this tab happens in onResume instead.
     */
    override fun lazyLoad() {
    }


}
