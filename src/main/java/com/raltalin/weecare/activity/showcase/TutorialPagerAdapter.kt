/*
 * Supplies the three tutorial pages to the showcase ViewPager by creating a TutorialFragment for
 * each position and handing it that index through its arguments bundle.
 */
package com.raltalin.weecare.activity.showcase

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TutorialPagerAdapter internal constructor(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val fragment = TutorialFragment()
        val arguments = Bundle()
        arguments.putInt(TutorialFragment.EXTRA_POSITION, position)
        fragment.arguments = arguments
        return fragment
    }

    override fun getCount(): Int = 3
}
