package com.mitavik.mobile.uicomponents.scenario

/**
 * The settings of the capture of a page, which an app may set before each page.
 */
interface ImageCaptureSettings {
    /** The document's size in millimetres, or 0 by 0 when any document will do. */
    fun setDocumentSize(documentSize: ImageCaptureScenario.DocumentSize)
}
