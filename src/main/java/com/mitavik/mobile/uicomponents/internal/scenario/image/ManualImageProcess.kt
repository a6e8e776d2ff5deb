/*
 * Turns a gallery image or a captured photo into a processed bitmap plus an optional document
 * boundary. For gallery URIs, the image header is read first to pick a power-of-two sample size.
 * The image is then decoded, scaled down to fit the maximum size, and its EXIF orientation is read
 * before it joins the shared bitmap path. That path loads the bitmap into the engine's imaging API
 * and detects a document boundary. It then either crops the engine image in place or converts the
 * boundary to preview coordinates, and finally rotates and exports the image.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.media.ExifInterface
import android.net.Uri
import android.util.Size

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.createAndApplyCrop
import com.mitavik.mobile.uicomponents.internal.ui.getSize
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult
import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils

import kotlin.math.max
import kotlin.math.min

@Suppress("TooGenericExceptionThrown")
fun processGalleryUriOnBackground(engine: Engine,
                                  uri: Uri,
                                  context: Context,
                                  settings: ImageCaptureSettingsRepository
): Pair<Bitmap, DocumentBoundaryData?> {
    // Loading yields null when the stream cannot be opened, the header has no valid bounds, or
    // decoding fails; all of these end in this exception.
    val bitmap = loadBitmapFromUri(uri, context, settings.imageFromGalleryMaxSize)
                 ?: throw IllegalArgumentException("Can't load bitmap from uri")
    val orientation = getCameraOrientationFromUri(uri, context)
    return processBitmapOnBackground(engine, bitmap, settings, orientation)
}

private fun loadBitmapFromUri(uri: Uri, context: Context, maxSize: Int): Bitmap? {
    val originalSize = context.getUriBitmapSize(uri) ?: return null
    // Example with a 4000x3000 source and maxSize 1000: the divisors are 4 and 3, the minimum 3
    // rounds down to a sample size of 2, and the image decodes at 2000x1500 before scaleBitmap
    // reduces it to 1000x750.
    val inSampleSize = getSampleSize(originalSize, maxSize)
    val bitmap = loadBitmapFromUriInSampleSize(uri, context, inSampleSize) ?: return null
    return scaleBitmapIfNeeded(bitmap, maxSize)
}

private fun scaleBitmapIfNeeded(bitmap: Bitmap, maxSize: Int): Bitmap {
    // Only shrinks; images already within maxSize on both sides are returned as they are.
    if (bitmap.width <= maxSize && bitmap.height <= maxSize) {
        return bitmap
    }
    return scaleBitmap(bitmap, maxSize)
}

private fun scaleBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
    val scaleFactor = getScaleFactor(bitmap.getSize(), maxSize)
    // Both sides use the same factor, which keeps the aspect ratio, and toInt truncates the
    // fractional pixels.
    val outputWidth = (bitmap.width * scaleFactor).toInt()
    val outputHeight = (bitmap.height * scaleFactor).toInt()
    val config = bitmap.config
    val output = Bitmap.createBitmap(outputWidth, outputHeight, config)
    Canvas(output).apply {
        val matrix = Matrix()
        matrix.setScale(scaleFactor, scaleFactor)
        // Bitmap filtering smooths the downscaled pixels rather than taking the nearest source
        // pixel.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        drawBitmap(bitmap, matrix, paint)
    }
    return output
}

private fun getScaleFactor(size: Size, maxSize: Int): Float {
    val widthPercentage = maxSize.toFloat() / size.width
    val heightPercentage = maxSize.toFloat() / size.height
    // Taking the smaller ratio makes the longer side land exactly on maxSize, e.g. 2000x1500 with
    // maxSize 1000 gives min(0.5, 0.667) = 0.5.
    return min(widthPercentage, heightPercentage)
}

private fun loadBitmapFromUriInSampleSize(uri: Uri, context: Context, inSampleSize: Int): Bitmap? {
    return context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.Options().run {
            this.inSampleSize = inSampleSize
            inJustDecodeBounds = false
            BitmapFactory.decodeStream(it, null, this)
        }
    }
}

/**
 * Decodes only the header, so no pixel memory is allocated. The return null exits this function
 * from inside the inline use block and closes the stream.
 */
private fun Context.getUriBitmapSize(uri: Uri): Size? =
    contentResolver.openInputStream(uri)?.use {
        BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeStream(it, null, this)
            if (outWidth < 1 || outHeight < 1) {
                return null
            }
            Size(outWidth, outHeight)
        }
    }

private fun getSampleSize(size: Size, maxSize: Int): Int {
    val widthDivisor = size.width / maxSize
    val heightDivisor = size.height / maxSize
    // A sample size no larger than either divisor keeps both decoded sides at or above maxSize,
    // leaving the exact fit to scaleBitmap. When a side is already below maxSize, its divisor is
    // 0, highestOneBit(0) is 0, and max forces 1.
    val inSampleSize = min(widthDivisor, heightDivisor)
    return max(1, Integer.highestOneBit(inSampleSize))
}

private fun getCameraOrientationFromUri(uri: Uri, context: Context): Int {
    // From Nougat, EXIF is read from the content stream. Older versions instead treat the URI path
    // as a file path.
    val orientation = if (SdkVersionUtils.hasNougat()) {
        context.contentResolver.openInputStream(uri)
            .use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
    } else {
        ExifInterface(uri.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }

    // Only the three plain rotations are mapped; mirrored, transposed or missing tags give 0.
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}

@Suppress("TooGenericExceptionThrown")
fun processTakenPictureOnBackground(engine: Engine,
                                            result: PhotoCaptureResult,
                                            settings: ImageCaptureSettingsRepository
): Pair<Bitmap, DocumentBoundaryData?> {
    val bitmap = result.bitmap
    return processBitmapOnBackground(engine, bitmap, settings, result.orientation)
}

/**
 * @param rotationAngle is a device orientation when image was taken. Also can be obtained from [getCameraOrientationFromUri].
 */
fun processBitmapOnBackground(engine: Engine,
                              bitmap: Bitmap,
                              settings: ImageCaptureSettingsRepository,
                              rotationAngle: Int
): Pair<Bitmap, DocumentBoundaryData?> {
    // Both use blocks close the image and then the core API after the result has been built, so
    // the exported bitmap must be created inside them.
    engine.createImagingCoreAPI().use { coreAPI ->
        coreAPI.loadImage(bitmap).use { image ->
            return processTakenPictureWithCoreApi(bitmap, image, coreAPI, settings, rotationAngle)
        }
    }
}

private fun processTakenPictureWithCoreApi(bitmap: Bitmap,
                                           image: IImagingCoreAPI.Image,
                                           coreAPI: IImagingCoreAPI,
                                           captureSettings: ImageCaptureSettingsRepository,
                                           orientation: Int
): Pair<Bitmap, DocumentBoundaryData?> {
    val documentBoundary: Array<Point>?
    val boundaryOperation = coreAPI.createDetectDocumentBoundaryOperation().apply {
        DocumentWidth = captureSettings.documentSize.width
        DocumentHeight = captureSettings.documentSize.height
    }
    // Detection runs on the unrotated image, so the boundary points are in the bitmap's original
    // coordinates.
    boundaryOperation.apply(image)
    documentBoundary = boundaryOperation.DocumentBoundary

    val resultDocumentBoundaryData: DocumentBoundaryData?
    if (captureSettings.isCropEnabled && documentBoundary != null) {
        createAndApplyCrop(
            coreAPI,
            documentBoundary,
            captureSettings.documentSize.width,
            captureSettings.documentSize.height,
            image
        )

        resultDocumentBoundaryData = null
    } else {
        // Without a crop, a detected boundary is converted using the bitmap size and orientation;
        // it stays null when nothing was detected.
        resultDocumentBoundaryData = documentBoundary?.let {
            ImageBoundaryConverter.getDocumentBoundary(
                documentBoundary,
                CameraPreviewInfo(
                    bitmap.width,
                    bitmap.height,
                    orientation
                )
            )
        }
    }

    // Values other than 90, 180 or 270, including negative or non-normalized angles, become 0 and
    // leave the image unrotated.
    val rotationAngle = getRotationAngleFromCameraOrientation(orientation)

    // Rotation is applied after cropping, so the crop uses the same coordinates as detection.
    rotate(image, coreAPI, rotationAngle)
    return Pair(image.toBitmap(), resultDocumentBoundaryData)
}

private fun getRotationAngleFromCameraOrientation(orientation: Int): Int {
    return when (orientation) {
        90 -> 90
        180 -> 180
        270 -> 270
        else -> 0
    }
}

private fun rotate(image: IImagingCoreAPI.Image, coreAPI: IImagingCoreAPI, rotationAngle: Int) {
    val rotateOperation = coreAPI.createRotateOperation().apply { Angle = rotationAngle }
    rotateOperation.apply(image)
}
