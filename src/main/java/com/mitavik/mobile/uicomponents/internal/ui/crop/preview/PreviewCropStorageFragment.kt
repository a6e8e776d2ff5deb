/*
 * The presenter reads all three values from here. Because the fragment is retained, the very same
 * bitmap outlives a configuration change without passing through a bundle.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint

/**
 * Keeps the captured image, its boundary and the page it is for while the preview is shown, over
 * configuration changes.
 */
class PreviewCropStorageFragment : Fragment() {
    var image: Bitmap? = null
        private set
    var originalBoundary: List<ImmutablePoint>? = null
        private set
    var capturePageInfo: CapturePageInfo? = null
        private set

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps these fields through activity recreation, with no copy of
        // the bitmap.
        retainInstance = true
    }

    fun setImage(image: Bitmap) {
        this.image = image
    }

    /**
     * When this is null, the presenter disables Auto and shows the full image.
     */
    fun setOriginalBoundary(boundary: List<ImmutablePoint>?) {
        originalBoundary = boundary
    }

    fun setCapturePageInfo(capturePageInfo: CapturePageInfo) {
        this.capturePageInfo = capturePageInfo
    }
}
