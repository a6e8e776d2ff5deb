/*
 * A ViewPager whose swiping can be switched off through setPagingEnabled; the flag starts true and
 * is read on every touch.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/** A view pager whose paging can be switched off while the pages change. */
class MultiPageViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var isPagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        isPagingEnabled = enabled
    }

    /**
     * With paging off this returns false before the base pager sees the event, so children keep
     * the touch and no swipe starts.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = isPagingEnabled && super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean = isPagingEnabled && super.onTouchEvent(event)
}
