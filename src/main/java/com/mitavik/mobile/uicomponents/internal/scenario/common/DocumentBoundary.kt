/*
 * Converts document boundaries between platform Points and ImmutablePoints, and applies a crop
 * through the imaging core API.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Point
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

/**
 * A document's boundary on an image of the given size, clockwise from the top left corner.
 */
data class DocumentBoundaryData(val size: ImmutableSize, val documentBoundary: List<ImmutablePoint>)

/**
 * Keeps the order of the corners, so a clockwise array stays clockwise.
 */
fun Array<Point>.toDocumentBoundary(): List<ImmutablePoint> = map { ImmutablePoint(it.x, it.y) }

/** The boundary of a whole image of the given size. */
fun fullBoundary(width: Int, height: Int): List<ImmutablePoint> =
    listOf(ImmutablePoint(0, 0), ImmutablePoint(width - 1, 0), ImmutablePoint(width - 1, height - 1), ImmutablePoint(0, height - 1))

fun List<ImmutablePoint>.toPointArray(): Array<Point> = map { Point(it.x, it.y) }.toTypedArray()

/**
 * Crops the image to the document boundary, at the document's proportions when its size is known.
 */
fun createAndApplyCrop(
    coreAPI: IImagingCoreAPI,
    documentBoundary: Array<Point>,
    documentWidth: Float,
    documentHeight: Float,
    image: IImagingCoreAPI.Image
) {
    // The crop operation gets the corners and the document's width and height, then is applied to
    // the image itself; the caller reads the result back from that same image.
    coreAPI.createCropOperation().apply {
        DocumentBoundary = documentBoundary
        DocumentWidth = documentWidth
        DocumentHeight = documentHeight
    }.apply(image)
}
