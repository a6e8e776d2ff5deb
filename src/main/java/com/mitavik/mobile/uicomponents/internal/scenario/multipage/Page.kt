package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/** A stored page: its id and its place among the pages. */
data class Page(val pageId: String, val index: Int)
