/*
 * Events in the camera's life: no back camera, an error code, and readiness to use.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

interface CameraCompatCallbacks {
    fun onBackFacingCameraNotFound()

    /** -1: the camera did not open, -2: no preview, -100: no picture. */
    fun onCameraError(error: Int)

    fun onCameraReady()
}
