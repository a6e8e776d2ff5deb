/*
 * Bounds a multi-page session either to a fixed page count or to none.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/** How many pages a scenario captures. */
sealed class CaptureLimit {
    data class Fixed(val pageCount: Int) : CaptureLimit()
    object NoLimit : CaptureLimit()
}

/**
 * NoLimit is never reached; Fixed(3) is reached at 3 pages or more.
 */
fun CaptureLimit.isCaptureLimitReached(pageCount: Int): Boolean =
    this is CaptureLimit.Fixed && pageCount >= this.pageCount
