/*
 * The operations a page viewer presenter calls on its screen: showing the pages, the capture mode
 * and the page number, enabling capture buttons and per-page or all-pages actions, confirmation
 * dialogs for deleting, a progress view, window insets and closing. Most of them take the
 * XmlUISettings from which the screen reads its texts.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.view.WindowInsets
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader

interface PageViewerView {
    fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode)
    fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int)
    fun updateCaptureButtons(addPageButtonEnabled: Boolean, doneButtonEnabled: Boolean)
    fun updateActions(isPerPageActionEnabled: Boolean, isAllPagesActionVisible: Boolean)
    fun initPagerAdapter(imageLoader: ImageLoader)
    fun showProgressView(isProgressShown: Boolean)
    fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings)
    fun applyStringsFromXmlSettings(settings: XmlUISettings)
    fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings)
    fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings)
    fun applyWindowInsets(insets: WindowInsets)
    fun close()
    fun showActionsPopupMenu(isPerPageActionsEnabled: Boolean, isAllPagesActionsEnabled: Boolean, xmlUISettings: XmlUISettings)
}
