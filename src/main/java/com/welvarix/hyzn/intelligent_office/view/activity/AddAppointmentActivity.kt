/*
 * Drives a screen that creates, edits or deletes one timed appointment and posts each change as a
 * form request with the saved token. The "type" extra chooses the mode: 1 loads an
 * AppointmentBean.Row into the hour and minute pickers, the repeat label and the device/mode
 * label, and any other value starts from the current time. The repeat-day popup and the tick image
 * both write repeatNumber and its label; in edit mode they also write the bean, and the edit
 * request reads the bean. The type screen returns an id list through onActivityResult. Every
 * request shares one path: a response code of 0 finishes the screen, other codes show the server
 * message, and unparsable replies go through p401.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseCallBack
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.BaseOkHttpClient
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.RequestParameter
import com.welvarix.hyzn.cengtry_ipad.init.BaseActivity
import com.welvarix.hyzn.cengtry_ipad.utils.CommonUtil
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import com.welvarix.hyzn.intelligent_office.utils.ToastUtils
import com.welvarix.hyzn.intelligent_office.view.bean.AppointmentBean
import java.io.IOException
import java.util.Calendar
import okhttp3.Call
import org.json.JSONObject

class AddAppointmentActivity : BaseActivity(), View.OnClickListener {

    private val context = this@AddAppointmentActivity
    override fun getContentViewID(): Int {
        return R.layout.activity_add_appointment
    }
    
    /**
     * Both are read from the "login_info" preferences in initView with "" as the default; token is
     * sent as a header on every request.
     */
    private var token: String? = null
    private var piid: String? = null
    /**
     * Holds the bean's id in edit mode and stays "" otherwise; it is sent as "id" by the edit and
     * delete requests.
     */
    private var id_2: String = ""
    /**
     * Mode flag from the "type" extra: 1 means edit, and anything else uses the add path. Only 0
     * hides the delete button.
     */
    private var type1: Int = 0
    /**
     * Set only when type1 == 1, so any access outside an edit-mode branch throws; results() checks
     * isInitialized for this reason.
     */
    private lateinit var bean: AppointmentBean.Row
    // 存放星期
    private var ismonday: Boolean = false // 星期一
    private var istuesday: Boolean = false // 星期二
    private var iswednesday: Boolean = false // 星期三
    private var isthursday: Boolean = false // 星期四
    private var isfriday: Boolean = false // 星期五
    private var issaturday: Boolean = false // 星期六
    private var isweekday: Boolean = false // 星期日
    /**
     * JSON-array text returned by the type screen, one list for devices and one for modes. Only
     * the list that matches appointmentType is posted as objList, and "[]" is sent if the type
     * screen never returned anything.
     */
    private var idArr = "[]"
    private var idMode = "[]"
    private var appointmentType = 1 // 预约类型（1设备，2模式）
    /**
     * Repeat value for the add request: "8" while the tick image is on, "0" for no days, or a
     * comma list of day numbers 1 to 7 such as "1,3,5".
     */
    private var repeatNumber = "8"
    private var type2 = 1
    /**
     * Repeat label shown in add mode; results() rewrites it.
     */
    private var name2 = "不重复"
    /**
     * Runs after timeSelector so the bean's "HH:mm" replaces the current-time defaults. For
     * example, "07:30" splits into hour 7 and minute 30. NumberPicker.setValue does not fire the
     * change listeners, so hourValue and minuteValue are assigned here directly.
     */
    private fun initData() {
        val homeTime = bean.homeTime!!
        val times = homeTime.split(":")
        hourValue = times[0].toInt()
        minuteValue = times[1].toInt()
        findViewById<NumberPicker>(R.id.hours).value = hourValue//时
        findViewById<NumberPicker>(R.id.minutes).value = minuteValue//分
        // A repeatNumber of "8" goes with the ticked image and an empty label; any other value
        // shows bean.name1, which must then be non-null.
        if (bean?.repeatNumber == "8") {
            findViewById<TextView>(R.id.name1).text = ""
            findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_yes)
        } else {
            findViewById<TextView>(R.id.name1).text = bean.name1!!
            findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_no)
        }
        // A null type, or any other number, leaves appointmentType at 1 and keeps the layout's
        // label text.
        if (bean.appointmentType != null && bean.appointmentType == 1) {
            appointmentType = 1
            findViewById<TextView>(R.id.type_name).text = "设备"
        } else if (bean.appointmentType != null && bean.appointmentType == 2) {
            appointmentType = 2
            findViewById<TextView>(R.id.type_name).text = "模式"
        }
        findViewById<AppCompatEditText>(R.id.remark).text = Editable.Factory.getInstance().newEditable(bean.name!!)
    }

    /**
     * Preferences must load before any request, and timeSelector must run before initData so the
     * picker ranges exist when the bean's time is applied.
     */
    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "编辑预约"
        findViewById<AppCompatImageView>(R.id.add).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.add).setImageResource(R.mipmap.img_tick)
        sharedPreferencesLogin = context.getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin.edit()
        token = sharedPreferencesLogin.getString("token", "")
        piid = sharedPreferencesLogin.getString("piid", "")
        timeSelector()
        type1 = intent.getIntExtra("type", 0)
        if (type1 == 0) {
            findViewById<AppCompatTextView>(R.id.delete).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.delete).visibility = View.VISIBLE
        }
        if (type1 == 1) {
            // The bean extra is required in edit mode; a missing extra or a missing id throws
            // here.
            bean = intent.getParcelableExtra<AppointmentBean.Row>("bean")!!
            id_2 = bean.id!!
            initData()
        } else {
            findViewById<TextView>(R.id.type_name).text = "设备"
            findViewById<TextView>(R.id.name1).text = ""
            // New appointments start with the tick image on, which matches the field default
            // repeatNumber = "8".
            isimg = true
            findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_yes)
        }
        setViewClickListener()
    }

    private lateinit var edit: SharedPreferences.Editor
    private lateinit var sharedPreferencesLogin: SharedPreferences
    /**
     * Mirror the pickers' values; getTime builds the submitted time from these fields, not from
     * the pickers.
     */
    private var hourValue: Int = 0
    private var minuteValue: Int = 0
    /**
     * Sets up zero-padded pickers (hours 1 to 24, minutes 0 to 59) that start at the current time.
     * Their change listeners keep hourValue and minuteValue current.
     */
    private fun timeSelector() {
        val c = Calendar.getInstance()
        // Calendar.HOUR_OF_DAY is the 24-hour field, 0 to 23.
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        findViewById<NumberPicker>(R.id.hours).setFormatter(object :
            NumberPicker.Formatter {
            override fun format(value: Int): String {
                var time_2 = value.toString()
                if (value < 10) {
                    time_2 = "0$time_2"
                }
                return time_2
            }
        })
        // The maximum is set before the value because NumberPicker clamps a new value to its
        // current range, and a larger value would otherwise be cut down.
        findViewById<NumberPicker>(R.id.hours).maxValue = 24
        findViewById<NumberPicker>(R.id.hours).value = hour
        // Raising the minimum after the value is set clamps a smaller current value up, so
        // hourValue is read back from the picker on the next line rather than taken from Calendar.
        findViewById<NumberPicker>(R.id.hours).minValue = 1
        hourValue = findViewById<NumberPicker>(R.id.hours).value

        findViewById<NumberPicker>(R.id.minutes).setFormatter(object :
            NumberPicker.Formatter {
            override fun format(value: Int): String {
                var time_2 = value.toString()
                if (value < 10) {
                    time_2 = "0$time_2"
                }
                return time_2
            }
        })
        findViewById<NumberPicker>(R.id.minutes).maxValue = 59
        findViewById<NumberPicker>(R.id.minutes).value = minute
        findViewById<NumberPicker>(R.id.minutes).minValue = 0
        // Minutes cover the whole 0 to 59 range of Calendar.MINUTE, so the Calendar value can be
        // stored directly.
        minuteValue = minute

        // User scrolling is the only way hourValue and minuteValue change after setup; the
        // listeners copy newVal into them.
        findViewById<NumberPicker>(R.id.hours).setOnValueChangedListener(object :
            NumberPicker.OnValueChangeListener {
            override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
                findViewById<NumberPicker>(R.id.hours).value = newVal
                hourValue = newVal
            }
        })
        findViewById<NumberPicker>(R.id.minutes).setOnValueChangedListener(object :
            NumberPicker.OnValueChangeListener {
            override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
                findViewById<NumberPicker>(R.id.minutes).value = newVal
                minuteValue = newVal
            }
        })
    }

    /**
     * Tracks the tick image. It is true while repeatNumber is "8", and confirming the day popup
     * resets it to false.
     */
    private var isimg = false
    /**
     * Builds a delete confirmation on the shared save/cancel layout, with the confirm button
     * coloured red. Confirming shows the progress indicator and sends the delete request. The
     * dismiss listener restores full brightness however the popup closes.
     */
    fun showQuitePopup() {
        val deleteView = LayoutInflater.from(context).inflate(
            R.layout.popupwindow_user_detail_info_save,
            null
        )
        val quitePopup = PopupWindow(
            deleteView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val tips: TextView = deleteView.findViewById(R.id.tips)
        val cancelRb: RadioButton = deleteView.findViewById(R.id.cancel_rb)
        val saveRb: RadioButton = deleteView.findViewById(R.id.save_rb)
        tips.text = "确定要删除该预约吗？"
        saveRb.setTextColor(resources.getColor(R.color.red))
        cancelRb.setOnClickListener { quitePopup.dismiss() }
        saveRb.setOnClickListener {
            quitePopup.dismiss()
            LogUtil.showProgress(context)
            httpRequest6()
        }
        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true //设置允许在外点击消失
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent)) //背景透明
        quitePopup.setAnimationStyle(R.style.camera)
        quitePopup.showAtLocation(tips, Gravity.CENTER, 0, 0)
        // Dims the window behind the popup; the dismiss listener on the next line undoes this.
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener { backgroundAlpha(1f) }
    }

    /**
     * Posts id_2 to appoint/delete. The reply goes to hqhttp6, HTTP error codes go to error(), and
     * transport failures go to failure().
     */
    private fun httpRequest6() {
        val url = StringBuffer().append(HttpUrl.Http(context)).append("appoint/delete").toString()
        LogUtil.e(url)
        val formBody: MutableList<RequestParameter> = ArrayList()
        formBody.add(RequestParameter("id", id_2))
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(formBody)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                // Any exception while parsing, such as non-JSON text or a missing "code" or "msg",
                // sends the raw reply to p401 for a 401 check.
                override fun onSuccess(responseStr: String) {
                    LogUtil.e(responseStr.toString())
                    try {
                        hqhttp6(responseStr)
                    } catch (e: Exception) {
                        p401(responseStr, e)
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
     * Code 0 shows the server message and closes the screen; any other code hides the progress
     * indicator so the user can retry.
     */
    private fun hqhttp6(responseStr: String) {
        val jsonObject = JSONObject(responseStr.toString())
        val code = jsonObject.getInt("code");
        val msg = jsonObject.getString("msg");
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            context.finish()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 添加预约
     */
    private fun httpRequest4() {
        // Builds the create request from the screen state: the remark text, the field
        // repeatNumber, the picker time and the chosen object list.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("appoint/add").toString()
        LogUtil.e(url)
        val formBody: MutableList<RequestParameter> = ArrayList()
        formBody.add(RequestParameter("piid", piid!!))
        formBody.add(RequestParameter("name", findViewById<AppCompatEditText>(R.id.remark).text.toString().trim()))
        formBody.add(RequestParameter("repeatNumber", repeatNumber.toString()))
        // "type" is always "1" on create and is never sent by the edit request.
        formBody.add(RequestParameter("type", "1"))
        // In the add path the time comes from the picker mirrors. The edit path instead stores
        // getTime() into bean.homeTime before it sends the request.
        formBody.add(RequestParameter("homeTime", getTime()))
        formBody.add(RequestParameter("appointmentType", appointmentType.toString()))
        // appointmentType 1 sends the device list and any other value sends the mode list.
        if (appointmentType == 1) {
            formBody.add(RequestParameter("objList", idArr))
        } else {
            formBody.add(RequestParameter("objList", idMode))
        }
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(formBody)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(responseStr: String) {
                    LogUtil.e(responseStr.toString())
                    try {
                        // The reply is handled by hqhttp3, so create and edit show the same result
                        // behaviour.
                        hqhttp3(responseStr)
                    } catch (e: Exception) {
                        p401(responseStr, e)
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

    private fun hqhttp4(responseStr: String) {
        val jsonObject = JSONObject(responseStr.toString())
        val code = jsonObject.getInt("code");
        val msg = jsonObject.getString("msg");
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            context.finish()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * 编辑预约
     */
    private fun httpRequest3() {
        // Sends the repeat value and time from the bean, not from the fields. onClick and the
        // repeat controls must write bean.homeTime and bean.repeatNumber before this runs, and
        // both must be non-null.
        val url = StringBuffer().append(HttpUrl.Http(context)).append("appoint/edit").toString()
        LogUtil.e(url)
        val formBody: MutableList<RequestParameter> = ArrayList()
        formBody.add(RequestParameter("id", id_2))
        formBody.add(RequestParameter("name", findViewById<AppCompatEditText>(R.id.remark).text.toString().trim()))
        formBody.add(RequestParameter("repeatNumber", bean.repeatNumber!!))
        formBody.add(RequestParameter("homeTime", bean.homeTime!!))
        formBody.add(RequestParameter("appointmentType", appointmentType.toString()))
        if (appointmentType == 1) {
            formBody.add(RequestParameter("objList", idArr))
        } else {
            formBody.add(RequestParameter("objList", idMode))
        }
        val builder = BaseOkHttpClient.newBuilder()
        builder.addHeader("token", token!!)
            .addParamList(formBody)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onSuccess(responseStr: String) {
                    LogUtil.e(responseStr.toString())
                    try {
                        hqhttp3(responseStr)
                    } catch (e: Exception) {
                        p401(responseStr, e)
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
     * Same outcome rules as hqhttp6: code 0 closes the screen after the toast, and other codes
     * keep it open.
     */
    private fun hqhttp3(responseStr: String) {
        val jsonObject = JSONObject(responseStr.toString())
        val code = jsonObject.getInt("code");
        val msg = jsonObject.getString("msg");
        LogUtil.e(code.toString())
        if (code == 0) {
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
            context.finish()
        } else {
            LogUtil.dismissProgress(context)
            ToastUtils.show(context, msg, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Zero-pads both parts to two digits. For example, hour 9 and minute 5 give "09:05", and hour
     * 24 and minute 0 give "24:00".
     */
    private fun getTime(): String {
        var time = "00:00"
        var time_2 = ""
        var time_3 = ""
        if (hourValue < 10) {
            time_2 = "0$hourValue"
        } else {
            time_2 = "$hourValue"
        }
        if (minuteValue < 10) {
            time_3 = "0$minuteValue"
        } else {
            time_3 = "$minuteValue"
        }
        time = "$time_2:$time_3"
        return time
    }

    /**
     * One handler covers every toolbar and row click; setViewClickListener registers each id it
     * matches.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> {
                context.finish()
            }
            R.id.add -> {
                val remark = findViewById<AppCompatEditText>(R.id.remark).text.toString().trim()
                // An empty or whitespace-only remark blocks both create and edit before any
                // progress indicator appears.
                if (remark.length > 0) {
                    if (type1 == 1) {
                        // The bean must hold the current picker time before httpRequest3, because
                        // the edit request reads homeTime only from the bean.
                        bean.homeTime = getTime()
                        LogUtil.showProgress(context)
                        httpRequest3()
                    } else {
                        LogUtil.showProgress(context)
                        httpRequest4()
                    }
                } else {
                    Toast.makeText(context, "备注不能为空哦！", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.repetition -> {//重复
                repetitionPopupWindow()
            }
            R.id.delete -> {
                showQuitePopup()
            }
            // Toggles between "ticked" (repeatNumber "8") and unticked. In edit mode, unticking
            // restores the days held in bean, so its day flags must be non-null there.
            R.id.img -> {//重复
                isimg = !isimg
                if (isimg) {
                    findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_yes)
                    findViewById<TextView>(R.id.name1).text = ""
                    if (type1 == 1) {
                        bean.repeatNumber = "8"
                    }
                    repeatNumber = "8"
                } else {
                    findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_no)
                    repeatNumber = "0"
                    findViewById<TextView>(R.id.name1).text = "不重复"
                    // Rebuilds repeatNumber, bean.repeatNumber and the label from the bean's
                    // stored days. In add mode, unticking leaves repeatNumber at "0".
                    if (type1 == 1) {
                        resultsStatistical()
                    }
                }
            }
            R.id.type -> {//类型
                // Opens the type screen with the current type, id and mode, plus the bean when
                // editing. Its reply arrives in onActivityResult under request code 0.
                val intent = Intent(context, AppointmentTypeActivity::class.java)
                intent.putExtra("appointmentType", appointmentType)
                intent.putExtra("id", id_2)
                intent.putExtra("type1", type1)
                if (type1 == 1) {
                    intent.putExtra("bean", bean)
                }
                startActivityForResult(intent, 0)
            }
        }
    }

    /**
     * Must run after the layout is set; initView calls it last.
     */
    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this@AddAppointmentActivity)
        findViewById<AppCompatImageView>(R.id.add).setOnClickListener(this@AddAppointmentActivity)
        findViewById<LinearLayout>(R.id.repetition).setOnClickListener(this@AddAppointmentActivity)
        findViewById<RelativeLayout>(R.id.img).setOnClickListener(this@AddAppointmentActivity)
        findViewById<LinearLayout>(R.id.type).setOnClickListener(this@AddAppointmentActivity)
        findViewById<AppCompatTextView>(R.id.delete).setOnClickListener(this@AddAppointmentActivity)
    }

    /**
     * Shows a bottom sheet of seven day toggles with cancel and confirm. The toggles change only
     * the is* fields, and only confirm turns them into a repeat value and label.
     */
    private fun repetitionPopupWindow() {
        val deleteView = LayoutInflater.from(context).inflate(
            R.layout.popupwindow_repetition, null
        )
        val quitePopup = PopupWindow(
            deleteView,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        //获得测量宽高
        CommonUtil.measureWidthAndHeight(deleteView)
        val measuredWidth = deleteView.measuredWidth
        val measuredHeight = deleteView.measuredHeight

        val monday = deleteView.findViewById<RelativeLayout>(R.id.monday)
        val tuesday = deleteView.findViewById<RelativeLayout>(R.id.tuesday)
        val wednesday = deleteView.findViewById<RelativeLayout>(R.id.wednesday)
        val thursday = deleteView.findViewById<RelativeLayout>(R.id.thursday)
        val friday = deleteView.findViewById<RelativeLayout>(R.id.friday)
        val saturday = deleteView.findViewById<RelativeLayout>(R.id.saturday)
        val weekday = deleteView.findViewById<RelativeLayout>(R.id.weekday)
        val img_monday: ImageView = deleteView.findViewById(R.id.img_monday)
        val img_tuesday: ImageView = deleteView.findViewById(R.id.img_tuesday)
        val img_wednesday: ImageView = deleteView.findViewById(R.id.img_wednesday)
        val img_thursday: ImageView = deleteView.findViewById(R.id.img_thursday)
        val img_friday: ImageView = deleteView.findViewById(R.id.img_friday)
        val img_saturday: ImageView = deleteView.findViewById(R.id.img_saturday)
        val img_weekday: ImageView = deleteView.findViewById(R.id.img_weekday)
        val cancel: TextView = deleteView.findViewById(R.id.cancel)
        val confirm: TextView = deleteView.findViewById(R.id.confirm)

        // In edit mode the flags reload from the bean each time the popup opens, so toggles
        // dropped by cancel are discarded. In add mode the fields keep any toggles, even cancelled
        // ones, until the next opening. Every bean day flag must be non-null here.
        if (type1 == 1) {
            ismonday = bean.monday!!
            istuesday = bean.tuesday!!
            iswednesday = bean.wednesday!!
            isthursday = bean.thursday!!
            isfriday = bean.friday!!
            issaturday = bean.saturday!!
            isweekday = bean.weekday!!
        }
        setday(img_monday, ismonday)
        setday(img_tuesday, istuesday)
        setday(img_wednesday, iswednesday)
        setday(img_thursday, isthursday)
        setday(img_friday, isfriday)
        setday(img_saturday, issaturday)
        setday(img_weekday, isweekday)
        // Every day row flips its flag and redraws its check image at once. Cancel only dismisses
        // the popup and keeps the flipped fields.
        val listener =
            View.OnClickListener { v ->
                when (v.id) {
                    R.id.monday -> {
                        ismonday = !ismonday
                        setday(img_monday, ismonday)
                    }
                    R.id.tuesday -> {
                        istuesday = !istuesday
                        setday(img_tuesday, istuesday)
                    }
                    R.id.wednesday -> {
                        iswednesday = !iswednesday
                        setday(img_wednesday, iswednesday)
                    }
                    R.id.thursday -> {
                        isthursday = !isthursday
                        setday(img_thursday, isthursday)
                    }
                    R.id.friday -> {
                        isfriday = !isfriday
                        setday(img_friday, isfriday)
                    }
                    R.id.saturday -> {
                        issaturday = !issaturday
                        setday(img_saturday, issaturday)
                    }
                    R.id.weekday -> {
                        isweekday = !isweekday
                        setday(img_weekday, isweekday)
                    }
                    R.id.cancel -> {
                        quitePopup.dismiss()
                    }
                    // Edit mode copies the flags into the bean and derives the result from it. Add
                    // mode passes the fields to results, which never touches the day flags of a
                    // bean.
                    R.id.confirm -> {
                        if (type1 == 1) {
                            bean.monday = ismonday
                            bean.tuesday = istuesday
                            bean.wednesday = iswednesday
                            bean.thursday = isthursday
                            bean.friday = isfriday
                            bean.saturday = issaturday
                            bean.weekday = isweekday
                            resultsStatistical()
                        } else {
                            results(
                                ismonday, istuesday, iswednesday,
                                isthursday, isfriday, issaturday, isweekday
                            )
                        }
                        // Confirming always turns the tick state off, even when no day is chosen
                        // and repeatNumber becomes "0".
                        isimg = false
                        quitePopup.dismiss()
                    }
                }
            }
        monday.setOnClickListener(listener)
        tuesday.setOnClickListener(listener)
        wednesday.setOnClickListener(listener)
        thursday.setOnClickListener(listener)
        friday.setOnClickListener(listener)
        saturday.setOnClickListener(listener)
        weekday.setOnClickListener(listener)
        cancel.setOnClickListener(listener)
        confirm.setOnClickListener(listener)

        quitePopup.isFocusable = true
        quitePopup.isOutsideTouchable = true //设置允许在外点击消失
        quitePopup.update()
        quitePopup.setBackgroundDrawable(resources.getDrawable(R.color.transparent)) //背景透明
        quitePopup.setAnimationStyle(R.style.mypopwindow_anim_style)
        val window = context.window
        // The popup is anchored to the decor view at the bottom so it spans the full window width.
        quitePopup.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
        backgroundAlpha(0.6f)
        quitePopup.setOnDismissListener { backgroundAlpha(1f) }
    }

    /**
     * Turns the seven flags (Monday to Sunday) into repeatNumber and name2. For example, Monday,
     * Wednesday and Friday build "1,3,5," and the trailing comma is removed to give "1,3,5" with
     * the label "周一,周三,周五". The parameters hide the fields of the same names.
     */
    private fun results(
        ismonday: Boolean,
        istuesday: Boolean,
        iswednesday: Boolean,
        isthursday: Boolean,
        isfriday: Boolean,
        issaturday: Boolean,
        isweekday: Boolean
    ) {
        val builder = StringBuffer()
        val name = StringBuffer()
        if (ismonday) {
            builder.append("1")
            builder.append(",")
            name.append("周一")
            name.append(",")
        }
        if (istuesday) {
            builder.append("2")
            builder.append(",")
            name.append("周二")
            name.append(",")
        }
        if (iswednesday) {
            builder.append("3")
            builder.append(",")
            name.append("周三")
            name.append(",")
        }
        if (isthursday) {
            builder.append("4")
            builder.append(",")
            name.append("周四")
            name.append(",")
        }
        if (isfriday) {
            builder.append("5")
            builder.append(",")
            name.append("周五")
            name.append(",")
        }
        if (issaturday) {
            builder.append("6")
            builder.append(",")
            name.append("周六")
            name.append(",")
        }
        if (isweekday) {
            builder.append("7")
            builder.append(",")
            name.append("周日")
            name.append(",")
        }
        // No days chosen: the value becomes "0" and the label becomes 不重复. The name buffer stays
        // empty, so the trim block below is skipped.
        if (builder.length == 0) {
            builder.append("0")
            name2 = "不重复"
            LogUtil.e("不重复")
            if (::bean.isInitialized) {
                bean.repeatNumber = builder.toString()
            }
            repeatNumber = builder.toString()
        }
        // name and builder gain entries together, so checking one length decides for both. The
        // exact lists "1,2,3,4,5" and "1,2,3,4,5,6,7" get the short labels.
        if (name.length > 0) {
            builder.deleteCharAt(builder.length - 1)
            name.deleteCharAt(name.length - 1)
            LogUtil.e(builder.toString())
            LogUtil.e(name.toString())
            name2 = name.toString()
            if (builder.toString() == "1,2,3,4,5") {
                name2 = "周一至周五"
            }
            if (builder.toString() == "1,2,3,4,5,6,7") {
                name2 = "每天"
            }
            repeatNumber = builder.toString()
        }
        findViewById<TextView>(R.id.name1).text = name2
        findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_no)
    }

    /**
     * Same encoding as results, but it reads the day flags from the bean and writes bean.name1,
     * bean.repeatNumber and the field repeatNumber. Every bean day flag must be non-null.
     */
    private fun resultsStatistical() {
        val builder = StringBuffer()
        val name = StringBuffer()
        if (bean.monday!!) {
            builder.append("1")
            builder.append(",")
            name.append("周一")
            name.append(",")
        }
        if (bean.tuesday!!) {
            builder.append("2")
            builder.append(",")
            name.append("周二")
            name.append(",")
        }
        if (bean.wednesday!!) {
            builder.append("3")
            builder.append(",")
            name.append("周三")
            name.append(",")
        }
        if (bean.thursday!!) {
            builder.append("4")
            builder.append(",")
            name.append("周四")
            name.append(",")
        }
        if (bean.friday!!) {
            builder.append("5")
            builder.append(",")
            name.append("周五")
            name.append(",")
        }
        if (bean.saturday!!) {
            builder.append("6")
            builder.append(",")
            name.append("周六")
            name.append(",")
        }
        if (bean.weekday!!) {
            builder.append("7")
            builder.append(",")
            name.append("周日")
            name.append(",")
        }
        // With no days, both the bean and the field get "0", so the edit request sends "0".
        if (builder.length == 0) {
            builder.append("0")
            bean.name1 = "不重复"
            LogUtil.e("不重复")
            bean.repeatNumber = builder.toString()
            repeatNumber = builder.toString()
        }
        if (name.length > 0) {
            builder.deleteCharAt(builder.length - 1)
            name.deleteCharAt(name.length - 1)
            LogUtil.e(builder.toString())
            LogUtil.e(name.toString())
            bean.name1 = name.toString()
            if (builder.toString() == "1,2,3,4,5") {
                bean.name1 = "周一至周五"
            }
            if (builder.toString() == "1,2,3,4,5,6,7") {
                bean.name1 = "每天"
            }
            bean.repeatNumber = builder.toString()
            repeatNumber = builder.toString()
        }
        // Both branches above set bean.name1, so the non-null assertion holds whatever days the
        // bean held.
        findViewById<TextView>(R.id.name1).text = bean.name1!!
        findViewById<ImageView>(R.id.img0).setImageResource(R.mipmap.img_no)
    }

    /**
     * Draws a day row's check image from its flag.
     */
    private fun setday(img_monday: ImageView, monday: Boolean) {
        if (monday) {
            img_monday.setImageResource(R.mipmap.img_check_yes)
        } else {
            img_monday.setImageResource(R.mipmap.img_check_no)
        }
    }

    /**
     * 添加屏幕的背景透明度
     * @param bgAlpha
     */
    fun backgroundAlpha(bgAlpha: Float) {
        // Any value other than exactly 1f adds FLAG_DIM_BEHIND, and 1f clears it. For example, the
        // popups pass 0.6f when shown and 1f when dismissed.
        val lp = context.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        if (bgAlpha == 1f) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        context.window.attributes = lp
    }

    /**
     * Only request code 0 is handled, and resultCode is not checked. A null intent, or a missing
     * list extra, throws inside the try and is swallowed, so the earlier type and lists stay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> //type2==1 设备  否则 模式
                try {
                    // A type2 of 1 takes the "idArr" extra as the device list, and any other value
                    // takes "idmode" as the mode list.
                    type2 = data!!.getIntExtra("type2", 0)
                    if (type2 == 1) {
                        idArr = data.getStringExtra("idArr")!!
                        appointmentType = 1
                        findViewById<TextView>(R.id.type_name).text = "设备"
                    } else {
                        idMode = data.getStringExtra("idmode")!!
                        appointmentType = 2
                        findViewById<TextView>(R.id.type_name).text = "模式"
                    }
                } catch (e: Exception) {
                }

        }
    }
    /**
     * Reached only after a result parser threw. It parses the reply again, and if "code" reads as
     * 401 it sends the user to login. Otherwise it reports a data error, and a reply that cannot
     * be parsed reaches the same report through the outer catch.
     */
    private fun p401(responseStr: String, or: Exception) {
        try {
            val jsonObject = JSONObject(responseStr)
            // JSONObject.getString also accepts a numeric code and returns its text, which toInt
            // then turns into a number.
            val code = jsonObject.getString("code")
            val code1 = code.toInt()
            if (code1 == 401) {
                goLoginActivity()
            } else {
                // This call resolves to the private method below, not to the exception
                // constructor, because the class's own members take precedence. Nothing is thrown
                // here.
                Exception(responseStr, or)
            }
        } catch (or: Exception) {
            Exception(responseStr, or)
        }
    }

    /**
     * Hides the progress indicator, shows the data-error toast and prints the original stack
     * trace; nothing is rethrown.
     */
    private fun Exception(responseStr: String, or: Exception) {
        LogUtil.dismissProgress(context)
        exception(responseStr)
        or.printStackTrace()
    }

    /**
     * Handles transport failures such as no connection: it hides the progress indicator and shows
     * a connection message.
     */
    private fun failure(e: IOException) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Handles a reply that arrives with an error status: it hides the progress indicator and logs
     * the code with the network error text.
     */
    private fun error(code: Int) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + code)
    }

    /**
     * Replaces this screen with the login screen, so back navigation does not return here.
     */
    private fun goLoginActivity() {
        val intent = Intent(context, LoginActivity::class.java)
        context.startActivity(intent)
        context.finish()
    }

    /**
     * Shows the generic data-error toast. The reply text is accepted but only the fixed resource
     * message is logged.
     */
    private fun exception(responseStr: String) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        LogUtil.dismissProgress(context)
    }
}
