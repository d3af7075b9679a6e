/*
 * Feeds the main screen's pager from a fixed list of fragments, one page per entry, with page
 * positions matching list indexes.
 */
package com.welvarix.hyzn.intelligent_office.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The main screen's tabs: one page per fragment of the list, in list order. Uses the pager's
 * classic behaviour, so the fragments are told through setUserVisibleHint which page is shown.
 */
@Suppress("DEPRECATION")
class CheckViewPagerAdapter(fm: FragmentManager, private val fragmentList: MutableList<Fragment>) : FragmentPagerAdapter(fm) {

    /**
     * The pager asks for a position only when it holds no fragment for it yet. Each time it gets
     * back the same instance stored in the list.
     */
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }
}
