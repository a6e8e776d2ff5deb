/*
 * Its single Boolean answer reports whether the screen took the back press.
 */
package com.mitavik.mobile.uicomponents.internal.ui.navigation

/**
 * A screen that handles the back key before the host does.
 */
interface BackHandler {
    fun backHandled(): Boolean
}
