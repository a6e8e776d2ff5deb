package com.mitavik.mobile.uicomponents.internal.ui.camera

/**
 * The size of the camera's preview frames and how far they are turned clockwise from the screen.
 */
data class CameraPreviewInfo @JvmOverloads constructor(val width: Int = 0, val height: Int = 0, val orientation: Int = 0)
