/*
 * Maps a page's typed values onto the byte values of the app's page storage, one key each.
 * Integers and boundary coordinates are stored as big-endian 4-byte ints, the document size as two
 * 4-byte floats, and images as PNG. It is called from the repository's and the image loader's
 * background threads. Saving, cropping and rotating each rewrite several keys of one page in turn.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageBoundaryConverter
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The values of a page in the page storage: its place, the original image as captured (turned as
 * the page is turned) with the document boundary on it, the document size, and the page image
 * cropped to that boundary.
 */
class TypedPageStorage(
    private val pageStorage: MultiPageImageCaptureScenario.PageStorage,
    private val imageEditor: ImageEditor
) {
    /**
     * Each constant is a key inside a page; renaming one leaves values stored under the old name
     * unread.
     */
    private companion object {
        const val INDEX = "index"
        const val ORDER = "order"
        const val ORIGINAL = "original"
        const val BOUNDARY = "boundary"
        const val DOCUMENT_SIZE = "documentSize"
        const val IMAGE = "image"
    }

    fun list(): List<String> = pageStorage.getPages()

    /**
     * A page with no stored index or order reads as 0.
     */
    fun loadIndex(pageId: String): Int = loadInts(pageId, INDEX)?.firstOrNull() ?: 0

    fun loadOrder(pageId: String): Int = loadInts(pageId, ORDER)?.firstOrNull() ?: 0

    fun loadImage(pageId: String): Bitmap? = loadBitmap(pageId, IMAGE)

    /**
     * The boundary is stored flat as x, y pairs; four corners take eight ints.
     */
    fun loadBoundary(pageId: String): List<ImmutablePoint>? =
        loadInts(pageId, BOUNDARY)?.toList()?.chunked(2) { ImmutablePoint(it[0], it[1]) }

    fun loadDocumentSize(pageId: String): ImageCaptureScenario.DocumentSize {
        // No stored size means 0 by 0, the unknown size.
        val bytes = pageStorage.load(pageId, DOCUMENT_SIZE) ?: return ImageCaptureScenario.DocumentSize(0f, 0f)
        val buffer = ByteBuffer.wrap(bytes)
        return ImageCaptureScenario.DocumentSize(buffer.float, buffer.float)
    }

    fun loadRotatedOriginalImage(pageId: String): Bitmap? = loadBitmap(pageId, ORIGINAL)

    fun delete(pageId: String) = pageStorage.delete(pageId)

    fun clear() = pageStorage.clear()

    /**
     * Stores a captured page, in place of the page with pageId when it is given, and returns its id
     * and its image: the original cropped to the boundary, or the original when there is none.
     */
    fun savePage(
        pageId: String?,
        index: Int,
        original: Bitmap,
        boundary: List<ImmutablePoint>?,
        documentSize: ImageCaptureScenario.DocumentSize
    ): Pair<String, Bitmap> {
        // A retaken page keeps its place; a new one goes after the others.
        val order = if (pageId != null) loadOrder(pageId) else (list().maxOfOrNull { loadOrder(it) } ?: -1) + 1
        // A new id comes from the storage; a retake writes over the existing page's keys.
        val id = pageId ?: pageStorage.create()
        storeInts(id, INDEX, intArrayOf(index))
        storeInts(id, ORDER, intArrayOf(order))
        // Eight bytes: width then height, read back in that order by loadDocumentSize.
        pageStorage.store(id, DOCUMENT_SIZE, ByteBuffer.allocate(8).putFloat(documentSize.width).putFloat(documentSize.height).array())
        // The original is kept uncropped, so cropPage can later crop it again to another boundary.
        pageStorage.store(id, ORIGINAL, png(original))
        return id to storeCrop(id, original, boundary, documentSize)
    }

    /** Crops the page anew to another boundary on its original image. */
    fun cropPage(pageId: String, boundary: List<ImmutablePoint>) {
        // Does nothing when the page has no original.
        val original = loadBitmap(pageId, ORIGINAL) ?: return
        storeCrop(pageId, original, boundary, loadDocumentSize(pageId))
    }

    private fun storeCrop(pageId: String, original: Bitmap, boundary: List<ImmutablePoint>?, size: ImageCaptureScenario.DocumentSize): Bitmap {
        // Null removes the stored boundary, and the page image is then the original itself.
        storeInts(pageId, BOUNDARY, boundary?.flatMap { listOf(it.x, it.y) }?.toIntArray())
        val image = if (boundary != null) imageEditor.crop(original, boundary, size.width, size.height) else original
        pageStorage.store(pageId, IMAGE, png(image))
        return image
    }

    /** Turns the page, its original and the boundary on it by 90 degrees clockwise. */
    fun rotatePageClockwise(pageId: String) {
        val original = loadBitmap(pageId, ORIGINAL) ?: return
        val boundary = loadBoundary(pageId)
        if (boundary != null) {
            // The boundary turns by the converter's quarter-turn rule at orientation 90: on a
            // 400x300 original, (10, 20) becomes (279, 10) on the 300x400 result.
            val turned = ImageBoundaryConverter.getDocumentBoundary(boundary.toPointArray(), CameraPreviewInfo(original.width, original.height, 90))
            storeInts(pageId, BOUNDARY, turned.documentBoundary.flatMap { listOf(it.x, it.y) }.toIntArray())
        }
        pageStorage.store(pageId, ORIGINAL, png(imageEditor.rotate(original, 90)))
        // The cropped image is turned as it is, rather than cropped again from the turned
        // original.
        loadImage(pageId)?.let { pageStorage.store(pageId, IMAGE, png(imageEditor.rotate(it, 90))) }
    }

    private fun loadBitmap(pageId: String, key: String): Bitmap? =
        pageStorage.load(pageId, key)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun png(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Reads size / 4 ints; trailing bytes that do not fill an int are ignored, so 9 bytes give 2
     * ints.
     */
    private fun loadInts(pageId: String, key: String): IntArray? =
        pageStorage.load(pageId, key)?.let { bytes -> IntArray(bytes.size / 4) { ByteBuffer.wrap(bytes).getInt(it * 4) } }

    /**
     * Null values are passed on as null data, which DefaultPageStorage treats as deleting the key.
     */
    private fun storeInts(pageId: String, key: String, values: IntArray?) {
        pageStorage.store(pageId, key, values?.let { ints -> ByteBuffer.allocate(ints.size * 4).also { b -> ints.forEach { b.putInt(it) } }.array() })
    }
}
