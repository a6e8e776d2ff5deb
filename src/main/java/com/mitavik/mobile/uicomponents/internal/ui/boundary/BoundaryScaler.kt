/*
 * Turns a boundary found on a raw preview frame into corners on a view: ImageBoundaryConverter
 * first turns the frame upright, then each point is scaled by the view size over the upright frame
 * size.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import android.util.Size
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageBoundaryConverter

object BoundaryScaler {
    /** The boundary on a view of the given size that shows the whole preview frame, turned upright. */
    fun scaleBoundary(boundaryData: BoundaryData, size: Size): Boundary {
        val upright = ImageBoundaryConverter.getDocumentBoundary(boundaryData.documentBoundary, boundaryData.previewInfo)
        val scaled = upright.documentBoundary.map {
            // The arithmetic is integer: a point at x 540 on a 1080-wide upright frame lands at x
            // 360 on a 720-wide view.
            Point(it.x * size.width / upright.size.width, it.y * size.height / upright.size.height)
        }
        // The converter's points go round the shape as top left, top right, bottom right, bottom
        // left, so the third and fourth swap places here.
        return Boundary(scaled[0], scaled[1], scaled[3], scaled[2])
    }
}
