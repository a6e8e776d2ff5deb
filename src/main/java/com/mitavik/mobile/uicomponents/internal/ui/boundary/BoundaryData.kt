package com.mitavik.mobile.uicomponents.internal.ui.boundary

import android.graphics.Point
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo

/** A document boundary on a camera preview frame. */
class BoundaryData(val documentBoundary: Array<Point>, val previewInfo: CameraPreviewInfo)
