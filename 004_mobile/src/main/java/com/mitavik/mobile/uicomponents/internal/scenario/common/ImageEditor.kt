package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Bitmap
import android.graphics.Point
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize

/**
 * The page edits of the scenario through the engine's imaging API: crop, rotation and the
 * document's boundary.
 */
class ImageEditor(private val engine: Engine) {

    fun crop(image: Bitmap, boundary: List<ImmutablePoint>, documentWidth: Float, documentHeight: Float): Bitmap =
        engine.createImagingCoreAPI().use { coreAPI ->
            coreAPI.loadImage(image).use {
                createAndApplyCrop(coreAPI, boundary.toPointArray(), documentWidth, documentHeight, it)
                it.toBitmap()
            }
        }

    fun rotate(image: Bitmap, angle: Int): Bitmap =
        engine.createImagingCoreAPI().use { coreAPI ->
            coreAPI.loadImage(image).use {
                coreAPI.createRotateOperation().apply { Angle = angle }.apply(it)
                it.toBitmap()
            }
        }

    fun detectBoundary(image: Bitmap): DocumentBoundaryData? =
        engine.createImagingCoreAPI().use { coreAPI ->
            coreAPI.loadImage(image).use {
                val operation = coreAPI.createDetectDocumentBoundaryOperation()
                operation.apply(it)
                operation.DocumentBoundary?.let { boundary ->
                    DocumentBoundaryData(ImmutableSize(image.width, image.height), boundary.toDocumentBoundary())
                }
            }
        }

    /** The boundary of the whole image. */
    fun fullBoundary(image: Bitmap): DocumentBoundaryData {
        val right = image.width - 1
        val bottom = image.height - 1
        return DocumentBoundaryData(
            ImmutableSize(image.width, image.height),
            arrayOf(Point(0, 0), Point(right, 0), Point(right, bottom), Point(0, bottom)).toDocumentBoundary()
        )
    }
}
