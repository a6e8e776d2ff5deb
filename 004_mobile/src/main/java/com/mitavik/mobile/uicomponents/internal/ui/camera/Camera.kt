package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * The size of the camera's preview frames and how far they are turned clockwise from the screen.
 */
data class CameraPreviewInfo @JvmOverloads constructor(val width: Int = 0, val height: Int = 0, val orientation: Int = 0)

/** A picture taken by the camera and how far it is turned clockwise from upright. */
class PhotoCaptureResult(val bitmap: Bitmap, val orientation: Int)

/** What a picture is taken with: how far the camera is turned from the screen. */
class CaptureParams @JvmOverloads constructor(val orientation: Int = 0) {
    fun withOrientation(orientation: Int): CaptureParams = CaptureParams(orientation)
}

/** A picture as the camera gives it: JPEG bytes and its orientation. */
class CaptureResult(val jpeg: ByteArray, val orientation: Int) {
    fun toPhotoCaptureResult(): PhotoCaptureResult? =
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { PhotoCaptureResult(it, orientation) }
}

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

interface CameraCompatCallbacks {
    fun onBackFacingCameraNotFound()

    /** -1: the camera did not open, -2: no preview, -100: no picture. */
    fun onCameraError(error: Int)

    fun onCameraReady()
}

interface CameraPicturesTakenCallback {
    fun onPicturesTaken(result: CaptureResult)
}

fun interface ShutterCallbackCompat {
    fun onShutter()
}

/**
 * The camera's preview frames in NV21: each frame fills a buffer handed to the camera before.
 */
interface CameraRawDataProxy {
    fun interface PreviewCallback {
        fun onPreviewFrame(data: ByteArray)
    }

    fun setPreviewCallback(callback: PreviewCallback?)

    fun addBuffer(buffer: ByteArray)
}

/**
 * The camera as a scenario uses it: paused while the camera screen is overlapped.
 */
class CameraController(val camera: CameraCompat) {
    /** Told when the camera fails to take a picture. */
    var onPictureFailed: (() -> Unit)? = null

    fun resume() = camera.open()

    fun pause() = camera.release()
}
