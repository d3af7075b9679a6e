/*
 * Wraps an AlertDialog with a title, a message and confirm and cancel buttons in a DialogFragment.
 * show stores the values and adds the fragment under the tag "myDialog". The fragment framework
 * then calls onCreateDialog, which builds the dialog from the saved arguments and the held
 * callbacks.
 */
package com.welvarix.hyzn.intelligent_office.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * show() keeps the title and message in the arguments, so a dialog the system recreates shows
 * them again. The callbacks are not kept: its buttons then only close it.
 */
class MyDialog : DialogFragment(){
    //    调用这个类的时候，传递进来的message信息，dialog的标题或内容，或者按钮回调函数
    private var title: String? = null
    private var message: String? = null
    private var positiveCallback: DialogInterface.OnClickListener? = null
    private var negativeCallback: DialogInterface.OnClickListener? = null
    fun show(
        title: String?, message: String?,
        positiveCallback: DialogInterface.OnClickListener?, negativeCallback: DialogInterface.OnClickListener?,
        fragmentManager: FragmentManager?
    ) {
        //        获取调用对话框的时候，传递过来的信息message,以及按钮
        this.title = title
        this.message = message
        this.positiveCallback = positiveCallback
        this.negativeCallback = negativeCallback
        // The arguments are set before show adds the fragment; a null fragmentManager throws at
        // the next line.
        arguments = Bundle().apply { putString("title", title); putString("message", message) }
        show(fragmentManager!!, "myDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //        创建一个dialog对象，利用getActivity获取上下文参数，最后用构建者模式创建dialog，并实例化
        val dialog: Dialog
        // Reading the arguments here makes a first show and a recreation build the same text;
        // activity!! throws if the fragment is not attached.
        title = arguments?.getString("title")
        message = arguments?.getString("message")
        val builder = AlertDialog.Builder(activity!!)
//        设置标题
        builder.setTitle(title)
//        设置内容
        builder.setMessage(message)
//        设置两个按钮的回调函数
        builder.setPositiveButton("确定", positiveCallback)
        builder.setNegativeButton("取消", negativeCallback)
        dialog = builder.create()
        return dialog
    }
}
