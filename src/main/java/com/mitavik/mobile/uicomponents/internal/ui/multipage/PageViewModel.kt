/*
 * Three kinds of pager tile: Captured carries the page id used to load its image and an optional
 * title, while the other two carry only the text they show.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

/** A place in the page viewer: a captured page, an ordered place still to capture, or the tile that adds pages. */
sealed class PageViewModel {
    data class Captured(val pageId: String, val title: String?) : PageViewModel()
    data class NotCaptured(val tip: String) : PageViewModel()
    data class AddPages(val text: String) : PageViewModel()
}
