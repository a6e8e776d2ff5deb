/*
 * Between alive and destroy, at most one picture is outstanding. takePicture stores the params and
 * asks the callback to shoot, and onPictureTaken pairs the JPEG with those params. A refused
 * request, or a picture that comes without a JPEG, finishes with null.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureParams;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureResult;

/**
 * One picture at a time: a request waits for the camera's JPEG and ends in onCaptureFinished.
 */
class CaptureSessionLegacy {

    interface Callback {
        void makePicture();

        void onCaptureFinished(@Nullable CaptureResult result);
    }

    @NonNull
    private final Callback mCallback;
    private boolean mAlive;
    @Nullable
    private CaptureParams mPendingParams;

    CaptureSessionLegacy(@NonNull Callback callback) {
        mCallback = callback;
    }

    void alive() {
        mAlive = true;
    }

    void takePicture(@NonNull CaptureParams params) {
        if (!mAlive || mPendingParams != null) {
            mCallback.onCaptureFinished(null);
            return;
        }
        // The params are stored before makePicture, so a picture delivered during that call still
        // finds them.
        mPendingParams = params;
        mCallback.makePicture();
    }

    void onPictureTaken(@Nullable byte[] jpeg) {
        CaptureParams params = mPendingParams;
        // Cleared before the callback, so onCaptureFinished may start the next picture.
        mPendingParams = null;
        // No params means nothing is awaited, as after releaseLastTry or destroy, so a late JPEG
        // is dropped with no callback.
        if (params != null) {
            mCallback.onCaptureFinished(jpeg == null ? null : new CaptureResult(jpeg, params.getOrientation()));
        }
    }

    /** The camera is going: a picture still awaited is given up. */
    void releaseLastTry() {
        mPendingParams = null;
    }

    void destroy() {
        mAlive = false;
        mPendingParams = null;
    }
}
