/*
 * Receives each picture the camera takes, as JPEG bytes with an orientation.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

interface CameraPicturesTakenCallback {
    fun onPicturesTaken(result: CaptureResult)
}
