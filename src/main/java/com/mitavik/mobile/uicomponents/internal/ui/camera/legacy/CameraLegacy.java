/*
 * Drives the first back-facing camera through the legacy android.hardware.Camera API, from opening
 * the device to handing captured JPEG bytes to CaptureSessionLegacy. open() marks the opening
 * state and the Dispatcher opens the device, then posts the result to the main looper.
 * onCameraOpened then applies flashlight, continuous focus and picture size and wires the
 * TextureView, whose surface callbacks choose a preview size, set orientation and start the
 * preview. makePicture() waits for the first preview frame and an auto-focus result or a 1500 ms
 * timeout before calling Camera.takePicture. The shared mState gates every step: release() resets
 * it, so late open results, focus timeouts and preview restarts are ignored.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureParams;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureResult;
import com.mitavik.mobile.uicomponents.internal.ui.camera.ShutterCallbackCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;
import com.mitavik.mobile.uicomponents.internal.utils.ContextUtils;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements CaptureSessionLegacy.Callback so the capture session can report each finished capture
 * through onCaptureFinished.
 */
public class CameraLegacy implements CameraCompat, CaptureSessionLegacy.Callback {

    @NonNull
    private final Context mContext;

    @NonNull
    private final CameraCompatCallbacks mCallbacks;

    @Nullable
    private final ShutterCallbackCompat mShutterCallback;

    @NonNull
    private final AutoFitTextureView mTextureView;

    /**
     * Used only when the camera lists a supported preview size with exactly this width and height;
     * otherwise a size is computed from the view.
     */
    private final Size mPreferredPreviewSize;

    /**
     * Used only when the camera lists exactly this picture size; otherwise the closest Full HD
     * match is chosen.
     */
    private final Size mPreferredPictureSize;

    /**
     * Index of the first back-facing camera, resolved once in the constructor; -1 means none, and
     * open() then reports onBackFacingCameraNotFound.
     */
    private int mCameraId = -1;
    /**
     * Requested flashlight state; it is only applied once the camera reaches STATE_OPENED.
     */
    private boolean mIsFlashlightEnabled = false;
    private Camera mCamera;
    /**
     * One of STATE_NONE, STATE_OPENING, STATE_OPENED or STATE_ERROR; most camera calls return
     * early unless it is STATE_OPENED.
     */
    private int mState = STATE_NONE;
    private FlashlightLegacy mFlashlight;
    private AutoFocusLegacy mAutoFocus;
    /**
     * Reset by startPreview() and set by the first surface update after it, so it is true only
     * once a frame has arrived.
     */
    private boolean mPreviewAvailable;
    /**
     * Set when a capture must wait for the next preview frame; onPreviewUpdated consumes it.
     */
    private boolean mTakePictureOnPreview;
    /**
     * True from takePictureInternal until Camera.takePicture succeeds; it stops the focus timeout
     * and a late focus callback from both taking a picture.
     */
    private boolean mTakePictureRequested;
    /**
     * Set only after a preview surface was attached and the preview started.
     */
    private boolean mIsCameraReady;
    /**
     * True from takePicture() until onCaptureFinished, a failed Camera.takePicture, or release().
     */
    private boolean mIsTakingPicture;

    /**
     * Replaced through copy(): setupOptimalPreviewSize fills width and height, configureTransform
     * fills orientation.
     */
    private CameraPreviewInfo mCameraPreviewInfo = new CameraPreviewInfo();
    /**
     * Created lazily by getRawDataProxy and dropped in release() because it wraps the released
     * Camera instance.
     */
    private CameraRawDataProxy mCameraRawDataProxy;

    /**
     * A HashSet, so registering the same callback twice notifies it once, in no guaranteed order.
     */
    private final Set<CameraPicturesTakenCallback> cameraPicturesTakenCallbackSet = new HashSet<>();

    private final Dispatcher mDispatcher;
    private final CaptureSessionLegacy mCaptureSession;
    private final TimeLoggerLegacy mTimeLogger;


    public CameraLegacy(@NonNull Context context, @NonNull CameraCompatCallbacks callbacks,
                        @Nullable ShutterCallbackCompat shutterCallback, @NonNull AutoFitTextureView textureView,
                        boolean flashlightMode, Size preferredPreviewSize, Size preferredPictureSize) {
        this.mContext = context;
        this.mCallbacks = callbacks;
        this.mShutterCallback = shutterCallback;
        this.mTextureView = textureView;
        this.mIsFlashlightEnabled = flashlightMode;
        // Queries the device once here, so hasCamera() needs no camera access later.
        mCameraId = getCameraId();
        this.mFlashlight = new FlashlightLegacy(mContext);
        this.mAutoFocus = new AutoFocusLegacy(mContext);
        this.mDispatcher = new Dispatcher();
        this.mTimeLogger = new TimeLoggerLegacy();
        this.mCaptureSession = new CaptureSessionLegacy(this);
        this.mPreferredPreviewSize = preferredPreviewSize;
        this.mPreferredPictureSize = preferredPictureSize;
    }

    /**
     * Returns the index of the first camera reporting CAMERA_FACING_BACK, or -1 when there are no
     * cameras or none faces back.
     */
    private int getCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean hasCamera() {
        return mCameraId >= 0;
    }

    @Override
    public boolean isCameraReady() {
        return mIsCameraReady;
    }

    @Override
    public boolean isFlashlightEnabled() {
        return mFlashlight.isFlashlightEnabled();
    }

    @Override
    public boolean isTakingPicture() {
        return mIsTakingPicture;
    }

    @Override
    public void open() {
        mTimeLogger.open();
        if (mCameraId < 0) {
            Logger.w(TAG, "Device haven't back-facing camera.");
            mIsCameraReady = false;
            // Device haven't back-facing camera
            mCallbacks.onBackFacingCameraNotFound();
            return;
        }
        // Repeated calls while opening or open are ignored; after STATE_ERROR or STATE_NONE a new
        // open is allowed.
        if (mState == STATE_OPENING || mState == STATE_OPENED) {
            return;
        }

        // Start camera opening process
        Logger.i(TAG, "Open camera device");
        mState = STATE_OPENING;
        mDispatcher.openCameraAsync();
    }

    /**
     * Both catch branches leave mCamera null, so the outcome is decided solely by the null check
     * below and always reported through the main-thread handler.
     */
    void handleOpenCameraAsync() {
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException re) {
            Logger.e(TAG, re.getMessage(), re);
            mCamera = null;
        } catch (Exception e) {
            Logger.e(TAG, "Camera is not available.", e);
            mCamera = null;
        }

        if (mCamera != null) {
            mDispatcher.dispatchCameraOpened();
        } else {
            mDispatcher.dispatchCameraNotOpened();
        }
    }

    @MainThread
    void onCameraOpened() {
        Logger.i(TAG, "Camera opened");

        try {
            mState = STATE_OPENED;

            // Applied here because setFlashlightEnabled ignores calls made before STATE_OPENED, so
            // the constructor's flashlightMode only takes effect now.
            setFlashlightEnabled(mIsFlashlightEnabled);

            // Setup auto focus mode
            mAutoFocus.continuous(mCamera);
            // Set picture size.
            setupOutputPictureSize();
            // If surface is available - setup optimal preview size.
            // In another situation it will occurs inside surface texture listener.
            if (mTextureView.isAvailable()) {
                onPreviewSurfaceAvailable(mTextureView.getSurfaceTexture(),
                        mTextureView.getMeasuredWidth(), mTextureView.getMeasuredHeight());
            }
            // The listener covers a surface that becomes available later and drives
            // onPreviewUpdated on every new preview frame.
            mTextureView.setSurfaceTextureListener(mSurfaceListener);

            mCaptureSession.alive();
        } catch (RuntimeException re) {
            Logger.e(TAG, "Camera initialization error", re);
            // The opened camera is given back, so that a later open() can take it again.
            release();
            onCameraNotOpened();
        }
    }

    @MainThread
    void onCameraNotOpened() {
        // STATE_ERROR lets a later open() retry, since open only rejects STATE_OPENING and
        // STATE_OPENED.
        mState = STATE_ERROR;
        mIsCameraReady = false;
        mCallbacks.onCameraError(-1);
    }

    /**
     * Must run before the preview size is chosen, because getIdealPreviewSize derives its aspect
     * ratio from the picture size set here.
     */
    private void setupOutputPictureSize() {
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        Camera.Size optimalSize = null;
        Camera.Size preferredPictureSize =
                mCamera.new Size(mPreferredPictureSize.getWidth(), mPreferredPictureSize.getHeight());
        // Camera.Size equality compares width and height, so only an exact supported match is
        // accepted.
        if (pictureSizes.contains(preferredPictureSize)) {
            optimalSize = preferredPictureSize;
        } else {
            // Find best picture size according to Full HD resolution
            List<Camera.Size> sizes = getSuitableSupportedPictureSizes(params);
            // Candidates are first limited to picture sizes with a matching preview ratio.
            // Example: with candidates 4000x3000, 1920x1080 and 1280x720, the 16:9 sizes match the
            // 1920x1080 target ratio and 1920x1080 wins with zero difference.
            optimalSize = getOptimalSize(sizes, MAX_WIDTH, MAX_HEIGHT,
                    mCamera.new Size(MAX_WIDTH, MAX_HEIGHT), true);
        }
        // Null occurs when no picture size shares an aspect ratio with any preview size; the
        // camera then keeps its current picture size.
        if (optimalSize != null) {
            params.setPictureSize(optimalSize.width, optimalSize.height);
            Logger.i(TAG, "Set camera output to [w=" + optimalSize.width + "; h=" + optimalSize.height + "]");
            mCamera.setParameters(params);
        }
    }

    @NonNull
    private List<Camera.Size> getSuitableSupportedPictureSizes(@NonNull Camera.Parameters params) {
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        List<Camera.Size> suitablePictureSizes = new ArrayList<>();
        for (Camera.Size pictureSizeCandidate : pictureSizes) {
            for (Camera.Size previewSize : previewSizes) {
                // Find preview size with the same aspect ratio as the picture size.
                if (matchAspectRatio(previewSize, pictureSizeCandidate)) {
                    suitablePictureSizes.add(pictureSizeCandidate);
                    break;
                }
            }
        }
        return suitablePictureSizes;
    }

    /**
     * Compares long side over short side, so orientation does not matter. Example: 4000x3000 and
     * 480x640 both give 1.3333 and match within 0.0001.
     */
    private boolean matchAspectRatio(@NonNull Camera.Size size, @NonNull Camera.Size candidate) {

        int sizeWidth = Math.max(size.width, size.height);
        int sizeHeight = Math.min(size.width, size.height);
        double sizeAspectRatio = sizeWidth / (double) sizeHeight;

        int candidateWidth = Math.max(candidate.width, candidate.height);
        int candidateHeight = Math.min(candidate.width, candidate.height);
        double candidateAspectRatio = candidateWidth / (double) candidateHeight;

        return Math.abs(sizeAspectRatio - candidateAspectRatio) < 0.0001;
    }

    @Nullable
    private static Camera.Size getOptimalSize(@NonNull List<Camera.Size> sizes, int idealWidth, int idealHeight,
                                              @NonNull Camera.Size idealRatioSize, boolean allowStretching) {
        int normalizedIdealWidth = Math.max(idealWidth, idealHeight);
        int normalizedIdealHeight = Math.min(idealWidth, idealHeight);

        int idealRatioWidth = Math.max(idealRatioSize.width, idealRatioSize.height);
        int idealRatioHeight = Math.min(idealRatioSize.width, idealRatioSize.height);
        double idealRatio = idealRatioWidth / (double) idealRatioHeight;

        Camera.Size optimalSize = null;
        double minWidthDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;

        boolean matchAspectRatio = false;

        for (Camera.Size size : sizes) {

            if (!allowStretching) {
                // Without stretching, sizes smaller than the ideal in either dimension are
                // skipped; both callers pass true.
                if (size.width < normalizedIdealWidth || size.height < normalizedIdealHeight) {
                    continue;
                }
            }

            // Uses width over height as reported, while the ideal ratio is normalized to long side
            // over short side.
            double ratio = size.width / (double) size.height;

            // Once a matching ratio has been seen, non-matching sizes are skipped; before that
            // they still compete, so a fallback exists. The first match resets the minimums so it
            // beats any earlier non-matching pick.
            if (Math.abs(ratio - idealRatio) > ASPECT_RATIO_TOLERANCE) {
                if (matchAspectRatio) {
                    continue;
                }
            } else {
                if (!matchAspectRatio) {
                    matchAspectRatio = true;
                    minWidthDiff = Double.MAX_VALUE;
                    minHeightDiff = Double.MAX_VALUE;
                }
            }

            double widthDiff = Math.abs(size.width - normalizedIdealWidth);
            double heightDiff = Math.abs(size.height - normalizedIdealHeight);

            // Both differences must improve, so the result depends on order. Example with ideal
            // 1920x1080: after 2048x1152 (diffs 128, 72), 1600x1200 (diffs 320, 120) is rejected.
            if (widthDiff <= minWidthDiff && heightDiff <= minHeightDiff) {
                optimalSize = size;
                minWidthDiff = widthDiff;
                minHeightDiff = heightDiff;
            }
        }

        if (!matchAspectRatio) {
            Logger.v(TAG, "No preview size match the aspect ratio");
        }

        return optimalSize;
    }

    @Override
    public void setFlashlightEnabled(boolean isEnabled) {
        // Calls before the camera is open are dropped without updating mIsFlashlightEnabled.
        if (mState != STATE_OPENED) return;

        mIsFlashlightEnabled = isEnabled;
        if (isEnabled) {
            mFlashlight.turnOn(mCamera);
        } else {
            mFlashlight.turnOff(mCamera);
        }
    }

    @Override
    public boolean hasFlashlight() {
        // Reports false until the camera is open.
        return mState == STATE_OPENED && mFlashlight.isAvailable(mCamera);
    }

    /**
     * The order matters: the preview size must be set before configureTransform, which reads it
     * back to size the view, and both before startPreview. An IOException from setPreviewTexture
     * reports error -2 without starting the preview.
     */
    void onPreviewSurfaceAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        try {
            mCamera.setPreviewTexture(surface);
            setupOptimalPreviewSize(width, height);
            configureTransform(width, height);
            startPreview();
            mIsCameraReady = true;
            mCallbacks.onCameraReady();
        } catch (IOException ioe) {
            Logger.e(TAG, "Failed to set preview surface.", ioe);
            mIsCameraReady = false;
            mCallbacks.onCameraError(-2);
        }
    }

    /**
     * An empty supported list leaves the camera's default preview size and mCameraPreviewInfo
     * unchanged.
     */
    private void setupOptimalPreviewSize(int viewWidth, int viewHeight) {
        if (mState != STATE_OPENED) return;

        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.isEmpty()) {
            Logger.w(TAG, "No suitable preview sizes available");
            return;
        }

        Camera.Size previewSize = null;
        Camera.Size preferredPreviewSize =
                mCamera.new Size(mPreferredPreviewSize.getWidth(), mPreferredPreviewSize.getHeight());
        if (sizes.contains(preferredPreviewSize)) {
            previewSize = preferredPreviewSize;
        } else {
            // The ideal size has the picture aspect ratio scaled to cover the view, so the ratio
            // search favours previews that match the output picture.
            Camera.Size idealPreviewSize = getIdealPreviewSize(viewWidth, viewHeight);
            Camera.Size optimalSize = getOptimalSize(sizes, idealPreviewSize.width, idealPreviewSize.height, idealPreviewSize, true);
            if (optimalSize != null) {
                previewSize = optimalSize;
            } else {
                previewSize = getClosestPreviewSize(sizes, idealPreviewSize);
            }
        }

        if (previewSize != null) {
            Logger.i(TAG, "Set preview size to " + previewSize.width + "x" + previewSize.height);

            // Keeps the orientation previously stored and records the chosen preview dimensions.
            mCameraPreviewInfo = mCameraPreviewInfo.copy(previewSize.width, previewSize.height,
                    mCameraPreviewInfo.getOrientation());

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Expands the view's long or short side so the picture ratio covers it. Example: picture
     * 4000x3000 (1.333) and view 1080x1920 give long 1920, short 1080; 1920 is not below
     * 1080*1.333=1440, so height becomes (int)(1920/1.333+0.5)=1440, giving 1920x1440.
     */
    private Camera.Size getIdealPreviewSize(int viewWidth, int viewHeight) {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size outputSize = parameters.getPictureSize();
        float aspectRatio = outputSize.width / (float) outputSize.height;

        Camera.Size idealPreviewSize;
        if (viewWidth > 0 && viewHeight > 0) {
            int previewWidth = Math.max(viewWidth, viewHeight);
            int previewHeight = Math.min(viewWidth, viewHeight);
            if (previewWidth < previewHeight * aspectRatio) {
                previewWidth = (int) (previewHeight * aspectRatio + 0.5f);
            } else {
                previewHeight = (int) (previewWidth / aspectRatio + 0.5f);
            }
            idealPreviewSize = mCamera.new Size(previewWidth, previewHeight);
        } else {
            WindowManager windowManager = (WindowManager) ContextUtils.getSystemService(mContext, Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // When the view has not been measured, the display size is used instead.
            idealPreviewSize = mCamera.new Size(display.getHeight(), display.getWidth());
        }
        return idealPreviewSize;
    }

    @Nullable
    private Camera.Size getClosestPreviewSize(@NonNull List<Camera.Size> sizes, @NonNull Camera.Size idealSize) {
        int normalizedIdealWidth = Math.max(idealSize.width, idealSize.height);
        int normalizedIdealHeight = Math.min(idealSize.width, idealSize.height);

        Camera.Size closest = null;
        double minWidthDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double widthDiff = Math.abs(size.width - normalizedIdealWidth);
            double heightDiff = Math.abs(size.height - normalizedIdealHeight);

            if (widthDiff <= minWidthDiff && heightDiff <= minHeightDiff) {
                closest = size;
                minWidthDiff = widthDiff;
                minHeightDiff = heightDiff;
            }
        }
        return closest;
    }

    void startPreview() {
        // Clearing the flag first means the next frame counts as the first frame of this preview,
        // which matters after the restart following each JPEG.
        mPreviewAvailable = false;
        mCamera.startPreview();
    }

    /**
     * Runs for every preview frame. Only the first frame after startPreview logs timing and
     * cancels focus, unless a postponed capture needs that focus.
     */
    void onPreviewUpdated() {
        if (!mPreviewAvailable) {
            mTimeLogger.oneShotPreviewCallback();
            Logger.i(TAG, "Preview is available");

            if (!mTakePictureOnPreview) {
                // Just one time call - stop auto focus process.
                safeCancelAutoFocus();
            }
        }

        mPreviewAvailable = true;

        // The postponed flag is cleared on the next frame, and a capture runs only if still
        // requested, so a failed focus() call that set the flag leads to no picture.
        if (mTakePictureOnPreview) {
            Logger.i(TAG, "Postponed take picture");
            mTakePictureOnPreview = false;
            if (mTakePictureRequested) {
                takePictureInternal();
            }
        }
    }

    /**
     * Matches the buffer to the view, sets the display orientation and gives the view the
     * preview's aspect ratio for its current orientation.
     */
    void configureTransform(int viewWidth, int viewHeight) {
        mTextureView.getSurfaceTexture().setDefaultBufferSize(viewWidth, viewHeight);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);

        WindowManager windowManager = (WindowManager) ContextUtils.getSystemService(mContext, Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int displayRotation = display.getRotation();
        // Adding 360 keeps the result non-negative. Example: sensor orientation 90 and display
        // rotation 270 degrees give (90-270+360)%360=180.
        int degrees = (info.orientation - RotationLegacy.getDegrees(displayRotation) + 360) % 360;

        mCameraPreviewInfo = mCameraPreviewInfo.copy(mCameraPreviewInfo.getWidth(), mCameraPreviewInfo.getHeight(),
                degrees);

        Camera.Parameters params = mCamera.getParameters();
        mCamera.setDisplayOrientation(degrees);
        Camera.Size previewSize = params.getPreviewSize();
        int previewWidth = previewSize.width;
        int previewHeight = previewSize.height;
        boolean isHorizontal = viewWidth > viewHeight;
        // Swaps the preview dimensions to the view's orientation. Example: view 1080x1920
        // (portrait) with preview 1920x1080 becomes 1080x1920 before setAspectRatio.
        if (isHorizontal && previewWidth < previewHeight || !isHorizontal && previewWidth > previewHeight) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        Logger.i(TAG, "View width=" + viewWidth + "; view height=" + viewHeight);
        Logger.i(TAG, "Preview width=" + previewWidth + "; preview height=" + previewHeight);
        mTextureView.setAspectRatio(previewWidth, previewHeight);
    }

    @Override
    public void focus() {
        mAutoFocus.auto(mCamera);
        safeCancelAutoFocus();
        safeAutoFocus();
    }

    @Override
    public void addPicturesTakenCallbacks(@NonNull CameraPicturesTakenCallback callback) {
        cameraPicturesTakenCallbackSet.add(callback);
    }

    @Override
    public void removePicturesTakenCallbacks(@NonNull CameraPicturesTakenCallback callback) {
        cameraPicturesTakenCallbackSet.remove(callback);
    }

    @Override
    public void takePicture(@NonNull CaptureParams params) {
        mIsTakingPicture = true;
        mCaptureSession.takePicture(params.withOrientation(mCameraPreviewInfo.getOrientation()));
    }

    @Override
    public void makePicture() {
        if (mState != STATE_OPENED) return;

        mTimeLogger.takePicture();
        takePictureInternal();
    }

    /**
     * With a preview frame seen, it focuses first when supported and takes the picture from the
     * focus callback or the timeout; without a frame it defers to the next preview update.
     */
    private void takePictureInternal() {
        Logger.i(TAG, "Take picture internal");

        mTakePictureRequested = true;

        if (mPreviewAvailable) {
            if (mAutoFocus.hasAutoFocus(mCamera)) {
                // focus occurs asynchronously
                safeAutoFocus();
                // Bounds the wait for focus; the focus callback removes this runnable, so only one
                // of the two continues.
                mDispatcher.postDelayed(mAutoFocusTimeoutCallback, AUTO_FOCUS_TIMEOUT);
                return;
            }

            // takePicture occurs asynchronously
            onReadyToTakePicture();
        } else {
            scheduleTakePicture();
        }
    }

    /**
     * A RuntimeException from autoFocus cancels the pending timeout and defers the capture to the
     * next preview frame instead of failing.
     */
    private void safeAutoFocus() {
        Logger.i(TAG, "Safe auto focus camera");
        try {
            mTimeLogger.startAutoFocus();
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException re) {
            Logger.e(TAG, "Failed to auto focus", re);
            mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
            scheduleTakePicture();
        }
    }

    /**
     * Exceptions are swallowed because cancelling focus is best effort and the caller continues
     * either way.
     */
    private void safeCancelAutoFocus() {
        Logger.i(TAG, "Safe cancel auto focus camera");
        try {
            mCamera.cancelAutoFocus();
        } catch (RuntimeException re) {
            // Ignore exception
        }
    }

    /**
     * Shared by focus() and captures; it only takes a picture when a capture is still requested,
     * so plain focus requests end here.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Logger.i(TAG, "Auto focus: " + success);
            mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
            if (mTakePictureRequested) {
                mTimeLogger.autoFocusCallback();
                onReadyToTakePicture();
            }
        }
    };

    /**
     * Runs on the main looper after AUTO_FOCUS_TIMEOUT and feeds a failed focus result into the
     * normal callback path, but only while the camera is open.
     */
    private final Runnable mAutoFocusTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            Logger.w(TAG, "Auto focus timeout.");
            if (mState == STATE_OPENED) {
                // Force take picture
                mAutoFocusCallback.onAutoFocus(false, mCamera);
            }
        }
    };

    /**
     * Only sets the flag; onPreviewUpdated performs the capture on the next frame.
     */
    private void scheduleTakePicture() {
        Logger.i(TAG, "Schedule take picture");

        mTakePictureOnPreview = true;
    }

    /**
     * The request flag is cleared only after takePicture succeeds; a failure clears
     * mIsTakingPicture and reports error -100.
     */
    void onReadyToTakePicture() {
        try {
            mCamera.takePicture(mCameraShutterCallback, mRawCallback, mPostViewCallback, mJpegCallback);
            mTakePictureRequested = false;
        } catch (RuntimeException re) {
            mIsTakingPicture = false;
            mCallbacks.onCameraError(-100);
        }
    }

    private final Camera.ShutterCallback mCameraShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            mTimeLogger.shutterCallback();

            // passes call to the UI
            if (mShutterCallback != null) {
                mShutterCallback.onShutter();
            }
        }
    };

    /**
     * Used only for timing; the raw bytes are not kept.
     */
    private final Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            mTimeLogger.rawPictureCallback();
        }
    };

    /**
     * Used only for timing; the postview bytes are not kept.
     */
    private final Camera.PictureCallback mPostViewCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            mTimeLogger.postViewPictureCallback();
        }
    };

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            mTimeLogger.jpegPictureCallback();
            // The legacy Camera API stops the preview after a capture, so it is restarted here
            // while the camera remains open.
            if (mState == STATE_OPENED) {
                startPreview();
            }
            mCaptureSession.onPictureTaken(data);
        }
    };

    @Override
    public void onCaptureFinished(@Nullable CaptureResult result) {
        if (result == null) {
            mCallbacks.onCameraError(-100);
        } else {
            for (CameraPicturesTakenCallback callback : cameraPicturesTakenCallbackSet) {
                callback.onPicturesTaken(result);
            }
        }
        // Cleared on both paths so isTakingPicture() becomes false after any outcome.
        mIsTakingPicture = false;
    }

    @Override
    public void release() {
        mState = STATE_NONE;
        mDispatcher.removeCallbacks(mAutoFocusTimeoutCallback);
        // Detaching the listener stops further preview updates from reaching a released camera.
        mTextureView.setSurfaceTextureListener(null);
        if (mCamera != null) {
            Logger.i(TAG, "Release camera device");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mCaptureSession.releaseLastTry();
        // The proxy wraps the released Camera, so a new one is created after the next open.
        mCameraRawDataProxy = null;
        mPreviewAvailable = false;
        mIsTakingPicture = false;
    }

    @Override
    public void destroy() {
        release();

        mCaptureSession.destroy();
    }

    @Override
    public CameraRawDataProxy getRawDataProxy() throws IllegalStateException {
        if (mCamera == null) {
            throw new IllegalStateException("Camera is not ready");
        }
        if (mCameraRawDataProxy == null) {
            mCameraRawDataProxy = new CameraRawDataProxyLegacy(mCamera);
        }
        return mCameraRawDataProxy;
    }

    @Override
    public CameraPreviewInfo getCameraPreviewInfo() throws IllegalStateException {
        if (mCamera == null || mCameraPreviewInfo == null) {
            throw new IllegalStateException("Camera is not ready");
        }
        return mCameraPreviewInfo;
    }

    /**
     * Set only after the camera opens, so preview setup never runs before mCamera exists.
     */
    private final TextureView.SurfaceTextureListener mSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            onPreviewSurfaceAvailable(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            onPreviewUpdated();
        }
    };

    private static final String TAG = "CameraLegacy";

    private static final int STATE_NONE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_OPENED = 2;

    private static final int STATE_ERROR = -1;

    /**
     * Maximum absolute difference between width/height ratios for a size to count as matching in
     * getOptimalSize.
     */
    private static final double ASPECT_RATIO_TOLERANCE = 0.05;

    // Full HD picture size.
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    /**
     * Milliseconds, as passed to Handler.postDelayed.
     */
    private static final long AUTO_FOCUS_TIMEOUT = 1500L;

    /**
     * Helper class, that handle all asynchronous call.
     */
    private class Dispatcher implements Handler.Callback {

        private static final int MSG_CAMERA_OPENED = 20000;
        private static final int MSG_CAMERA_NOT_OPENED = -10000;

        /**
         * Bound to the main looper, so posted messages and runnables run on the main thread
         * whatever thread sends them.
         */
        private final Handler mMainThreadHandler;

        public Dispatcher() {
            mMainThreadHandler = new Handler(Looper.getMainLooper(), this);
        }

        // region Call on main thread

        @MainThread
        public void openCameraAsync() {
            // Runs the open directly on the calling thread; only the result is posted through the
            // handler.
            handleOpenCameraAsync();
        }

        // endregion

        // region Call on all threads

        @AnyThread
        public void dispatchCameraOpened() {
            mMainThreadHandler.sendEmptyMessage(MSG_CAMERA_OPENED);
        }

        @AnyThread
        public void dispatchCameraNotOpened() {
            mMainThreadHandler.sendEmptyMessage(MSG_CAMERA_NOT_OPENED);
        }

        // endregion

        // region Main handler

        @MainThread
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAMERA_NOT_OPENED : {
                    // A release() between the open and the message delivery resets mState to
                    // STATE_NONE, so the stale result is dropped.
                    if (mState != STATE_NONE) {
                        onCameraNotOpened();
                    }
                    return true;
                }
                case MSG_CAMERA_OPENED : {
                    if (mState != STATE_NONE) {
                        onCameraOpened();
                    }
                    return true;
                }
            }
            return false;
        }

        // endregion

        // region Handler stub methods

        public void postDelayed(@NonNull Runnable r, long delayMillis) {
            mMainThreadHandler.postDelayed(r, delayMillis);
        }

        public void removeCallbacks(@NonNull Runnable r) {
            mMainThreadHandler.removeCallbacks(r);
        }

        // endregion
    }
}
