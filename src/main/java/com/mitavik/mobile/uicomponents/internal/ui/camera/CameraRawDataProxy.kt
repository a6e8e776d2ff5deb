/*
 * A null callback stops frames, and frames are written only into buffers queued with addBuffer.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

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
