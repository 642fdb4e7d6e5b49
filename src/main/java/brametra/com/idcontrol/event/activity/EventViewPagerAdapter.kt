/*
 * Supplies the event screen's tabs with a pager adapter whose whole behavior comes from
 * BaseViewPagerAdapter.
 */
package brametra.com.idcontrol.event.activity

import android.support.v4.app.FragmentManager

import brametra.com.idcontrol.common.BaseViewPagerAdapter

class EventViewPagerAdapter(fragmentManager: FragmentManager) : BaseViewPagerAdapter(fragmentManager)
