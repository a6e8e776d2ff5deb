/*
 * Carries one picture's orientation; withOrientation makes a new instance and leaves this one
 * unchanged.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

/** What a picture is taken with: how far the camera is turned from the screen. */
class CaptureParams @JvmOverloads constructor(val orientation: Int = 0) {
    fun withOrientation(orientation: Int): CaptureParams = CaptureParams(orientation)
}
