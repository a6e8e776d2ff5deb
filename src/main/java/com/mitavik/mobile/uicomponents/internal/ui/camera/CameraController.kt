/*
 * Resuming opens the camera and pausing releases it; each is passed straight to the wrapped
 * CameraCompat.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

/**
 * The camera as a scenario uses it: paused while the camera screen is overlapped.
 */
class CameraController(val camera: CameraCompat) {
    /** Told when the camera fails to take a picture. */
    var onPictureFailed: (() -> Unit)? = null

    fun resume() = camera.open()

    fun pause() = camera.release()
}
