/*
 * Forwards each newly selected page index from the pager to the fragment; scroll progress and
 * scroll state changes are not passed on.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.support.v4.view.ViewPager

/** Passes the page the viewer turns to on to the fragment. */
class PageChangeListener(private val fragment: PageViewerFragment) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        fragment.onPageSelected(position)
    }
}
