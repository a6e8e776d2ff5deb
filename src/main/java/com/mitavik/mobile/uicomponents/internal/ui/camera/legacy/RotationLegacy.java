/*
 * Maps a Surface rotation constant to its angle in degrees.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.view.Surface;

/**
 * Degrees of a display rotation.
 */
final class RotationLegacy {
    private RotationLegacy() {
    }

    static int getDegrees(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0 and any value outside the four constants both give 0.
            default:
                return 0;
        }
    }
}
