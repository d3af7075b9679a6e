/*
 * Shows a project's list of regions, identified by the "piid" intent extra, and lets the user
 * reorder it and then save the new order to the server. initView reads the saved login token and
 * builds the list, each onResume reloads the rows, and hqhttp puts them into the shared datas list
 * and wires long-press dragging and the per-row down/up buttons. The save button posts the
 * adapter's current order through httpRequest3 and closes the screen when the server reports
 * success. Network errors, unparsable replies and 401 codes all go through the small helpers at
 * the end, which dismiss progress, show the empty-state view, toast or open the login screen.
 */
package com.welvarix.hyzn.intelligent_office.view.activity.my

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.welvarix.hyzn.intelligent_office.view.adapter.MyEquipmentSortingAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.AreaBean
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MyEquipmentSortingActivity : BaseActivity(), View.OnClickListener {
    private val context: MyEquipmentSortingActivity = this
    private var sharedPreferencesLogin: SharedPreferences? = null
    private lateinit var edit: SharedPreferences.Editor
    private var token: String? = null
    private var piid: String? = null
    /**
     * Rows being sorted; the adapter is built over this same list, so it is only ever cleared and
     * refilled in place, never reassigned.
     */
    private val datas: MutableList<AreaBean.Row> = ArrayList()
    private lateinit var adapter: MyEquipmentSortingAdapter
    /**
     * Drag helper from the latest load; kept so it can be detached before a new one is attached on
     * the next reload.
     */
    private var touchHelper: ItemTouchHelper? = null

    @SuppressLint("CommitPrefEdits")
    override fun initView() {
        findViewById<AppCompatTextView>(R.id.toolbar_title).text = "排序"
        findViewById<AppCompatTextView>(R.id.toolbar_right).text = "保存"

        // The token read from this store is sent as a header on every request, so a missing token
        // reaches both requests as an empty string.
        sharedPreferencesLogin = getSharedPreferences("login_info", Context.MODE_PRIVATE)
        edit = sharedPreferencesLogin!!.edit()

        token = sharedPreferencesLogin!!.getString("token", "")

        piid = intent.getStringExtra("piid")


        // A one-column vertical grid. hqhttp's scroll code only runs when this manager is a
        // LinearLayoutManager, which GridLayoutManager extends.
        findViewById<RecyclerView>(R.id.recyclerView7).layoutManager =
            GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        adapter = MyEquipmentSortingAdapter(datas, context, findViewById<RecyclerView>(R.id.recyclerView7))
        findViewById<RecyclerView>(R.id.recyclerView7).adapter = adapter

        setViewClickListener()
    }

    override fun onResume() {
        // Rows are dropped and fetched again on every resume, so unsaved reordering is lost when
        // the screen comes back to the foreground.
        super.onResume()
        datas.clear()
        adapter.notifyDataSetChanged()
        httpRequest()
    }

    private fun setViewClickListener() {
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener(this)

        findViewById<AppCompatTextView>(R.id.toolbar_right).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back -> finish()
            // The save button sends the order the adapter currently holds. Nothing is sent for an
            // empty list, and any exception thrown while building the request is swallowed.
            R.id.toolbar_right -> {
                try {
                    val data = adapter.data
                    if (data.size > 0) {
                        httpRequest3(data)
                    }
                } catch (e: Exception) {

                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun httpRequest3(data: List<AreaBean.Row>) {
        val url = StringBuffer().apply {
            append(HttpUrl.Http(context))
            append("projectRegional/editRegionalSort")
        }.toString()
        LogUtil.e(url)
        val regionals = JSONArray()
        for (i in data.indices) {
            val areaData = JSONObject()
            areaData.put("id", data[i].id)
            areaData.put("sort", data.size - i)
            regionals.put(areaData)
        }
        val request: MutableList<RequestParameter> = ArrayList()
        request.add(RequestParameter("regionals", regionals.toString()))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onError(errorCode: Int) {
                    error(errorCode)
                }

                // Code 0 toasts the server message and closes the screen. Any other code dismisses
                // progress and toasts the message. A reply without an int "code" or a "msg" goes
                // to p401.
                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        val jsonObject = JSONObject(t)
                        val code = jsonObject.getInt("code")
                        val message = jsonObject.getString("msg")
                        LogUtil.e(code.toString())
                        if (code == 0) {
                            ToastUtils.show(context, message, Toast.LENGTH_SHORT)
                            finish()
                        } else {
                            LogUtil.dismissProgress(context)
                            ToastUtils.show(context, message, Toast.LENGTH_SHORT)
                        }
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }
            })
    }

    /**
     * Posts piid to fetch the region list. The success body is parsed by hqhttp, and any exception
     * it throws, including an absent rows field, is routed to p401.
     */
    private fun httpRequest() {
        val url = StringBuffer().apply {
            append(HttpUrl.Http(context))
            append("projectRegional/selectProjectRegionalList")
        }.toString()
        LogUtil.e(url)

        val request: MutableList<RequestParameter> = ArrayList()
        request.add(RequestParameter("piid", this.piid))
        BaseOkHttpClient.newBuilder()
            .addHeader("token", token!!)
            .addParamList(request)
            .formPost()
            .url(url)
            .tag("1")
            .build()
            .enqueue(object : BaseCallBack<String>() {
                override fun onError(errorCode: Int) {
                    error(errorCode)
                }

                override fun onSuccess(t: String) {
                    LogUtil.e(t.toString())
                    try {
                        hqhttp(t)
                        succeed()
                    } catch (e: Exception) {
                        p401(t, e)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    failure(e)
                }
            })
    }


    /**
     * rows must be present; a null rows throws here and reaches p401 through the caller's catch.
     * An empty list shows the no-data view.
     */
    private fun hqhttp(t: String) {
        val bean: AreaBean = Gson().fromJson(t, AreaBean::class.java)

        if (bean.rows!!.isEmpty()) {
        }
        if (bean.rows!!.isNotEmpty()) {
            datas.clear()
            datas.addAll(bean.rows!!)
            goneNoData()
            adapter.updateDta(datas)
            // Detaching the previous helper before creating a new one stops drag handlers from
            // piling up on the same RecyclerView, since this runs on every reload.
            touchHelper?.attachToRecyclerView(null)
            touchHelper = ItemTouchHelper(object :
                ItemTouchHelper.Callback() {
                // Up/down are drag directions and left/right are swipe directions, but
                // isItemViewSwipeEnabled returns false, so only long-press dragging takes effect.
                override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                    return makeMovementFlags(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                    )
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // The two rows are swapped in datas, the list the adapter was built with,
                    // before the move is announced, so the order later read by save follows the
                    // drag.
                    Collections.swap(datas, viewHolder.adapterPosition, target.adapterPosition)
                    adapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                }

                override fun isLongPressDragEnabled(): Boolean {
                    return true
                }

                override fun isItemViewSwipeEnabled(): Boolean {
                    return false
                }

            }).also { it.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView7)) }
            adapter.setOnFallingClickLitener(object : MyEquipmentSortingAdapter.onRecyclerViewFallingClick {
                // Moves the clicked row one place down. With three rows: index 0 is removed and
                // reinserted at 1. Index 1 is removed, leaving size 2, and reinserted at 2. Index
                // 2 is removed, leaving size 2; position equals the new size, so it goes back to 2
                // and the last row stays last. A single-row list is left unchanged.
                override fun onFallingClick(
                    view: View,
                    position: Int,
                    type: Int,
                    arr: MutableList<AreaBean.Row>
                ) {

                    //statusBarHeight=状态栏高度  findViewById<Toolbar>(R.id.toolbar).height=标题栏高度
                    //navigationBarHeight 底部导航栏高度
                    val statusBarH = statusBarHeight
                    val navigationBarH = navigationBarHeight
                    val toolbarHeight = findViewById<Toolbar>(R.id.toolbar).height



                    val height = view.height

                    // h holds the height of the row below the clicked one and is subtracted in the
                    // scroll offset further down.
                    var h: Int=0

                    // h is the height of the row below the clicked one. For the last row there is
                    // none, so its own height is used. When the next row is not laid out, the
                    // clicked row's height is used instead.
                    if (position+1==arr.size){
                        h=findViewById<RecyclerView>(R.id.recyclerView7).layoutManager!!.findViewByPosition(position)!!.height
                    }else{
                        h=findViewById<RecyclerView>(R.id.recyclerView7).layoutManager!!.findViewByPosition(position+1)?.height ?: view.height
                    }


                    LogUtil.e(h.toString() + "")


                    val location = IntArray(2)
                    view.getLocationOnScreen(location)

                    // Screen y of the clicked row, taken before the list is redrawn, so it
                    // reflects the row's position before the move.
                    val itemLayoutHeight = location[1] //当前条目在屏幕上的纵坐标

                    LogUtil.e(statusBarHeight.toString() + "")
                    if (arr.size != 1) {
                        val content: AreaBean.Row = arr[position]
                        arr.removeAt(position)


                        if (position == 0) {
                            arr.add(position + 1, content)
                        } else {
                            if (position == arr.size) {
                                arr.add(position, content)
                            } else {
                                arr.add(position + 1, content)
                            }
                        }
                        adapter.notifyDataSetChanged()

                        val layoutManager =
                            findViewById<RecyclerView>(R.id.recyclerView7).layoutManager!!

                        if (layoutManager != null && layoutManager is LinearLayoutManager) {

                            LogUtil.e("itemLayoutHeight:$itemLayoutHeight"+"  当前条目高度:"+height)
                            LogUtil.e("pgl","底部导航栏高度:$navigationBarH  状态栏高度:$statusBarH  标题栏高度:$toolbarHeight  下一位条目高度:$h")




                            // Example: row at screen y 500, next row 120 high, toolbar 150, status
                            // bar 60 gives 500 - 120 - 150 - 60 = 170. That offset is applied to
                            // the old index, which after the move holds the row that used to sit
                            // below.
                            val valueAnimator =
                                ValueAnimator.ofInt(
                                    itemLayoutHeight - h - toolbarHeight - statusBarH

                                )


                            // A zero duration makes the animator jump straight to its end value,
                            // so the listener scrolls once to the computed offset.
                            valueAnimator.setDuration(0) //动画持续时间
                            valueAnimator.interpolator = LinearInterpolator() //插值器
                            valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                                val value = animation.animatedValue as Int
                                //按偏移量滚动到该条目
                                layoutManager.scrollToPositionWithOffset(position, value)
                            })
                            valueAnimator.start()

                        }
                        adapter.notifyDataSetChanged()
                    }

                }

            })
            adapter.setOnRisingClickLitener(object : MyEquipmentSortingAdapter.onRecyclerViewRisingClick {
                // Moves the clicked row one place up. The first row is removed and put back at
                // index 0, so it stays first. Any other row goes to position - 1, so a row at
                // index 2 ends at index 1.
                override fun onRisingClick(
                    view: View,
                    position: Int,
                    type: Int,
                    arr: MutableList<AreaBean.Row>
                ) {
                    val statusBarH = statusBarHeight
                    val navigationBarH = navigationBarHeight
                    val toolbarHeight = findViewById<Toolbar>(R.id.toolbar).height
                    LogUtil.e("pgl","底部导航栏高度:$navigationBarH  状态栏高度:$statusBarH  标题栏高度:$toolbarHeight")
                    val height = view.height


                    val location = IntArray(2)
                    view.getLocationOnScreen(location)

                    val itemLayoutHeight = location[1] //当前条目在屏幕上的纵坐标


                    if (arr.size != 1) {
                        val content: AreaBean.Row = arr[position]
                        arr.removeAt(position)
                        if (position == 0) {
                            arr.add(position, content)
                        } else {
                            arr.add(position - 1, content)
                        }

                        adapter.notifyDataSetChanged()


                        val layoutManager =
                            findViewById<RecyclerView>(R.id.recyclerView7).layoutManager!!

                        if (layoutManager != null && layoutManager is LinearLayoutManager) {

                            // Example: row at y 500 and 120 high, toolbar 150, status bar 60 gives
                            // 500 + 120 - 150 - 60 = 410, the offset given to the row's old index.
                            val valueAnimator = ValueAnimator.ofInt(
                                itemLayoutHeight + height - toolbarHeight - statusBarH
                            )
                            LogUtil.e("itemLayoutHeight:$itemLayoutHeight" + "  height:$height" + "  当前位置:" + (itemLayoutHeight + height - toolbarHeight - statusBarH))

                            valueAnimator.setDuration(0) //动画持续时间
                            valueAnimator.interpolator = LinearInterpolator() //插值器
                            valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                                val value = animation.animatedValue as Int
                                //按偏移量滚动到该条目
                                layoutManager.scrollToPositionWithOffset(position, value)
                            })
                            valueAnimator.start()
                        }

                        adapter.notifyDataSetChanged()


                    }

                }


            })

        } else {
            showNoData()
        }
    }

    //获取底部导航栏高度
    val navigationBarHeight: Int
        get() {
            val resources = resources
            // The platform dimension is looked up by name in the "android" package and read
            // without checking whether it was found.
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            var height = resources.getDimensionPixelSize(resourceId)
            return height
        }

    //获取顶部状态栏高度
    val statusBarHeight: Int
        get() {
            // Returns 0 when the platform has no status_bar_height dimension.
            var result = 0
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }


    private fun showNoData() {
        // relativeLayout3 is the empty-state view; it is shown or hidden only when the layout
        // contains it.
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
        }
    }

    private fun goneNoData() {
        if (findViewById<RelativeLayout>(R.id.relativeLayout3) != null) {
            findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.GONE
        }
    }

    /**
     * Called when a success body could not be handled. A "code" of 401 opens the login screen. Any
     * other code, a missing code, a non-numeric code or an unparsable body all go to the Exception
     * helper.
     */
    private fun p401(t: String, e: Exception) {
        try {
            val jsonObject = JSONObject(t)
            // getString also returns numeric JSON values as text, so toInt works whether the
            // server sends 401 as a number or a string.
            val code = jsonObject.getString("code")
            when (code.toInt()) {
                401 -> {
                    goLoginActivity()
                }
                else -> Exception(t, e)
            }
        } catch (e: Exception) {
            Exception(t, e)
        }
    }

    /**
     * A private method named like the exception type. Unqualified Exception(t, e) calls inside
     * this class run this handler: it dismisses progress, shows the no-data view, toasts a data
     * error and prints the stack trace.
     */
    private fun Exception(t: Any, e: Exception) {
        LogUtil.dismissProgress(context)
        showNoData()
        exception(t)
        e.printStackTrace()
    }

    /**
     * Transport failure such as no connection: shows the no-data view and a connection-failed
     * toast.
     */
    private fun failure(e: IOException) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "链接服务器失败", Toast.LENGTH_SHORT).show()
        LogUtil.e("onFailure:$e")
    }

    /**
     * Handles the error code passed to BaseCallBack.onError: shows the no-data view and a
     * request-failed toast, and logs the code.
     */
    private fun error(errorCode: Int) {
        showNoData()
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.network_request_exception) + errorCode)
    }

    /**
     * Opens the login screen and closes this one, so the user does not come back to this screen
     * with the rejected token.
     */
    private fun goLoginActivity() {
        startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    }

    private fun exception(t: Any) {
        LogUtil.dismissProgress(context)
        Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show()
        LogUtil.e(resources.getString(R.string.data_exception))
    }

    private fun succeed() {
        LogUtil.dismissProgress(context)
    }


    /**
     * Layout resource that BaseActivity uses for this screen; it must contain the view ids looked
     * up above.
     */
    override fun getContentViewID(): Int {
        return R.layout.activity_my_equipment_sorting
    }
}
