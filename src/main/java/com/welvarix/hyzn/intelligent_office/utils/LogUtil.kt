/*
 * Writes Android log lines and shows or hides a loading dialog. The caller-aware methods capture a
 * stack trace and store the caller's file name, method and line in the shared fields. They then
 * build a prefixed message from those fields, so getMethodNames must run before createLog within
 * each call. Both loge variants split long text into 3072-character pieces, and the DEBUG flag
 * gates only the d, v, e and i methods. showProgress and dismissProgress find the same dialog
 * through the tag ProgressFragment's simple class name.
 */
package com.welvarix.hyzn.intelligent_office.utils

import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.ProgressFragment

object LogUtil {
        const val TAG = "pgl_log"
        /**
         * These hold the caller details from the latest getMethodNames call; every caller-aware
         * logging method overwrites and then reads them.
         */
        var methodName: String? = null
        var lineNumber: Int = 0
        var className: String? = null

    /**
     * true开启log ， false 关闭log
     */
    var DEBUG = true

        fun loge(tag: String?, text: String?) {
            // Returns without logging when either the tag or the text is null or empty.
            if (tag == null || tag.isEmpty() || text == null || text.isEmpty()) {
                return
            }
            var msg: String = text
            val maxStrLength = 3 * 1024
            //大于规定长度分批显示
            if (text.length > maxStrLength) {
                // Each pass logs the first 3072 characters and then removes every occurrence of
                // that piece with replace. For 7000 characters whose first piece occurs once, this
                // logs 3072, then 3072, then the remaining 856 after the loop.
                while (msg.length > maxStrLength) {
                    val logContent = msg.substring(0, maxStrLength)
                    msg = msg.replace(logContent, "")
                    Log.e(tag, "-------------------$logContent")
                }
                Log.e(tag, "-------------------$msg")
            } else {
                Log.e(tag, msg)
            }
        }

        //打印元素
        fun loge(msg: String) {
            //得到当前方法的调用信息
            val elements = Throwable().stackTrace
            //得到当前方法的类名，方法名和行号等
            getMethodNames(elements)
            //最大长度
            val maxStrLength = 3 * 1024
            //大于规定长度分批显示
            if (msg.length > maxStrLength) {
                // This uses the same chunking as the tagged loge, but each piece carries the
                // caller prefix and className serves as the tag.
                var msgT = msg
                while (msgT.length > maxStrLength) {
                    val logContent = msgT.substring(0, maxStrLength)
                    msgT = msgT.replace(logContent, "")
                    Log.e(className, createLog(logContent))
                }
                //剩余的数据打印
                Log.e(className, createLog(msgT))
            } else {
                // A message of 3072 characters or fewer is logged without the method and line
                // prefix.
                Log.e(className, msg)
            }
        }

        //封装日志信息
        private fun createLog(log: String): String {
            // Produces methodName(className:lineNumber) followed by the text, for example
            // onCreate(MainActivity.kt:42)hello, so the fields must already hold the current
            // caller.
            return StringBuffer().append(methodName)
                    .append("(")
                    .append(className)
                    .append(":")
                    .append(lineNumber)
                    .append(")")
                    .append(log)
                    .toString()
        }

        //下标1为调用日志方法的位置
        private fun getMethodNames(sElements: Array<StackTraceElement>) {
            // Index 0 is the logging method that created the Throwable, so index 1 is the code
            // that called it; calling this from a deeper helper would record the wrong frame.
            className = sElements[1].fileName
            methodName = sElements[1].methodName
            lineNumber = sElements[1].lineNumber
        }

        fun d(msg: String) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                val sts = Throwable().stackTrace
                getMethodNames(sts)
                // d and v write at info level, like i.
                Log.i(className, createLog(msg))
            }
        }

        fun v(msg: String) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                val sts = Throwable().stackTrace
                getMethodNames(sts)
                Log.i(className, createLog(msg))
            }
        }

        fun e(msg: String) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                val sts = Throwable().stackTrace
                getMethodNames(sts)
                Log.e(className, createLog(msg))
            }
        }

        fun i(msg: String) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                val sts = Throwable().stackTrace
                getMethodNames(sts)
                Log.i(className, createLog(msg))
            }
        }

        //打印tag不同的元素

        fun d(tag: String?, msg: String?) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                // TextUtils.isEmpty also rejects null, so the !! cannot throw here; the tag is
                // passed through as given, null included.
                Log.i(tag, msg!!)
            }
        }

        fun v(tag: String?, msg: String?) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                Log.i(tag, msg!!)
            }
        }

        fun e(tag: String?, msg: String?) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                Log.e(tag, msg!!)
            }
        }

        fun i(tag: String?, msg: String?) {
            if (DEBUG && !TextUtils.isEmpty(msg)) {
                Log.i(tag, msg!!)
            }
        }

        //显示loadding
        fun showProgress(context: AppCompatActivity?): ProgressFragment {
            val resultFragment = ProgressFragment.newInstance()
            // Throws NullPointerException when context is null; the simple class name used as the
            // tag is what dismissProgress later looks up.
            resultFragment.show(context!!.supportFragmentManager, ProgressFragment::class.java.simpleName)
            // The registered pause-click listener does nothing.
            resultFragment.setOnPauseClickLitener(object : ProgressFragment.onRecyclerViewPauseClick {
                override fun onPauseClick() {

                }
            })
            return resultFragment
        }

        //隐藏loadding
        fun dismissProgress(context: AppCompatActivity?) {
            // Dismisses the fragment shown under that tag if one exists; when none is found
            // nothing happens.
            val resultFragment = context!!.supportFragmentManager.
                    findFragmentByTag(ProgressFragment::class.java.simpleName) as ProgressFragment?
            resultFragment?.dismiss()
        }
    }
