/*
 * What the boundary overlay is drawn with: a colour resource id and the window insets, if any.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.support.annotation.ColorRes
import android.view.WindowInsets

class BoundaryViewSettings(@ColorRes val captureColor: Int, val windowInsets: WindowInsets?)
