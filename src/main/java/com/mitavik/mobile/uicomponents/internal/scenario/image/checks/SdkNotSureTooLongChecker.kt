/*
 * Tracks how long a streak of acceptable conditions has lasted and reports, once per instance,
 * when that streak passes ten seconds. Callers commit each condition, and a not-acceptable commit
 * resets the streak, but the one-shot flag is never cleared.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import java.util.concurrent.TimeUnit

internal class SdkNotSureTooLongChecker {

    private var firstAcceptableConditionStreakTimestamp: Long? = null
    private var isSdkNotSureTooLongReturned: Boolean = false

    companion object {
        private val SDK_NOT_SURE_TOO_LONG_TIMEOUT = TimeUnit.SECONDS.toMillis(10)
    }

    fun commitAcceptableCondition() {
        if (firstAcceptableConditionStreakTimestamp == null) {
            // Only the first commit of a streak sets the start time, so repeated acceptable
            // commits don't push it forward.
            firstAcceptableConditionStreakTimestamp = System.currentTimeMillis()
        }
    }

    fun commitNotAcceptableCondition() {
        firstAcceptableConditionStreakTimestamp = null
    }

    /**
     * Checks if SDK was not sure too long; returns true only once.
     */
    fun isSdkNotSureTooLong(): Boolean {
        if (isSdkNotSureTooLongReturned) return false
        val timeStart = firstAcceptableConditionStreakTimestamp ?: return false
        val nowTime = System.currentTimeMillis()
        return if (nowTime - timeStart > SDK_NOT_SURE_TOO_LONG_TIMEOUT && !isSdkNotSureTooLongReturned) {
            isSdkNotSureTooLongReturned = true
            true
        } else false
    }
}
