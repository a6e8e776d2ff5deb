/*
 * Decides where the next captured page goes, from the capture mode and the stored pages. It
 * carries that choice, with the page's document size, to saving.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * The page to be captured next: the page it replaces (or null for a new one), its place, and the
 * document size set for it.
 */
class CapturePageInfo(val pageId: String?, val captureIndex: Int) {
    var documentSize: ImageCaptureScenario.DocumentSize = ImageCaptureScenario.DocumentSize(0f, 0f)
        private set

    fun setDocumentSize(documentSize: ImageCaptureScenario.DocumentSize) {
        this.documentSize = documentSize
    }
}

/**
 * The next page of the session: the page to retake, the ordered place to fill (the first free one
 * when the session is free), or a new page after the others.
 */
fun createCapturePageInfo(mode: CaptureMode, pages: List<Page>): CapturePageInfo =
    when (val limit = mode.sessionLimit) {
        is SessionLimit.RetakeUnordered -> CapturePageInfo(limit.pageId, pages.firstOrNull { it.pageId == limit.pageId }?.index ?: pages.size)
        is SessionLimit.RetakeOrdered -> CapturePageInfo(limit.pageId, limit.index)
        is SessionLimit.TakeOrdered -> CapturePageInfo(null, limit.index)
        // Ordered free capture fills the lowest index no page holds: with indexes 0, 1 and 3 taken
        // the next is 2, and with none taken it is 0.
        SessionLimit.Free -> if (mode.ordered) {
            val taken = pages.map { it.index }.toSet()
            CapturePageInfo(null, generateSequence(0) { it + 1 }.first { it !in taken })
        } else {
            // Unordered, a new page goes after the others: with 4 pages its index is 4.
            CapturePageInfo(null, pages.size)
        }
    }
