/*
 * Holds the mutable capture settings that the scenario and its checks share, with their defaults.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * The settings of an image capture: the document's size (0 when unknown), whether a picture is
 * cropped to the document, how much of the view a document must fill, and how large a picture
 * from the gallery is loaded.
 */
class ImageCaptureSettingsRepository {
    /**
     * Zero in both sides marks an unknown size, the same default that CapturePageInfo starts from.
     */
    var documentSize = ImageCaptureScenario.DocumentSize(0f, 0f)
    var isCropEnabled = true
    var minimumDocumentToViewRatio = 0.15f
    var imageFromGalleryMaxSize = 4096
}

/** The checks of the auto capture read the capture settings. */
typealias ImageCaptureSettings = ImageCaptureSettingsRepository

/** The boundary data of the checks is the scenario's boundary data. */
typealias DocumentBoundaryData = com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
