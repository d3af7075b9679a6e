/*
 * lazyLoad fires only when the page both has a view and is visible to the user. setUserVisibleHint
 * triggers it once onViewCreated has run, and onResume triggers it whenever the hint is true.
 * isViewCreated spans onViewCreated to onDestroyView, so a hint that arrives outside that span
 * loads nothing.
 */
package com.welvarix.hyzn.cengtry_ipad.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Base of the main screen's pages: inflates the page's layout, calls initView once the view
 * exists, and lazyLoad whenever the page is shown.
 */
abstract class BaseFragment : Fragment() {

    private var isViewCreated = false

    //布局id
    abstract fun getContentViewID(): Int

    //初始化控件，requireView() 可用
    abstract fun initView()

    //页面可见时加载数据
    abstract fun lazyLoad()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getContentViewID(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewCreated = true
        initView()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isViewCreated) {
            lazyLoad()
        }
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        if (userVisibleHint) {
            lazyLoad()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isViewCreated = false
    }
}
