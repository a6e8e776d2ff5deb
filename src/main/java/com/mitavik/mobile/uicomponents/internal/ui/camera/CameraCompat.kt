/*
 * The camera as the screens use it. It is opened and released around pauses, and it reports
 * readiness and flash support. It focuses and takes pictures whose results go to the registered
 * callbacks. Preview frames come through getRawDataProxy and the frame size through
 * getCameraPreviewInfo.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

/** A camera: its preview on a texture view, its preview frames and its pictures. */
interface CameraCompat {
    fun hasCamera(): Boolean

    fun isCameraReady(): Boolean

    fun isFlashlightEnabled(): Boolean

    fun isTakingPicture(): Boolean

    fun open()

    fun setFlashlightEnabled(isEnabled: Boolean)

    fun hasFlashlight(): Boolean

    fun focus()

    fun addPicturesTakenCallbacks(callback: CameraPicturesTakenCallback)

    fun removePicturesTakenCallbacks(callback: CameraPicturesTakenCallback)

    fun takePicture(params: CaptureParams)

    fun release()

    fun destroy()

    fun getRawDataProxy(): CameraRawDataProxy

    fun getCameraPreviewInfo(): CameraPreviewInfo
}
