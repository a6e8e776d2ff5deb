/*
 * Names the kinds of session limit that createCapturePageInfo and OnPageSavedLogic branch on.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/** What the current capture session may take: any next page, or one page again, or one place of an ordered document. */
sealed class SessionLimit {
    object Free : SessionLimit()
    data class RetakeUnordered(val pageId: String) : SessionLimit()
    /**
     * The index becomes the capture index of the retaken page.
     */
    data class RetakeOrdered(val pageId: String, val index: Int) : SessionLimit()
    data class TakeOrdered(val index: Int) : SessionLimit()
}
