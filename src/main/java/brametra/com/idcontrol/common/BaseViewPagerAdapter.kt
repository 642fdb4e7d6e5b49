/*
 * Serves pager pages from two parallel lists, one of fragments and one of titles, that add keeps
 * aligned index by index. getCount uses the fragment list, so a position outside the added range
 * throws.
 */
package brametra.com.idcontrol.common

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

abstract class BaseViewPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
    private val fragments: MutableList<Fragment> = mutableListOf()
    private val titles: MutableList<String> = mutableListOf()

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Appending to both lists together keeps each title at the same index as its fragment.
     */
    fun add(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }
}
