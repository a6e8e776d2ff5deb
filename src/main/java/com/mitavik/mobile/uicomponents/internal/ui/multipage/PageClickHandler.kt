/*
 * Turns a tap on any tile that is not a captured page into the presenter's placeholder click; taps
 * on captured pages do nothing.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

/** A tap on a place still to capture, or on the tile that adds pages, goes back to the camera for it. */
class PageClickHandler(private val presenter: PageViewerPresenter) {
    fun onPageClicked(pageViewModel: PageViewModel) {
        if (pageViewModel !is PageViewModel.Captured) {
            presenter.onPagePlaceholderClick()
        }
    }
}
