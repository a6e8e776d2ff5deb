/*
 * Reports whether the running platform is at least Build.VERSION_CODES.N.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.os.Build

object SdkVersionUtils {
    @JvmStatic
    fun hasNougat(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
