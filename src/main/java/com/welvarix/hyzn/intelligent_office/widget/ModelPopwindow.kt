/*
 * Shows a full-screen, focusable popup whose wheel lists the names of the given rows and reports
 * the picked row's name and id. The constructor builds the view and preselects the row matching
 * tvName. After that, each time a scroll finishes, it updates tvName and ids to match the wheel
 * and enlarges the text of the selected entry. Tapping the confirm button passes tvName and ids to
 * the listener, and either button closes the popup.
 */
package com.welvarix.hyzn.intelligent_office.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean
import com.welvarix.hyzn.intelligent_office.widget.wheelview.OnWheelScrollListener
import com.welvarix.hyzn.intelligent_office.widget.wheelview.WheelView
import com.welvarix.hyzn.intelligent_office.widget.wheelview.adapter.AbstractWheelTextAdapter1

/**
 * 功能：弹窗中的模式选择
 */
class ModelPopwindow(context: Context, tvName: String?, list: MutableList<SceneModeBean.Row>) : PopupWindow(context),
    View.OnClickListener {
    private var btnSure: TextView
    private var btnCancel: TextView

    private var onBirthListener: OnBirthListener? = null

    private val context: Context


    private var tvName:String? = null
    private var issetdata = false
    private val maxTextSize = 24
    private val minTextSize = 14

    private val wvList:WheelView

    private val arry: MutableList<SceneModeBean.Row> = list

    private var ids = ""


    init {
        this.context = context
        this.tvName = tvName
        //获取自定义布局文件的视图
        val customView: View = View.inflate(context, R.layout.view_dialog_bottom, null)
        wvList  = customView.findViewById(R.id.wv_list)
        btnSure = customView.findViewById<View>(R.id.tv_sure) as TextView
        btnCancel = customView.findViewById<View>(R.id.tv_cancel) as TextView

        setContentView(customView)
        // 设置PopupWindow的宽
        width= ViewGroup.LayoutParams.MATCH_PARENT//选择全屏

        // 设置PopupWindow的高
        height= ViewGroup.LayoutParams.MATCH_PARENT//选择全屏
        isFocusable = true // 设置PopupWindow可获得焦点
        // 设置弹出窗体动画效果
        animationStyle = R.style.camera

        //设置弹出窗体的背景
        setBackgroundDrawable(ColorDrawable(-0x50000000))


        btnSure!!.setOnClickListener(this)
        btnCancel!!.setOnClickListener(this)



        val mMonthAdapter = CalendarTextAdapter(
            context, arry,
            setIndex(tvName), maxTextSize, minTextSize
        )

        wvList.visibleItems = 5
        WheelView.setViewAdapter(wvList, mMonthAdapter)
        wvList.currentItem = setIndex(tvName)
        // Initial id is the preselected row's; it then follows the wheel after a scroll finishes.
        // An empty list leaves it blank.
        ids=if (arry.isEmpty()) "" else arry.get(setIndex(tvName)).id!!



        wvList.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView?) {}
            override fun onScrollingFinished(wheel: WheelView?) {
                // The cast and the id!! below assume the wheel is non-null and the current row has
                // an id; the adapter text is the row name, or "null" when the name is null.
                val currentText = mMonthAdapter.getItemText(wheel!!.currentItem) as String
                setTextviewSize(currentText, mMonthAdapter)
                this@ModelPopwindow.tvName=   currentText
                ids=arry.get(wheel.currentItem).id!!

            }
        })
    }

    /**
     * Returns the first row whose name equals name exactly (case-sensitive), or 0 when none match
     * or the list is empty; two null names also count as equal.
     */
    fun  setIndex(name: String?): Int {
        for (i in arry.indices){
          if (arry[i].name.equals(name, ignoreCase = false)){
              return i
          }
        }
        return 0
    }

    //设置监听方法
    fun setBirthdayListener(onBirthListener: OnBirthListener?) {
        this.onBirthListener = onBirthListener
    }

    /**
     * Both buttons route here; only the confirm button notifies the listener, and dismiss runs for
     * either.
     */
    override fun onClick(v: View) {
        if (v == btnSure) {
            if (null != onBirthListener) {
                onBirthListener!!.onClick(tvName,ids)
            }
        }
        dismiss()
    }

    interface OnBirthListener {
        fun onClick(title: String?,ids:String?)
    }





    /**
     * The adapter holds the same list object as arry, so a wheel index is also an index into arry,
     * which the scroll listener relies on.
     */
    inner   class CalendarTextAdapter(
        context: Context?,
        var   list: MutableList<SceneModeBean.Row>,
        currentItem: Int,
        maxsize: Int,
        minsize: Int
    ) : AbstractWheelTextAdapter1(context!!, R.layout.item_birth_year, 0, currentItem, maxsize, minsize) {


        override fun getItemsCount(): Int {
            return  list.size
        }

        //给控件赋值
        override fun getItemText(index: Int): CharSequence? {
            return  ""+ list.get(index).name
        }

        override fun getItem(index: Int, cachedView: View?, parent: ViewGroup?): View? {
            return super.getItem(index, cachedView, parent)
        }
        init {
            this.setItemTextResource(R.id.tempValue)
        }
    }

    //选中项使用大号字体，其余使用小号字体
       fun setTextviewSize(curriteItemText: String?, adapter: CalendarTextAdapter) {
        val arrayList: List<View> = adapter.getTestViews()
        val size = arrayList.size
        for (i in 0 until size) {
            val textvew = arrayList[i] as TextView
            if (curriteItemText == textvew.text.toString()) {
                textvew.textSize = maxTextSize.toFloat()
            } else {
                textvew.textSize = minTextSize.toFloat()
            }
        }
    }



}
