/*
 * Caches page bitmaps by page id and loads missing ones from the typed storage on one background
 * thread. Loaded results are delivered on the main thread, while a cache hit answers at once on
 * the caller's thread. initialize must come before loads, and release drops both the thread and
 * the cache.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads the page images for the page viewer on a background thread and keeps them until a page
 * changes.
 */
class ImageLoader(private val storage: TypedPageStorage) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private var executor: ExecutorService? = null

    fun initialize() {
        executor = Executors.newSingleThreadExecutor()
    }

    fun release() {
        executor?.shutdown()
        executor = null
        cache.clear()
    }

    /** Gives the page's image on the main thread; null when it cannot be loaded. */
    fun load(pageId: String, onLoaded: (Bitmap?) -> Unit) {
        cache[pageId]?.let {
            onLoaded(it)
            return
        }
        // Before initialize or after release nothing loads and onLoaded is never called.
        val executor = executor ?: return
        executor.execute {
            val image = storage.loadImage(pageId)
            mainHandler.post {
                // A failed load is not cached, so the next request tries again.
                image?.let { cache[pageId] = it }
                onLoaded(image)
            }
        }
    }

    /** Forgets the image of a page that changed, or of every page for null. */
    fun invalidate(pageId: String?) {
        if (pageId == null) cache.clear() else cache.remove(pageId)
    }
}
