/*
 * Decides whether the page viewer opens after a save.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/**
 * After a page is saved the viewer opens when the page was asked for from the viewer (a retake or
 * an ordered place), or when the required pages are all there.
 */
class OnPageSavedLogic(private val captureModeHolder: CaptureModeHolder) {
    fun shouldShowPageViewerAfterSave(pageCount: Int): Boolean {
        val mode = captureModeHolder.mode
        // Any session other than Free opens it; in a Free session with Fixed(3), it opens at the
        // third page.
        return mode.sessionLimit != SessionLimit.Free || mode.captureLimit.isCaptureLimitReached(pageCount)
    }
}
