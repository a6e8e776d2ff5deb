/*
 * Thin wrappers over android.util.Log. publicInfo always logs at info level under one fixed tag
 * and puts the caller's tag into the message, so all public messages share a tag for filtering.
 * The other methods log under the caller's own tag.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.util.Log

/**
 * Logging of the UI components; public info is logged under the SDK's tag.
 */
object Logger {
    private const val PUBLIC_TAG = "MitavikUIComponents"

    @JvmStatic
    fun publicInfo(tag: String, message: String) {
        Log.i(PUBLIC_TAG, "$tag: $message")
    }

    @JvmStatic
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String?, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
