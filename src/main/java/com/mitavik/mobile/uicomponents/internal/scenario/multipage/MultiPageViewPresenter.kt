/*
 * Inflates the multi-page controls into the capture view's overlay and keeps them in step with the
 * scenario. The scenario calls initialize with the view's dependencies, then feeds mode changes,
 * page counts, progress and saved images; release removes the view again. Before initialize and
 * after release, each update only records its state or does nothing, because the overlay is null.
 * Button clicks go to the constructor's callbacks, so the scenario decides what a close,
 * page-viewer or mode tap does.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * The multi-page controls of the camera screen: close, the auto/manual switch, the page counter
 * that opens the page viewer, the progress while a page is saved, and the saved page's preview.
 */
class MultiPageViewPresenter(
    private val captureModeHolder: CaptureModeHolder,
    private val openPageViewer: () -> Unit,
    private val close: () -> Unit,
    private var isAutoCaptureEnabled: Boolean,
    private val setAutoCaptureEnabled: (Boolean) -> Unit
) {
    private companion object {
        const val PREVIEW_ANIMATION_MS = 600L
    }

    private var dependencies: BaseCaptureScenario.Dependencies? = null
    private var overlay: View? = null
    /**
     * Remembered so that a count given before initialize is shown once the overlay exists.
     */
    private var pageCount = 0

    fun initialize(dependencies: BaseCaptureScenario.Dependencies) {
        this.dependencies = dependencies
        val parent = dependencies.overlay
        // Inflated without attaching, then added to the overlay explicitly, so release can remove
        // exactly this view.
        overlay = LayoutInflater.from(parent.context).inflate(R.layout.uic_multipage_camera_overlay, parent, false).also { view ->
            parent.addView(view)
            view.findViewById<View>(R.id.uic_multipage_close_btn).setOnClickListener { close() }
            view.findViewById<View>(R.id.uic_multipage_pages_btn).setOnClickListener { openPageViewer() }
            view.findViewById<View>(R.id.uic_multipage_auto_capture_btn).setOnClickListener {
                // Only asks for the opposite mode; the label changes when the scenario confirms
                // through onAutoCaptureEnabled.
                setAutoCaptureEnabled(!isAutoCaptureEnabled)
            }
        }
        // Brings the new view to the current mode and count, with the progress bar hidden.
        showAutoCapture()
        updatePageViewerState(pageCount)
        showProgressView(false)
    }

    fun release() {
        overlay?.let { dependencies?.overlay?.removeView(it) }
        overlay = null
        dependencies = null
    }

    fun onScreenVisible() {
        overlay?.setVisible(true)
    }

    fun onScreenOverlapped() {
        overlay?.setVisible(false)
    }

    /** Shows the mode the scenario is in. */
    fun onAutoCaptureEnabled(enabled: Boolean) {
        isAutoCaptureEnabled = enabled
        showAutoCapture()
    }

    private fun showAutoCapture() {
        overlay?.findViewById<Button>(R.id.uic_multipage_auto_capture_btn)?.setText(
            if (isAutoCaptureEnabled) R.string.uic_auto_capture else R.string.uic_manual_capture
        )
    }

    /** In manual mode the camera screen asks for the shutter, in the app's words for the page when it has them. */
    fun onManualCaptureEnabled(uiSettings: MultiPageImageCaptureScenario.UISettings?, pageIndex: Int) {
        val overlay = overlay ?: return
        // Falls back to the built-in manual tip when the app gives none for this page; the tip
        // view hides if both are null.
        val tip = uiSettings?.getString(MultiPageImageCaptureScenario.ResourceType.MANUAL_CAPTURE_TIP, pageIndex)
            ?: dependencies?.uiSettings?.xmlUISettings?.multiPageImage?.manualCaptureTip
        overlay.findViewById<TextView>(R.id.uic_multipage_tip).apply {
            text = tip
            setVisible(tip != null)
        }
    }

    /** The page counter: the pages taken, of the required count when there is one; it opens the viewer once a page is there. */
    fun updatePageViewerState(pageCount: Int) {
        this.pageCount = pageCount
        val overlay = overlay ?: return
        val settings = dependencies?.uiSettings?.xmlUISettings?.multiPageImage ?: return
        // In auto mode the manual tip is hidden on each count update.
        if (isAutoCaptureEnabled) overlay.findViewById<View>(R.id.uic_multipage_tip).setVisible(false)
        val limit = captureModeHolder.mode.captureLimit
        overlay.findViewById<Button>(R.id.uic_multipage_pages_btn).apply {
            // With Fixed(5) and 2 pages, the resource text is formatted with 2 and 5; without a
            // limit it shows just 2.
            text = if (limit is CaptureLimit.Fixed) context.getString(settings.editorCurrentDocumentIndexRes, pageCount, limit.pageCount)
            else pageCount.toString()
            setEnabledState(pageCount > 0)
        }
    }

    fun showProgressView(showProgress: Boolean) {
        overlay?.findViewById<View>(R.id.uic_multipage_progress_bar)?.setVisible(showProgress)
    }

    /** Shows the saved page for a moment over the page counter. */
    fun showPreviewAnimation(image: Bitmap) {
        val preview = overlay?.findViewById<ImageView>(R.id.uic_multipage_preview) ?: return
        preview.setImageBitmap(image)
        preview.setVisible(true)
        preview.alpha = 1f
        // The preview fades from opaque to transparent over PREVIEW_ANIMATION_MS and is hidden at
        // the end. Alpha is reset first, so a new preview during a fade starts opaque.
        preview.animate().alpha(0f).setDuration(PREVIEW_ANIMATION_MS).withEndAction { preview.setVisible(false) }.start()
    }
}
