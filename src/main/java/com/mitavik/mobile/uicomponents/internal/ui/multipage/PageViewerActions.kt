package com.mitavik.mobile.uicomponents.internal.ui.multipage

/** What the page viewer's Close (back) and Done do in the scenario. */
class PageViewerActions(val onCloseCallback: () -> Unit, val onDoneCallback: () -> Unit)
