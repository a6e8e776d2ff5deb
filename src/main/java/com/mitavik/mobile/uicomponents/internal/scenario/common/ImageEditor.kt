/*
 * Runs crop and rotation on bitmaps by loading each into a fresh imaging core API and reading the
 * result back as a new bitmap.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Bitmap
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint

/**
 * The page edits of the scenario through the engine's imaging API: crop and rotation.
 */
class ImageEditor(private val engine: Engine) {

    fun crop(image: Bitmap, boundary: List<ImmutablePoint>, documentWidth: Float, documentHeight: Float): Bitmap =
        engine.createImagingCoreAPI().use { coreAPI ->
            coreAPI.loadImage(image).use {
                createAndApplyCrop(coreAPI, boundary.toPointArray(), documentWidth, documentHeight, it)
                // The bitmap is read before the use blocks close the image and the API, which they
                // do even when an operation throws.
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
}
