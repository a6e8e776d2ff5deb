/*
 * Gives the camera screen's tips for one page index. Each time a tip is read, it asks the app's UI
 * settings for that index and falls back to the built-in resource text when they return null.
 * Because the getters read anew, a change in the app's settings shows the next time a tip is read.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * The camera screen's tips for one page: the app's texts for that page, else the built-in ones.
 */
class MultiPageImageCaptureTipSettings(
    private val pageIndex: Int,
    private val uiSettings: MultiPageImageCaptureScenario.UISettings,
    private val xmlUISettings: XmlUISettings
) : ImageCaptureScenario.TipSettings {

    override val lookingForPageTip: String
        get() = uiSettings.getString(MultiPageImageCaptureScenario.ResourceType.LOOKING_FOR_PAGE_TIP, pageIndex)
            ?: xmlUISettings.multiPageImage.lookingForPageTip

    override val manualCaptureTip: String
        get() = uiSettings.getString(MultiPageImageCaptureScenario.ResourceType.MANUAL_CAPTURE_TIP, pageIndex)
            ?: xmlUISettings.multiPageImage.manualCaptureTip
}
