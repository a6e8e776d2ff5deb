/*
 * Turns a boundary found on a camera frame into the same boundary on the upright frame.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.graphics.Point
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

object ImageBoundaryConverter {
    /**
     * The boundary on a frame of the preview's size, turned upright by the preview's orientation:
     * on the upright image, clockwise from its top left corner.
     */
    fun getDocumentBoundary(documentBoundary: Array<Point>, previewInfo: CameraPreviewInfo): DocumentBoundaryData {
        var width = previewInfo.width
        var height = previewInfo.height
        var points = documentBoundary.map { ImmutablePoint(it.x, it.y) }
        // Makes one quarter turn per 90 degrees, after normalizing the orientation to 0..359, so
        // -90 gives three turns. Example: on a 640x480 frame with orientation 90, corner (10, 20)
        // becomes (459, 10) and the size becomes 480x640.
        repeat(((previewInfo.orientation % 360 + 360) % 360) / 90) {
            // (x, y) goes to (height - 1 - y, x); the corner that was bottom left becomes top left
            val turned = points.map { ImmutablePoint(height - 1 - it.y, it.x) }
            points = listOf(turned[3]) + turned.take(3)
            width = height.also { height = width }
        }
        return DocumentBoundaryData(ImmutableSize(width, height), points)
    }
}
