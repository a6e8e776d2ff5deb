/*
 * Switches an android.hardware.Camera between focus modes through its parameters and reports
 * whether auto focus is offered. A mode the camera does not list is never set.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * The camera's focus modes: continuous while previewing, auto for a picture.
 */
class AutoFocusLegacy {
    AutoFocusLegacy(Context context) {
    }

    boolean hasAutoFocus(Camera camera) {
        return supports(camera, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    void continuous(Camera camera) {
        setMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    void auto(Camera camera) {
        setMode(camera, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private static boolean supports(Camera camera, String mode) {
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        // A camera that reports no list supports no mode.
        return modes != null && modes.contains(mode);
    }

    private static void setMode(Camera camera, String mode) {
        if (supports(camera, mode)) {
            // The parameters are read again here and written back whole, because setParameters
            // applies the entire object to the camera.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }
}
