/*
 * Captures a single document image with the camera that BaseCaptureScenario provides through
 * dependencies. onCameraReady adds the overlay, creates a worker thread and starts the engine's
 * image capture service, which is fed preview frames and reports each processed frame to
 * handleFrame. There the boundary is drawn, the checks choose the tip, and a frame that the
 * service returns as a result is captured. A shutter tap takes a photo instead, which
 * onPictureTaken handles. Both paths set isCapturing, build the Result on the worker and deliver
 * it on the main thread, and onCameraStop undoes what onCameraReady set up.
 */
package com.mitavik.mobile.uicomponents.scenario

import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.support.annotation.MainThread
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImageCaptureService
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageBoundaryConverter
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageCaptureSettingsRepository
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.DocumentBoundaryConditionChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.QualityChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.SdkNotSureTooLongChecker
import com.mitavik.mobile.uicomponents.internal.scenario.image.processTakenPictureOnBackground
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryData
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryView
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryViewSettings
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureParams
import com.mitavik.mobile.uicomponents.internal.ui.camera.CaptureResult
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Captures one image of a document with the camera: automatically, once the document engine
 * holds a steady document that the checks accept, or with the shutter.
 */
class ImageCaptureScenario(private val engine: Engine) : BaseCaptureScenario(), ImageCaptureSettings {

    /**
     * Results and picture failures reach these methods through mainHandler, on the main thread.
     */
    interface Callback {
        @MainThread
        fun onImageCaptured(result: Result)

        @MainThread
        fun onError(exception: Exception)
    }

    /** The captured image, upright; the document boundary on it unless it is cropped to it. */
    class Result(val bitmap: Bitmap, val documentBoundary: Array<Point>?)

    /** A document's size in millimetres. */
    data class DocumentSize(val width: Float, val height: Float)

    /**
     * These texts replace the XML settings' looking-for-page and manual-capture tips; with no
     * TipSettings, the XML tips are shown.
     */
    interface TipSettings {
        val lookingForPageTip: String
        val manualCaptureTip: String
    }

    private companion object {
        const val TAG = "ImageCaptureScenario"
    }

    /**
     * Holds the document size and the crop flag, which are read when the service starts, by the
     * boundary checks and when a shutter photo is processed.
     */
    private val settings = ImageCaptureSettingsRepository()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single-thread executor that exists only between onCameraReady and onCameraStop; background
     * drops any task submitted while it is null.
     */
    private var worker: ExecutorService? = null
    private var callback: Callback? = null
    private var tipSettings: TipSettings? = null
    /**
     * Starts true, so the service begins as soon as onCameraReady runs unless stop came first.
     * startService also needs isCameraReady and no running service.
     */
    private var isAutoCaptureStarted = true
    private var isManualCaptureEnabled = true
    private var isCameraReady = false
    /**
     * Set when a capture begins and reset when its result or failure is posted back; while it is
     * set, handleFrame ignores frames and the shutter does nothing.
     */
    private var isCapturing = false
    private var service: IImageCaptureService? = null
    private var previewInfo: CameraPreviewInfo? = null
    private var overlay: View? = null
    /**
     * Both checkers and the flag below are replaced on every service start, so no state from an
     * earlier run carries over.
     */
    private var qualityChecker = QualityChecker()
    private var notSureChecker = SdkNotSureTooLongChecker()
    private var isNotSureTooLong = false

    val documentSize: DocumentSize
        get() = settings.documentSize

    /**
     * Stored for the next service start and also passed at once to a running service, so the
     * change needs no restart.
     */
    override fun setDocumentSize(documentSize: DocumentSize) {
        settings.documentSize = documentSize
        service?.setDocumentSize(documentSize.width, documentSize.height)
    }

    /**
     * The flag is only stored in settings; unlike setDocumentSize, no running service is told of
     * it.
     */
    fun setCropEnabled(enabled: Boolean) {
        settings.isCropEnabled = enabled
    }

    /**
     * Also shows or hides the shutter at once if the overlay exists; onCameraReady calls this
     * again so that a value set earlier reaches the new overlay.
     */
    fun setManualCaptureEnabled(enabled: Boolean) {
        isManualCaptureEnabled = enabled
        overlay?.findViewById<View>(R.id.uic_shutter_button)?.setVisible(enabled)
    }

    fun setTipSettings(tipSettings: TipSettings?) {
        this.tipSettings = tipSettings
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /** Starts the automatic capture. */
    fun start() {
        isAutoCaptureStarted = true
        startService()
    }

    /** Stops the automatic capture; the shutter still takes pictures while manual capture is enabled. */
    fun stop() {
        // A capture already under way is not cancelled; only the service and its tips stop.
        isAutoCaptureStarted = false
        stopService()
    }

    /**
     * Held in a field so that the same instance can be removed in onCameraStop.
     */
    private val picturesTakenCallback = object : CameraPicturesTakenCallback {
        override fun onPicturesTaken(result: CaptureResult) {
            onPictureTaken(result)
        }
    }

    /**
     * The order matters: the worker and overlay must exist before startService, because the
     * service's frames show tips in the overlay and may start a capture on the worker.
     */
    override fun onCameraReady() {
        isCameraReady = true
        worker = Executors.newSingleThreadExecutor()
        val parent = dependencies.overlay
        overlay = LayoutInflater.from(parent.context).inflate(R.layout.uic_image_capture_overlay, parent, false).also { view ->
            parent.addView(view)
            view.findViewById<BoundaryView>(R.id.uic_boundary_view)
                .setSettings(BoundaryViewSettings(R.color.uic_capture_color, dependencies.uiSettings.windowInsets))
            view.findViewById<View>(R.id.uic_shutter_button).setOnClickListener { takePicture() }
        }
        setManualCaptureEnabled(isManualCaptureEnabled)
        dependencies.camera.camera.addPicturesTakenCallbacks(picturesTakenCallback)
        dependencies.camera.onPictureFailed = ::onPictureFailed
        startService()
    }

    /**
     * Stops the service while isCameraReady is still true, so that stopService can still detach
     * the preview callback; only after that is the camera marked not ready.
     */
    override fun onCameraStop() {
        stopService()
        isCameraReady = false
        // Tasks already queued still run and post their results, and nulling worker makes
        // background drop any later ones. isCapturing is reset so the shutter works after a
        // restart.
        worker?.shutdown()
        worker = null
        isCapturing = false
        dependencies.camera.camera.removePicturesTakenCallbacks(picturesTakenCallback)
        dependencies.camera.onPictureFailed = null
        overlay?.let { dependencies.overlay.removeView(it) }
        overlay = null
    }

    private fun showTip(tip: String?) {
        overlay?.findViewById<TextView>(R.id.uic_capture_tip)?.apply {
            text = tip
            setVisible(tip != null)
        }
    }

    private fun boundaryView(): BoundaryView? = overlay?.findViewById(R.id.uic_boundary_view)

    private fun lookingForPageTip() =
        tipSettings?.lookingForPageTip ?: dependencies.uiSettings.xmlUISettings.multiPageImage.lookingForPageTip

    private fun startService() {
        if (!isAutoCaptureStarted || !isCameraReady || service != null) return
        val camera = dependencies.camera.camera
        // If the camera cannot give its preview info yet, auto capture is skipped with a warning
        // until start or onCameraReady calls startService again.
        val info = try {
            camera.getCameraPreviewInfo()
        } catch (e: IllegalStateException) {
            Logger.w(TAG, "The camera is not ready for auto capture")
            return
        }
        val frames = camera.getRawDataProxy()
        previewInfo = info
        qualityChecker = QualityChecker()
        notSureChecker = SdkNotSureTooLongChecker()
        isNotSureTooLong = false
        val imageCaptureService = engine.createImageCaptureService(object : IImageCaptureService.Callback {
            // The service's buffer goes to the camera's raw data proxy, and the data from the
            // proxy's preview callback below is submitted back to the service.
            override fun onRequestLatestFrame(buffer: ByteArray) = frames.addBuffer(buffer)

            override fun onError(e: Exception) {
                callback?.onError(e)
            }

            override fun onFrameProcessed(status: IImageCaptureService.Status, result: IImageCaptureService.Result?) {
                handleFrame(status, result)
            }
        })
        service = imageCaptureService
        // Reads the field rather than the local, so a frame that arrives after stopService nulled
        // it is dropped.
        frames.setPreviewCallback { data -> service?.submitRequestedFrame(data) }
        imageCaptureService.setDocumentSize(settings.documentSize.width, settings.documentSize.height)
        imageCaptureService.start(info.width, info.height, info.orientation, null)
        boundaryView()?.showCornersTip()
        showTip(lookingForPageTip())
    }

    /**
     * Nulls the field before stopping, so frames and callbacks that arrive meanwhile find no
     * service and are ignored.
     */
    private fun stopService() {
        val stopped = service ?: return
        service = null
        if (isCameraReady) {
            try {
                dependencies.camera.camera.getRawDataProxy().setPreviewCallback(null)
            } catch (e: IllegalStateException) {
                // the camera is already released
            }
        }
        stopped.stop()
        boundaryView()?.hideAll()
        showTip(null)
    }

    /**
     * Handles each processed frame. With no boundary, the screen goes back to searching. With a
     * boundary, the boundary is drawn and must pass the condition check and then the OCR quality
     * check. A failing frame ends the acceptable streak. A passing frame clears the tip and is
     * captured if the service attached a result; otherwise the manual-capture tip may appear.
     */
    private fun handleFrame(status: IImageCaptureService.Status, result: IImageCaptureService.Result?) {
        val info = previewInfo ?: return
        if (service == null || isCapturing) return
        val boundary = status.DocumentBoundary
        if (boundary == null) {
            boundaryView()?.showCornersTip()
            showTip(lookingForPageTip())
            notSureChecker.commitNotAcceptableCondition()
            isNotSureTooLong = false
            return
        }
        boundaryView()?.showBoundary(BoundaryData(boundary, info))
        val upright = ImageBoundaryConverter.getDocumentBoundary(boundary, info)
        // Because && short-circuits, quality is assessed, and its poor-quality tip shown, only
        // when the boundary condition passes; a null assessment is treated as an empty array.
        val acceptable = DocumentBoundaryConditionChecker.isConditionAcceptable(upright, settings) &&
                qualityChecker.isQualityAcceptable(status.QualityAssessmentForOcrBlocks ?: emptyArray()) {
                    showTip(dependencies.uiSettings.xmlUISettings.multiPageImage.poorQualityTip)
                }
        if (!acceptable) {
            notSureChecker.commitNotAcceptableCondition()
            isNotSureTooLong = false
            return
        }
        notSureChecker.commitAcceptableCondition()
        showTip(null)
        if (result != null) {
            capture(result, info)
            return
        }
        // The checker answers once; the tip stays while that streak of acceptable frames lasts.
        isNotSureTooLong = isNotSureTooLong || notSureChecker.isSdkNotSureTooLong()
        if (isNotSureTooLong && isManualCaptureEnabled) {
            showTip(tipSettings?.manualCaptureTip ?: dependencies.uiSettings.xmlUISettings.multiPageImage.manualCaptureTip)
        }
    }

    /** The engine's captured frame, turned upright, with the document boundary on it. */
    private fun capture(result: IImageCaptureService.Result, info: CameraPreviewInfo) {
        // A result without a boundary starts no capture, so a later frame may still be captured.
        val boundary = result.DocumentBoundary ?: return
        isCapturing = true
        background {
            // use closes the image and the API object once the bitmap is made, even on failure.
            // The image is rotated in place by the preview orientation, and the boundary is
            // converted with the same info so that it matches the rotated bitmap.
            engine.createImagingCoreAPI().use { coreAPI ->
                coreAPI.loadImage(result.ImageBuffer, 0, result.ImageWidth, result.ImageHeight).use { image ->
                    coreAPI.createRotateOperation().apply { Angle = info.orientation }.apply(image)
                    Result(image.toBitmap(), ImageBoundaryConverter.getDocumentBoundary(boundary, info).documentBoundary.toPointArray())
                }
            }
        }
    }

    /**
     * A shot is taken only while manual capture is on, no capture is under way, and the camera is
     * ready and not already taking a picture. Auto capture keeps running, but handleFrame ignores
     * frames while isCapturing is set.
     */
    private fun takePicture() {
        val camera = dependencies.camera.camera
        if (isManualCaptureEnabled && !isCapturing && camera.isCameraReady() && !camera.isTakingPicture()) {
            isCapturing = true
            camera.takePicture(CaptureParams())
        }
    }

    private fun onPictureTaken(captureResult: CaptureResult) {
        background {
            val photo = captureResult.toPhotoCaptureResult() ?: throw IllegalStateException("The camera's picture cannot be decoded")
            // The stored settings go into the processing; when it returns no boundary data, the
            // Result carries a null boundary.
            val (bitmap, boundaryData) = processTakenPictureOnBackground(engine, photo, settings)
            Result(bitmap, boundaryData?.documentBoundary?.toPointArray())
        }
    }

    /** The camera took no picture: capture goes on, and the app hears of it. */
    private fun onPictureFailed() {
        mainHandler.post {
            isCapturing = false
            callback?.onError(IllegalStateException("The camera failed to take a picture"))
        }
    }

    /** Makes the result on a background thread and gives it to the callback on the main thread. */
    private fun background(task: () -> Result) {
        // With no worker, that is before onCameraReady or after onCameraStop, the task is dropped
        // without any callback.
        val worker = worker ?: return
        worker.execute {
            val outcome = try {
                kotlin.Result.success(task())
            } catch (e: Exception) {
                // kotlin.Result is written in full because the nested Result class shadows that
                // name here.
                kotlin.Result.failure<Result>(e)
            }
            mainHandler.post {
                isCapturing = false
                // The cast holds because only Exception instances are caught above.
                outcome.onSuccess { callback?.onImageCaptured(it) }.onFailure { callback?.onError(it as Exception) }
            }
        }
    }
}
