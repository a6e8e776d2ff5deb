/*
 * A single-method callback for the shutter event.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

fun interface ShutterCallbackCompat {
    fun onShutter()
}
