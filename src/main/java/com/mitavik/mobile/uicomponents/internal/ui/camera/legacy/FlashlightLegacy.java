/*
 * Turns the torch on or off through the camera's parameters and remembers which it last set. A
 * camera without a torch mode is left untouched and counted as off.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * The camera's torch.
 */
class FlashlightLegacy {
    /**
     * Tracks only what setMode last did; the value is never read back from the camera.
     */
    private boolean mEnabled;

    FlashlightLegacy(Context context) {
    }

    boolean isFlashlightEnabled() {
        return mEnabled;
    }

    boolean isAvailable(Camera camera) {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    void turnOn(Camera camera) {
        setMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
    }

    void turnOff(Camera camera) {
        setMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setMode(Camera camera, String mode) {
        if (!isAvailable(camera)) {
            mEnabled = false;
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        // True only after torch mode was set; setting off makes it false.
        mEnabled = Camera.Parameters.FLASH_MODE_TORCH.equals(mode);
    }
}
