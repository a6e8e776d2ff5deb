/*
 * Coordinates page storage, the image cache and the editor for the multi-page scenario. initialize
 * starts a single background thread and loads the pages. Every change then runs on that thread,
 * invalidates the cached image of the pages it touches and reloads the full page list. That list
 * is posted to the main thread and handed to the listeners. release stops the thread, and results
 * that arrive afterwards are dropped. The single thread keeps storage operations in the order they
 * were requested.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The captured pages. Loading, saving, deleting, cropping and rotating run on a background
 * thread; the listeners and callbacks hear of them on the main thread.
 */
class PageRepository(
    private val storage: TypedPageStorage,
    private val imageLoader: ImageLoader,
    private val imageEditor: ImageEditor,
    private val orderedByIndex: Boolean
) {
    interface UpdateListener {
        fun onPagesUpdated(pages: List<Page>)
    }

    /**
     * For the same save, onImageCropped comes before onPageSaved.
     */
    interface SaveCallback {
        fun onImageCropped(image: Bitmap)

        fun onPageSaved(pageId: String, pages: List<Page>)
    }

    private companion object {
        const val TAG = "PageRepository"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var executor: ExecutorService? = null
    private val listeners = mutableListOf<UpdateListener>()

    /** The pages, once loaded. */
    private var pages: List<Page>? = null

    fun initialize() {
        executor = Executors.newSingleThreadExecutor()
        refreshOnBackground(null)
    }

    fun release() {
        executor?.shutdown()
        executor = null
        pages = null
    }

    /** The listener hears of the pages now when they are loaded, and of every change. */
    fun addListener(listener: UpdateListener) {
        listeners.add(listener)
        pages?.let { listener.onPagesUpdated(it) }
    }

    fun removeListener(listener: UpdateListener) {
        listeners.remove(listener)
    }

    private fun background(task: () -> Unit) {
        // Before initialize or after release, the task is dropped with a warning.
        val executor = executor ?: run {
            Logger.w(TAG, "The repository is released")
            return
        }
        executor.execute {
            try {
                task()
            } catch (e: Exception) {
                // A failing task still leads to a reload, so the listeners see what the storage
                // actually holds.
                Logger.e(TAG, "Page storage failed", e)
                refreshOnBackground(null)
            }
        }
    }

    private fun loadPages(): List<Page> {
        // Pages without a stored value count as 0.
        val values = storage.list().map { it to if (orderedByIndex) storage.loadIndex(it) else storage.loadOrder(it) }
        // Ordered pages keep their stored index; otherwise the index is the rank by stored order,
        // e.g. orders 5, 2, 9 give indexes 1, 0, 2. The sort is stable, so equal values keep
        // storage order.
        return values.sortedBy { it.second }.mapIndexed { position, (pageId, value) ->
            Page(pageId, if (orderedByIndex) value else position)
        }
    }

    /** Loads the pages from the storage and gives them to the listeners on the main thread. */
    private fun refreshOnBackground(then: ((List<Page>) -> Unit)?) {
        // Reads the storage on the calling thread; only the result moves to the main thread.
        val loaded = loadPages()
        mainHandler.post {
            // a released repository tells nobody
            if (executor == null) return@post
            pages = loaded
            // The caller's continuation runs before the listeners, with the same list.
            then?.invoke(loaded)
            listeners.toList().forEach { it.onPagesUpdated(loaded) }
        }
    }

    fun save(info: CapturePageInfo, image: Bitmap, boundary: List<ImmutablePoint>?, callback: WeakReference<SaveCallback>) {
        background {
            // A null page id in the info makes a new page.
            val (pageId, cropped) = storage.savePage(info.pageId, info.captureIndex, image, boundary, info.documentSize)
            imageLoader.invalidate(pageId)
            // Posted before the reload below, so the main thread gets the cropped image first; a
            // collected callback hears nothing.
            mainHandler.post { callback.get()?.onImageCropped(cropped) }
            refreshOnBackground { pages -> callback.get()?.onPageSaved(pageId, pages) }
        }
    }

    /** For a page already deleted from the storage, on the caller's background thread. */
    fun deletePageOnBackground(pageId: String) {
        imageLoader.invalidate(pageId)
        refreshOnBackground(null)
    }

    /** For a storage already cleared, on the caller's background thread. */
    fun resetOnBackground() {
        imageLoader.invalidate(null)
        refreshOnBackground(null)
    }

    fun deletePage(pageId: String) = background {
        storage.delete(pageId)
        deletePageOnBackground(pageId)
    }

    fun clear() = background {
        storage.clear()
        resetOnBackground()
    }

    fun rotatePageClockwise(pageId: String) = background {
        storage.rotatePageClockwise(pageId)
        imageLoader.invalidate(pageId)
        refreshOnBackground(null)
    }

    /** Gives the page's original image and its boundary on the main thread. */
    fun loadPageForCrop(pageId: String, onLoaded: (Bitmap?, List<ImmutablePoint>?) -> Unit) = background {
        // The original is the stored one as already turned by any rotations, matching the stored
        // boundary.
        val original = storage.loadRotatedOriginalImage(pageId)
        val boundary = storage.loadBoundary(pageId)
        mainHandler.post { onLoaded(original, boundary) }
    }

    fun cropPage(pageId: String, boundary: List<ImmutablePoint>) = background {
        storage.cropPage(pageId, boundary)
        imageLoader.invalidate(pageId)
        refreshOnBackground(null)
    }
}
