/*
 * Accepts or rejects a frame's OCR quality by averaging the Quality of its Text-type blocks
 * against a fixed threshold, and accepts frames with no text blocks. A poor result starts a timing
 * window and fires the listener once; after that window passes five seconds, the next poor result
 * is accepted instead.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import com.mitavik.mobile.rtr.IImageCaptureService.QualityAssessmentForOcrBlock
import com.mitavik.mobile.rtr.IImageCaptureService.QualityAssessmentForOcrBlockType
import java.util.concurrent.TimeUnit

internal class QualityChecker {

    companion object {
        private const val QUALITY_THRESHOLD = 40
        private val QUALITY_FALLBACK_TIMEOUT = TimeUnit.SECONDS.toMillis(5)
    }

    /**
     * Time of the first poor quality result, used for the fallback timeout
     */
    private var firstQualityCallbackTimestamp: Long? = null

    fun isQualityAcceptable(
        qualityAssessmentForOcrBlocks: Array<QualityAssessmentForOcrBlock>,
        onPoorQualityListener: () -> Unit
    ): Boolean {
        // Let's take into account only textual blocks
        val qualityAssessmentForTextBlocks = qualityAssessmentForOcrBlocks
            .filter {
                it.Type == QualityAssessmentForOcrBlockType.Text
            }
            .toTypedArray()

        // For documents without text - let's not ask user about quality
        if (qualityAssessmentForTextBlocks.isEmpty()) return true

        val meanQuality = qualityAssessmentForTextBlocks.map { it.Quality }.average()
        // The comparison is strict, so a mean of exactly 40 fails; for example, qualities 30 and
        // 60 average to 45.0 and pass.
        val isQualityAcceptable = meanQuality > QUALITY_THRESHOLD

        if (!isQualityAcceptable) {
            val firstQualityCallbackTimestamp = firstQualityCallbackTimestamp
            val currentTimestamp = System.currentTimeMillis()
            if (firstQualityCallbackTimestamp == null) {
                this.firstQualityCallbackTimestamp = currentTimestamp
                onPoorQualityListener()
            } else if (currentTimestamp - firstQualityCallbackTimestamp > QUALITY_FALLBACK_TIMEOUT) {
                // Clearing the timestamp means the next poor result opens a new window and calls
                // the listener again.
                this.firstQualityCallbackTimestamp = null
                return true
            }
        }

        return isQualityAcceptable
    }
}
