package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.graphics.Bitmap

/** A picture taken by the camera and how far it is turned clockwise from upright. */
class PhotoCaptureResult(val bitmap: Bitmap, val orientation: Int)
