/*
 * Keeps two start marks, set by open and takePicture, and logs each later camera step at verbose
 * level as the milliseconds since the matching mark. The first preview frame counts from open. The
 * focus, shutter and picture steps count from takePicture, so each mark must be set before the
 * steps that read it.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.os.SystemClock;

import com.mitavik.mobile.uicomponents.internal.utils.Logger;

/**
 * Logs how long the camera's steps take, from opening it and from asking for a picture.
 */
class TimeLoggerLegacy {
    private static final String TAG = "CameraTimes";
    private long mOpened;
    private long mPictureRequested;

    private void log(String step, long since) {
        // elapsedRealtime keeps counting through deep sleep and is not changed when the clock is
        // set, so the differences stay true.
        Logger.v(TAG, step + " after " + (SystemClock.elapsedRealtime() - since) + " ms");
    }

    void open() {
        mOpened = SystemClock.elapsedRealtime();
    }

    void oneShotPreviewCallback() {
        log("first preview frame", mOpened);
    }

    void takePicture() {
        mPictureRequested = SystemClock.elapsedRealtime();
    }

    void startAutoFocus() {
        log("auto focus start", mPictureRequested);
    }

    void autoFocusCallback() {
        log("auto focus", mPictureRequested);
    }

    void shutterCallback() {
        log("shutter", mPictureRequested);
    }

    void rawPictureCallback() {
        log("raw picture", mPictureRequested);
    }

    void postViewPictureCallback() {
        log("post view picture", mPictureRequested);
    }

    void jpegPictureCallback() {
        log("jpeg picture", mPictureRequested);
    }
}
