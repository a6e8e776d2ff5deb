/*
 * Small helpers that set visibility from a flag, pair the enabled state with dimming, and give a
 * bitmap's size.
 */
package com.mitavik.mobile.uicomponents.internal.ui

import android.graphics.Bitmap
import android.util.Size
import android.view.View

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Enables or disables the view; a disabled view is dimmed.
 */
fun View.setEnabledState(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.4f
}

fun Bitmap.getSize(): Size = Size(width, height)
