/*
 * Turns a null system service lookup into an IllegalStateException that names the service, so
 * callers always get a non-null result.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.content.Context

object ContextUtils {
    /**
     * A system service, looked up through the application context so that no activity is kept.
     */
    @JvmStatic
    fun getSystemService(context: Context, name: String): Any =
        context.applicationContext.getSystemService(name)
            ?: throw IllegalStateException("No system service $name")
}
