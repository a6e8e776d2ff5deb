package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/** How many pages a scenario captures. */
sealed class CaptureLimit {
    data class Fixed(val pageCount: Int) : CaptureLimit()
    object NoLimit : CaptureLimit()
}

fun CaptureLimit.isCaptureLimitReached(pageCount: Int): Boolean =
    this is CaptureLimit.Fixed && pageCount >= this.pageCount

/** What the current capture session may take: any next page, or one page again, or one place of an ordered document. */
sealed class SessionLimit {
    object Free : SessionLimit()
    data class RetakeUnordered(val pageId: String) : SessionLimit()
    data class RetakeOrdered(val pageId: String, val index: Int) : SessionLimit()
    data class TakeOrdered(val index: Int) : SessionLimit()
}

data class CaptureMode(val captureLimit: CaptureLimit, val sessionLimit: SessionLimit, val ordered: Boolean)

class CaptureModeHolder(var mode: CaptureMode, var startAsEditorPageId: String?)

/** A stored page: its id and its place among the pages. */
data class Page(val pageId: String, val index: Int)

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
        SessionLimit.Free -> if (mode.ordered) {
            val taken = pages.map { it.index }.toSet()
            CapturePageInfo(null, generateSequence(0) { it + 1 }.first { it !in taken })
        } else {
            CapturePageInfo(null, pages.size)
        }
    }

class PageSettingsHolder(
    val uiSettings: MultiPageImageCaptureScenario.UISettings?,
    val captureSettings: MultiPageImageCaptureScenario.CaptureSettings?
)

/**
 * After a page is saved the viewer opens when the page was asked for from the viewer (a retake or
 * an ordered place), or when the required pages are all there.
 */
class OnPageSavedLogic(private val captureModeHolder: CaptureModeHolder) {
    fun shouldShowPageViewerAfterSave(pageCount: Int): Boolean {
        val mode = captureModeHolder.mode
        return mode.sessionLimit != SessionLimit.Free || mode.captureLimit.isCaptureLimitReached(pageCount)
    }
}
