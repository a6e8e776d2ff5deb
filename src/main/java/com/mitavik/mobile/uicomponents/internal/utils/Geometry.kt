/*
 * Small geometry holders: ImmutablePoint is a Point built from two ints, and toSize copies an
 * ImmutableSize's width and height into an android.util.Size.
 */
package com.mitavik.mobile.uicomponents.internal.utils

import android.graphics.Point
import android.util.Size

/**
 * A point copied out of a boundary, which no code changes afterwards.
 */
class ImmutablePoint(x: Int, y: Int) : Point(x, y)

/**
 * An image size kept with a document boundary.
 */
data class ImmutableSize(val width: Int, val height: Int)

fun ImmutableSize.toSize(): Size = Size(width, height)
