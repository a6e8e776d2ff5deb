/*
 * Screens pass the same handler instance to set and later to remove.
 */
package com.mitavik.mobile.uicomponents.internal.ui.navigation

/**
 * Where a screen registers its back handler.
 */
interface BackListener {
    fun set(handler: BackHandler)

    fun remove(handler: BackHandler)
}
