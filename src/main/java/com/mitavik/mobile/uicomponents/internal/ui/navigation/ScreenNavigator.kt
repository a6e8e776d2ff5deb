/*
 * Watches the fragment back stack from construction until release. On each change it recomputes
 * whether the container is covered, and it tells one listener only when that state flips.
 */
package com.mitavik.mobile.uicomponents.internal.ui.navigation

import android.support.v4.app.FragmentManager

/**
 * The screens of a scenario are fragments in one container. The camera screen lies under the
 * container: it is visible while the container and its back stack are empty, and overlapped
 * otherwise.
 */
class ScreenNavigator(val fragmentManager: FragmentManager, val containerId: Int) {

    interface ContainerVisibilityListener {
        fun onContainerVisible()

        fun onContainerOverlapped()
    }

    private var listener: ContainerVisibilityListener? = null
    private var overlapped = false

    private val backStackListener = FragmentManager.OnBackStackChangedListener { notifyListener() }

    init {
        fragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    fun setListener(listener: ContainerVisibilityListener?) {
        this.listener = listener
        // A new listener is told the current state at once, so it needs no separate query.
        overlapped = isOverlapped()
        if (!overlapped) {
            listener?.onContainerVisible()
        } else {
            listener?.onContainerOverlapped()
        }
    }

    /**
     * A fragment added without the back stack still counts, because the container lookup finds it.
     */
    private fun isOverlapped(): Boolean =
        fragmentManager.backStackEntryCount > 0 || fragmentManager.findFragmentById(containerId) != null

    private fun notifyListener() {
        val nowOverlapped = isOverlapped()
        // Changes that keep the state, such as one screen replacing another, produce no callback.
        if (nowOverlapped == overlapped) return
        overlapped = nowOverlapped
        if (overlapped) listener?.onContainerOverlapped() else listener?.onContainerVisible()
    }

    fun release() {
        fragmentManager.removeOnBackStackChangedListener(backStackListener)
        listener = null
    }
}
