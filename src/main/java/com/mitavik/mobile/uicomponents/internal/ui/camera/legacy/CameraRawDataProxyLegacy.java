/*
 * Adapts the platform's buffered preview callback to CameraRawDataProxy. It drops the Camera
 * argument, so callers see only the frame bytes.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.hardware.Camera;
import android.support.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;

/**
 * Preview frames of an android.hardware.Camera, each into a buffer handed to it before.
 */
class CameraRawDataProxyLegacy implements CameraRawDataProxy {
    private final Camera mCamera;

    CameraRawDataProxyLegacy(Camera camera) {
        mCamera = camera;
    }

    @Override
    public void setPreviewCallback(@Nullable final PreviewCallback callback) {
        // With buffered delivery each frame is written into a queued buffer, and a frame is
        // dropped when no buffer is queued. A null callback clears delivery.
        mCamera.setPreviewCallbackWithBuffer(callback == null ? null : new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                callback.onPreviewFrame(data);
            }
        });
    }

    @Override
    public void addBuffer(byte[] buffer) {
        mCamera.addCallbackBuffer(buffer);
    }
}
