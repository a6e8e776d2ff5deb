/*
 * A quadrilateral's four corners, each named by its position, in the coordinates of whoever made
 * it.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point

class Boundary(val topLeft: Point, val topRight: Point, val bottomLeft: Point, val bottomRight: Point)
