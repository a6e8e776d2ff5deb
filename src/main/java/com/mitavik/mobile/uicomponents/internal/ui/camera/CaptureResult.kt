/*
 * Holds the camera's JPEG exactly as taken; it is decoded to a bitmap only when
 * toPhotoCaptureResult is called.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.graphics.BitmapFactory

/** A picture as the camera gives it: JPEG bytes and its orientation. */
class CaptureResult(val jpeg: ByteArray, val orientation: Int) {
    /**
     * Null when the bytes do not decode as an image.
     */
    fun toPhotoCaptureResult(): PhotoCaptureResult? =
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { PhotoCaptureResult(it, orientation) }
}
