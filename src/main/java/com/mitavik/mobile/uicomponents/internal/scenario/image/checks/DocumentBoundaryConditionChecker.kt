package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import android.graphics.Point
import com.mitavik.mobile.uicomponents.internal.scenario.image.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettings
import kotlin.math.absoluteValue
import kotlin.math.max

/**
 * Checks if [DocumentBoundaryData] matches acceptable requirements.
 * Checks are following:
 * - document boundary quad occupies minimum required amount of view
 * - document boundary quad spans more than LINEAR_RATIO_THRESHOLD_MAX of the frame width or height
 * - document boundary quad is outside frame borders maximum by outsideRatioThreshold
 *   This value changes after each failed check: when the overshoot is at most OUTSIDE_RATIO_THRESHOLD_MAX,
 *   the higher threshold is picked, otherwise the lower one.
 */
internal object DocumentBoundaryConditionChecker {

    private const val LINEAR_RATIO_THRESHOLD_MAX = 0.6f
    private const val OUTSIDE_RATIO_THRESHOLD_MIN = 0.01f
    private const val OUTSIDE_RATIO_THRESHOLD_MAX = 0.05f

    // Current allowed overshoot ratio; updated after each failed within-borders check.
    private var outsideRatioThreshold = OUTSIDE_RATIO_THRESHOLD_MIN

    /**
     * The checks short-circuit, so checkWithinFrameBorders, the only one that changes the shared
     * threshold, runs only after the area and span checks pass.
     */
    fun isConditionAcceptable(
        data: DocumentBoundaryData,
        settings: ImageCaptureSettings
    ): Boolean = checkMinimumArea(data, settings) &&
            checkCloseToFrameBorders(data) &&
            checkWithinFrameBorders(data)

    /**
     * Checks if document boundary is filling the space inside the frame
     * Fills the frame along at least one of its sides by more than LINEAR_RATIO_THRESHOLD_MAX
     */
    private fun checkCloseToFrameBorders(documentBoundaryData: DocumentBoundaryData): Boolean = with(documentBoundaryData) {
        if (documentBoundary.isEmpty()) throwIllegalArgumentException()
        // Span ratios of the boundary's bounding box. For example, x from 200 to 850 in a
        // 1000-wide frame gives 0.65, which passes the 0.6 limit.
        val widthRatio = (documentBoundary.maxBy { it.x }!!.x - documentBoundary.minBy { it.x }!!.x).toFloat() / size.width
        val heightRatio = (documentBoundary.maxBy { it.y }!!.y - documentBoundary.minBy { it.y }!!.y).toFloat() / size.height
        return (max(widthRatio, heightRatio) > LINEAR_RATIO_THRESHOLD_MAX)
    }

    /**
     * Checks if document boundary is within field borders
     * Checking if boundary polygon doesn't pass frame coordinates by some percent
     */
    private fun checkWithinFrameBorders(documentBoundaryData: DocumentBoundaryData): Boolean = with(documentBoundaryData) {
        if (documentBoundary.isEmpty()) throwIllegalArgumentException()
        val viewLeft = documentBoundary.minBy { it.x }!!.x
        val viewRight = documentBoundary.maxBy { it.x }!!.x
        val viewTop = documentBoundary.minBy { it.y }!!.y
        val viewBottom = documentBoundary.maxBy { it.y }!!.y
        // A ratio is negative when that edge lies inside the frame. For example, viewLeft -30 with
        // width 1000 gives an overshoot of 0.03.
        val widthPosExceedanceRatios = listOf((0 - viewLeft).toFloat() / size.width, (viewRight - size.width).toFloat() / size.width)
        val heightPosExceedanceRatios = listOf((0 - viewTop).toFloat() / size.height, (viewBottom - size.height).toFloat() / size.height)
        // The largest overshoot on any side. When the whole box is inside the frame, all four
        // ratios are at most zero and the check passes.
        val maxExceedanceRatio = widthPosExceedanceRatios.plus(heightPosExceedanceRatios).max()!!
        if (maxExceedanceRatio > outsideRatioThreshold) {
            // With the threshold at 0.01, an overshoot of 0.03 fails and raises the threshold to
            // 0.05, so the same position passes next time. An overshoot of 0.08 sets it back to
            // 0.01.
            outsideRatioThreshold = if (maxExceedanceRatio > OUTSIDE_RATIO_THRESHOLD_MAX) OUTSIDE_RATIO_THRESHOLD_MIN else OUTSIDE_RATIO_THRESHOLD_MAX
            return false
        }
        return true
    }

    private fun throwIllegalArgumentException(): Nothing = throw IllegalArgumentException("Document boundary points list is empty")

    /**
     * Returns if document boundary matches required minimum system requirement - minimum document occupied space
     */
    private fun checkMinimumArea(documentBoundaryData: DocumentBoundaryData, imageCaptureSettings: ImageCaptureSettings): Boolean {
        val boundaryQuad = documentBoundaryData.documentBoundary
        // Splits the quad along the 0–2 diagonal. This needs at least four points, listed in order
        // around the quad. For a convex quad, the two triangles add up to its area.
        val firstTriangleArea = calculateTriangleArea(boundaryQuad[0], boundaryQuad[1], boundaryQuad[2])
        val secondTriangleArea = calculateTriangleArea(boundaryQuad[0], boundaryQuad[2], boundaryQuad[3])
        val documentArea = firstTriangleArea + secondTriangleArea
        // A 360000 area in a 1000x1000 frame gives 0.36, which must exceed
        // minimumDocumentToViewRatio.
        val boundaryRatio = documentArea / (documentBoundaryData.size.width * documentBoundaryData.size.height)
        return boundaryRatio > imageCaptureSettings.minimumDocumentToViewRatio
    }

    /**
     * Uses vector product 1/2 |AB x AC| to get triangle area
     */
    private fun calculateTriangleArea(pointA: Point, pointB: Point, pointC: Point): Float {
        val crossProduct = (pointB.x - pointA.x) * (pointC.y - pointA.y) - (pointB.y - pointA.y) * (pointC.x - pointA.x)
        return crossProduct.absoluteValue.toFloat() / 2
    }
}
