/*
 * Wraps one native recognition context and drives every Java-to-native recognition call through
 * it. Each public recognize, find, extract and has-text method first moves a lock-guarded state
 * from READY to BUSY. It then pushes the configuration, the image and any needed engine data
 * (patterns, dictionaries, keywords, find-text data) into native code, and calls one native entry
 * point. A String result is turned into an exception, and most results are linked back to this
 * context before a finally block returns the state to READY. While a run is in progress, native
 * code calls back into the @Keep methods for progress, rotation, prebuilt words and timers, and
 * destroy uses the same lock to wait for a running call and ask it to cancel. Motion correction,
 * frame quality, color detection and the frame-merger getter skip the state machine and call
 * native code directly.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.Keep;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Set;

/**
 * Contains recognition configuration, callback objects and their state
 * information.
 */
public final class RecognitionContext {

    /**
     * Java assigns this only once, to 0, in the constructor, and no Java code here reads it; the
     * field exists for the native side.
     */
    @SuppressWarnings("unused")
    @Keep
    private final long pointerToNativeContext; /* Pointer to native class instance. */

    /**
     * Taken from the Engine singleton when the context is constructed; recognition methods hand it
     * this context and the current configuration so it can load patterns, dictionaries, keywords
     * and find-text data before each native run.
     */
    private RecognitionData _recognitionData; /* The data used during recognition. */
    /**
     * Set by loadConfiguration at the start of each run and not cleared afterwards; every
     * loadImage variant reads its image resolution, so the configuration must be loaded before any
     * image.
     */
    private RecognitionConfiguration _configuration;
    /**
     * Per-run callback, cleared in resetObjectState; when null, progress callbacks let recognition
     * continue.
     */
    private RecognitionManager.RecognitionCallback _callbackObject;
    private RecognitionManagerImpl.TimersListener _timersListener;
    /**
     * Guards _contextState and _shouldCancel, and is the monitor that destroy waits on and the
     * state setters notify.
     */
    private final Object _contextStateLock = new Object();
    /**
     * Starts READY; moves to BUSY for a run, back to READY afterwards, and to DESTROYED once, in
     * destroy.
     */
    private ContextState _contextState = ContextState.READY;
    /**
     * Set by destroy while a run is BUSY so that the next native progress callback returns 0 and
     * stops the run; only the constructor sets it to false.
     */
    private boolean _shouldCancel;

    /**
     * Creates empty recognition context and loads the license the singleton engine
     * instance provides.
     *
     * @return empty recognition context.
     * @throws BadLicenseException
     */
    public static RecognitionContext createInstance() throws BadLicenseException {
        // The native context is created before the license is loaded into it. If native creation
        // fails, the method returns null instead of throwing; if loading the license fails, the
        // instance is dropped and the BadLicenseException is rethrown to the caller.
        RecognitionContext _instance = new RecognitionContext();
        boolean _isRecognitionContextInstantiated = _instance.tryToInstantiateNativeContext();
        if (_isRecognitionContextInstantiated) {
            try {
                Engine engine = Engine.getInstance();
                engine.getLicense().loadLicense(_instance);
            } catch (BadLicenseException e) {
                _instance = null;
                throw e;
            }
        } else {
            _instance = null;
        }
        return _instance;
    }

    /**
     * Null-safe; blocks in destroy until any running recognition on this context has finished.
     */
    public static void destroyInstance(RecognitionContext _instance) {
        if (_instance != null) {
            _instance.destroy();
            _instance = null;
        }
    }

    /**
     * Waits for a running recognition to stop, marks the context destroyed and
     * frees the native context.
     */
    private void destroy() {
        // The loop re-checks the state after every wakeup, so a spurious wakeup or a notify that
        // does not end BUSY sends it back to waiting. Setting _shouldCancel inside the loop makes
        // the running call's next progress callback return 0, and resetContextState's notify then
        // wakes this wait.
        synchronized (_contextStateLock) {
            while (_contextState == ContextState.BUSY) {
                _shouldCancel = true;
                try {
                    _contextStateLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop goes on, so destroy still does not
                    // return while a run is BUSY.
                    e.printStackTrace();
                }
            }
            // DESTROYED is set while the lock is still held, so any later trySetContextState fails
            // with "Engine is destroyed." before native code is used. The native context is then
            // freed outside the lock.
            _contextState = ContextState.DESTROYED;
        }
        destroyNativeContextInstance();
    }

    /**
     * Creates only the Java side; createInstance is the path that also creates the native context
     * and loads the license.
     */
    public RecognitionContext() {
        pointerToNativeContext = 0L;
        _recognitionData = Engine.getInstance().getRecognitionData();
        _shouldCancel = false;
    }

    /**
     * Only a READY context can change state; DESTROYED and BUSY both throw. A second concurrent
     * call therefore fails at once instead of queueing behind the running one.
     */
    private void trySetContextState(ContextState newContextState) throws IllegalStateException {
        synchronized (_contextStateLock) {
            switch (_contextState) {
                case DESTROYED:
                    throw new IllegalStateException("Engine is destroyed.");
                case BUSY:
                    throw new IllegalStateException("Recognition in progress.");
                default:
                    _contextState = newContextState;
                    _contextStateLock.notify();
            }
        }
    }

    /**
     * Returns the context to READY after an operation that set it to BUSY.
     * Throws if the context was destroyed in the meantime.
     */
    private void resetContextState() {
        // Runs from the finally blocks of the operations. If it throws from there, Java replaces
        // any exception already thrown by the operation with this one. The notify wakes a destroy
        // that is waiting for BUSY to end.
        synchronized (_contextStateLock) {
            if (_contextState == ContextState.DESTROYED) {
                throw new IllegalStateException("RecognitionContext is destroyed from another thread.");
            }
            _contextState = ContextState.READY;
            _contextStateLock.notify();
        }
    }

    /**
     * Reset the state of the object before leaving the recognition methods.
     */
    private void resetObjectState() {
        // The state is returned to READY before the callback and listener are cleared; both are
        // set again by the next prepareRecognitionData.
        resetContextState();
        _callbackObject = null;
        setTimersListener(null);
    }

    /**
     * Setting a timers listener allows time measurement of the internal engine
     * functions.
     *
     * @param listener Timers listener.
     */
    private void setTimersListener(RecognitionManagerImpl.TimersListener listener) {
        _timersListener = listener;
    }

    /**
     * No Java code in this class calls this private hook. It answers true only during a run that
     * supplied a listener, because resetObjectState clears the listener after every run.
     */
    @Keep
    private boolean hasTimersListener() {
        return _timersListener != null;
    }

    /**
     * Also an uncalled private hook; the null check covers calls that arrive when the run supplied
     * no listener, or after it was cleared.
     */
    @Keep
    private void onTimerResult(String timerName, int interval) {
        if (_timersListener != null) {
            _timersListener.onTimerResult(timerName, interval);
        }
    }

    /**
     * Fills the object with the data needed for recognition.
     */
    private void prepareRecognitionData(RecognitionConfiguration config, Bitmap image,
                                        RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) {
        // The configuration is loaded before the image because loadImage(Bitmap) reads the image
        // resolution from _configuration.
        _callbackObject = callback;
        loadConfiguration(config);
        loadImage(image);
        setTimersListener(listener);
    }

    /**
     * This overload loads no image; callers that use it load the NV21 frame themselves right
     * afterwards, still after the configuration.
     */
    private void prepareRecognitionData(RecognitionConfiguration config,
                                        RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) {
        _callbackObject = callback;
        loadConfiguration(config);
        setTimersListener(listener);
    }

    /**
     * An ImageLoadingFailedException from the stream load propagates to the caller, whose finally
     * block still resets the state.
     */
    private void prepareRecognitionData(RecognitionConfiguration config, InputStream imageStream,
                                        ImageLoadingOptions imageOptions, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws ImageLoadingFailedException {
        _callbackObject = callback;
        loadConfiguration(config);
        loadImage(imageStream, imageOptions);
        setTimersListener(listener);
    }

    /**
     * Takes the BUSY state so the thread count cannot change during a recognition, and throws
     * IllegalStateException if a run is in progress or the context is destroyed.
     */
    public void setRecognizerThreadsCount(int threadProcessesCount) {
        trySetContextState(ContextState.BUSY);
        try {
            nativeSetRecognizerThreadsCount(threadProcessesCount);
        } finally {
            resetObjectState();
        }
    }

    /**
     * Native calls report failure by returning a String instead of the result object. The
     * exact-class check sends any String to an exception: one containing "License error" becomes
     * BadLicenseException, and any other becomes RecognitionFailedException. A null result passes
     * through, so callers' casts yield null.
     */
    private void checkRecognitionResult(Object recognitionResult) throws RecognitionFailedException, BadLicenseException {
        if (recognitionResult != null && recognitionResult.getClass() == String.class) {
            String error = recognitionResult.toString();
            if (error.contains("License error")) {
                throw new BadLicenseException(error);
            } else {
                throw new RecognitionFailedException(error);
            }
            //if no exceptions are thrown, recognitionResult should contain the real result
        }
    }

    /**
     * Recognizes an image and returns the resulting {@link MocrLayout}.
     */
    public MocrLayout recognizeText(RecognitionConfiguration config, Bitmap image,
                                    RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException {
        // BUSY is taken before the try block, so if this call is rejected, the finally block does
        // not run and cannot reset the state of the call already running.
        trySetContextState(ContextState.BUSY);
        MocrLayout result = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            // Patterns and dictionaries are loaded after the configuration because they receive
            // the _configuration just set.
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextOnImage();
            checkRecognitionResult(nativeResult);
            // The cast is reached only for a non-String result; a null native result gives a null
            // layout.
            result = (MocrLayout) nativeResult;
            // Links the layout to this context; null is skipped.
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes an image and returns the resulting {@link MocrLayout}.
     */
    public MocrLayout recognizeText(RecognitionConfiguration config, NV21Image image,
                                    RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        // NV21 path: the frame is loaded after the configuration, and a failed native frame load
        // throws ImageLoadingFailedException, with the state still reset in finally.
        trySetContextState(ContextState.BUSY);
        MocrLayout result = null;
        try {
            prepareRecognitionData(config, callback, listener);
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrLayout) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes an image and returns the resulting {@link MocrLayout}.
     */
    public MocrLayout recognizeText(RecognitionConfiguration config, InputStream imageStream,
                                    ImageLoadingOptions imageOptions, RecognitionManager.RecognitionCallback callback,
                                    RecognitionManagerImpl.TimersListener listener) throws ImageLoadingFailedException,
            RecognitionFailedException, BadLicenseException, IllegalStateException, IOException {
        // Stream path: decoding and cropping happen in the native loader, using the options given.
        trySetContextState(ContextState.BUSY);
        MocrLayout result = null;
        try {
            prepareRecognitionData(config, imageStream, imageOptions, callback, listener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrLayout) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes an are of an image and returns the resulting {@link MocrLayout}.
     */
    public MocrLayout recognizeText(RecognitionConfiguration config, Bitmap image,
                                    MocrImageRegion imageRegion, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException {
        // The region is pushed after the image is loaded, and the native entry point for regions
        // is used instead of the whole-image one. A null imageRegion fails with
        // NullPointerException in setImageRegion.
        trySetContextState(ContextState.BUSY);
        MocrLayout result = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            setImageRegion(imageRegion);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextOnImageRegion();
            checkRecognitionResult(nativeResult);
            result = (MocrLayout) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes an area of an image with the given block attributes and returns
     * the resulting {@link MocrLayout}.
     */
    public MocrLayout recognizeTextRegion(RecognitionConfiguration config, Bitmap image,
                                          MocrImageRegion imageRegion, int attributes, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException {
        // The same as region recognition, except that the given block attributes are passed to
        // native code unchanged and a different native entry point runs.
        trySetContextState(ContextState.BUSY);
        MocrLayout result = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            setImageRegion(imageRegion);
            nativeSetBlockAttributes(attributes);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextRegion();
            checkRecognitionResult(nativeResult);
            result = (MocrLayout) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes business card from an image and returns the resulting
     * {@link MocrBusinessCard}.
     */
    public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration config, Bitmap image,
                                                  RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException {
        // Business-card recognition needs keywords as well as patterns and dictionaries; all three
        // are loaded for the configuration just set.
        trySetContextState(ContextState.BUSY);
        MocrBusinessCard result = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadKeywords(this, _configuration);
            Object nativeResult = nativeRecognizeBusinessCardOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrBusinessCard) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes business card from an image and returns the resulting
     * {@link MocrBusinessCard}.
     */
    public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration config, NV21Image image,
                                                  RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException,
            ImageLoadingFailedException {
        // NV21 variant: the frame is loaded after the configuration, then the same three data
        // loads run.
        trySetContextState(ContextState.BUSY);
        MocrBusinessCard result = null;
        try {
            prepareRecognitionData(config, callback, listener);
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadKeywords(this, _configuration);
            Object nativeResult = nativeRecognizeBusinessCardOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrBusinessCard) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Recognizes business card from an image and returns the resulting
     * {@link MocrBusinessCard}.
     */
    public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration config,
                                                  InputStream imageStream, ImageLoadingOptions imageOptions, RecognitionManager.RecognitionCallback callback,
                                                  RecognitionManagerImpl.TimersListener listener) throws ImageLoadingFailedException, RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException {
        // Stream variant of business-card recognition; the image is decoded during
        // prepareRecognitionData.
        trySetContextState(ContextState.BUSY);
        MocrBusinessCard result = null;
        try {
            prepareRecognitionData(config, imageStream, imageOptions, callback, listener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadKeywords(this, _configuration);
            Object nativeResult = nativeRecognizeBusinessCardOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrBusinessCard) nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Searches for barcode in an image and returns the {@link MocrBarcode}.
     */
    public MocrBarcode recognizeBarcode(RecognitionConfiguration config, Bitmap image,
                                        RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException {
        // Barcode search loads no patterns, dictionaries or keywords, and its result is not passed
        // to storeContext.
        trySetContextState(ContextState.BUSY);
        MocrBarcode result = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            Object nativeResult = nativeRecognizeBarcodeOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrBarcode) nativeResult;
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Looks for barcodes in image.
     *
     * @return MocrLayout which contains all the barcodes found
     */
    public MocrLayout extractBarcodes(RecognitionConfiguration config, Bitmap image,
                                      RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException {
        // Loads the same data as recognizeBarcode, but returns a layout, which is linked to this
        // context.
        trySetContextState(ContextState.BUSY);
        MocrLayout layout = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            Object nativeResult = nativeExtractBarcodesOnImage();
            checkRecognitionResult(nativeResult);
            layout = (MocrLayout) nativeResult;
            storeContext(layout);
            return layout;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Looks for barcodes in image.
     *
     * @return MocrLayout which contains all the barcodes found
     */
    public MocrLayout extractBarcodes(RecognitionConfiguration config, NV21Image image,
                                      RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        // NV21 variant; the frame is loaded after the configuration.
        trySetContextState(ContextState.BUSY);
        MocrLayout layout = null;
        try {
            prepareRecognitionData(config, callback, listener);
            loadImage(image);
            Object nativeResult = nativeExtractBarcodesOnImage();
            checkRecognitionResult(nativeResult);
            layout = (MocrLayout) nativeResult;
            storeContext(layout);
            return layout;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Looks for barcodes in image.
     *
     * @return MocrLayout which contains all the barcodes found
     */
    public MocrLayout extractBarcodes(RecognitionConfiguration config,
                                      InputStream imageStream, ImageLoadingOptions imageOptions, RecognitionManager.RecognitionCallback callback,
                                      RecognitionManagerImpl.TimersListener listener) throws ImageLoadingFailedException, RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException {
        // Stream variant; the image is decoded during prepareRecognitionData.
        trySetContextState(ContextState.BUSY);
        MocrLayout layout = null;
        try {
            prepareRecognitionData(config, imageStream, imageOptions, callback, listener);
            Object nativeResult = nativeExtractBarcodesOnImage();
            checkRecognitionResult(nativeResult);
            layout = (MocrLayout) nativeResult;
            storeContext(layout);
            return layout;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Searches for areas with text in an image and returns them wrapped into
     * {@link MocrTextAreaOnPhoto}s.
     */
    public MocrTextAreasOnPhoto findTextOnPhoto(RecognitionConfiguration config, Bitmap image,
                                                RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException {
        // Find-text data is loaded as well as patterns and dictionaries. Photos always pass false
        // for createForDetectColors, and returning after finally gives the same result as
        // returning inside the try.
        trySetContextState(ContextState.BUSY);
        MocrTextAreasOnPhoto result = null;
        try {
            prepareRecognitionData(config, image, callback, listener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadFindTextData(this, _configuration);
            Object nativeResult = nativeFindTextOnImage(false);
            checkRecognitionResult(nativeResult);
            result = (MocrTextAreasOnPhoto) nativeResult;
            storeContext(result);
        } finally {
            resetObjectState();
        }
        return result;
    }

    /**
     * Searches for areas with text in a video frame and returns them wrapped into
     * {@link MocrTextAreaOnPhoto}s.
     */
    public MocrTextAreasOnPhoto findTextOnVideo(RecognitionConfiguration config, NV21Image image,
                                                boolean createForDetectColors, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener)
            throws RecognitionFailedException, BadLicenseException, IllegalStateException, IOException,
            ImageLoadingFailedException {
        // createForDetectColors is passed through to native code; detectColorsInTextAreas takes
        // the areas this returns.
        trySetContextState(ContextState.BUSY);
        MocrTextAreasOnPhoto result = null;
        try {
            prepareRecognitionData(config, callback, listener);
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadFindTextData(this, _configuration);
            Object nativeResult = nativeFindTextOnImage(createForDetectColors);
            checkRecognitionResult(nativeResult);
            result = (MocrTextAreasOnPhoto) nativeResult;
            storeContext(result);
        } finally {
            resetObjectState();
        }
        return result;
    }

    /**
     * Detects colors in text areas obtained with
     * {@link #findTextOnVideo(RecognitionConfiguration, NV21Image, boolean, RecognitionManager.RecognitionCallback, RecognitionManagerImpl.TimersListener)}
     *
     * @param textAreas text areas to detect colors in
     */
    public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas) {
        // Does not take the BUSY state, unlike the recognition calls; the text areas go straight
        // to native code.
        nativeDetectColorsInTextAreas(textAreas);
    }

    public boolean isSearchSmallTextModeEnabled() {
        // A direct native query with no state check.
        return nativeIsSearchSmallTextModeEnabled();
    }

    /**
     * Simply checks if there is text on video frame
     */
    public Rect hasTextOnVideo(RecognitionConfiguration config, NV21Image image,
                               RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener) throws RecognitionFailedException,
            BadLicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        // Loads only find-text data, with no patterns or dictionaries. The Rect result is not
        // linked to the context and is null when native code returns null.
        trySetContextState(ContextState.BUSY);
        Rect result;
        try {
            prepareRecognitionData(config, callback, listener);
            loadImage(image);
            _recognitionData.loadFindTextData(this, _configuration);
            Object nativeResult = nativeHasTextOnImage();
            checkRecognitionResult(nativeResult);
            result = (Rect) nativeResult;
        } finally {
            resetObjectState();
        }
        return result;
    }

    public Boolean performMotionCorrection(RecognitionConfiguration config, NV21Image currentImage,
                                           NV21Image referenceImage, MocrTextAreasOnPhoto textAreas, boolean createForDetectColors) throws RecognitionFailedException, BadLicenseException, IllegalStateException, ImageLoadingFailedException {
        // Motion correction does not take the BUSY state or push the configuration; only the
        // configuration's image resolution is used. Each frame's byte-buffer array offset is
        // passed as the Y-plane offset, so the buffers must be backed by an accessible array, or
        // arrayOffset throws.
        boolean imageLoaded = loadCurrentVideoFrame(currentImage.buffer, currentImage.buffer.arrayOffset(),
                currentImage.width, currentImage.height, currentImage.orientation, config.getImageResolution());
        // Short-circuit order: if the current frame fails to load, the reference frame is not
        // loaded. A null reference frame is skipped and is not an error.
        if (!imageLoaded ||
                (referenceImage != null && !loadReferenceVideoFrame(referenceImage.buffer, referenceImage.buffer.arrayOffset(),
                        referenceImage.width, referenceImage.height, referenceImage.orientation, config.getImageResolution()))) {
            throw new ImageLoadingFailedException("Loading nv21 image failed");
        }
        Object nativeResult = nativePerformMotionCorrection(textAreas, createForDetectColors);
        checkRecognitionResult(nativeResult);
        // The cast gives null if native code returned null.
        return (Boolean) nativeResult;
    }

    public Boolean performMotionCorrectionWithContext(RecognitionConfiguration config, NV21Image currentImage,
                                                      NV21Image referenceImage, MocrTextAreasOnPhoto textAreas, boolean createForDetectColors,
                                                      int maxCCQuads) throws RecognitionFailedException, BadLicenseException, IllegalStateException,
            ImageLoadingFailedException {
        // Loads the frames the same way as performMotionCorrection; maxCCQuads goes to native code
        // unchanged.
        boolean imageLoaded = loadCurrentVideoFrame(currentImage.buffer, currentImage.buffer.arrayOffset(),
                currentImage.width, currentImage.height, currentImage.orientation, config.getImageResolution());
        if (!imageLoaded ||
                (referenceImage != null && !loadReferenceVideoFrame(referenceImage.buffer, referenceImage.buffer.arrayOffset(),
                        referenceImage.width, referenceImage.height, referenceImage.orientation, config.getImageResolution()))) {
            throw new ImageLoadingFailedException("Loading nv21 image failed");
        }
        Object nativeResult = nativePerformMotionCorrectionWithContext(textAreas,
                createForDetectColors, maxCCQuads);
        checkRecognitionResult(nativeResult);
        return (Boolean) nativeResult;
    }

    public void performMotionCorrectionSetCurrentFrameAsNewReference() {
        // Calls native code directly, with no state check or configuration.
        nativePerformMotionCorrectionSetCurrentFrameAsNewReference();
    }

    public void performMotionCorrectionFreeContext() {
        // Calls native code directly, with no state check.
        nativePerformMotionCorrectionFreeContext();
    }

    public FullTextFrameMergerResult fullTextFrameMergerGetResultAsAreasOnPhoto() throws RecognitionFailedException,
            BadLicenseException {
        // Uses the same String-as-error convention as the recognition calls.
        final Object nativeResult = nativeFullTextFrameMergerGetResultAsAreasOnPhoto();
        checkRecognitionResult(nativeResult);
        FullTextFrameMergerResult result = (FullTextFrameMergerResult) nativeResult;
        // The areas are linked to this context only when a result exists; storeContext also skips
        // null areas.
        if (nativeResult != null) {
            storeContext(result._areas);
        }
        return result;
    }

    /**
     * @param textRect Bounding rectangle of interesting text area
     * @return quality estimate of the frame
     */
    public int estimateFrameQuality(RecognitionConfiguration config, NV21Image image, int percentile,
                                    int sparse, Rect textRect) {
        // The rectangle is flattened in left, top, right, bottom order; for example, a Rect(10,
        // 20, 110, 70) becomes {10, 20, 110, 70}. A null textRect throws NullPointerException
        // here.
        int textRectCoords[] = new int[4];
        textRectCoords[0] = textRect.left;
        textRectCoords[1] = textRect.top;
        textRectCoords[2] = textRect.right;
        textRectCoords[3] = textRect.bottom;
        return nativeEstimateFrameQuality(image, config.getImageResolution(), percentile, sparse,
                textRectCoords);
    }

    /**
     * Searches for barcode in an image and returns the {@link MocrBarcode}.
     */
    public MocrBarcode recognizeBarcode(RecognitionConfiguration config, InputStream imageStream,
                                        ImageLoadingOptions imageOptions, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener listener)
            throws ImageLoadingFailedException, RecognitionFailedException, BadLicenseException,
            IllegalStateException, IOException {
        // Stream variant of barcode search; like the Bitmap one, it loads no patterns and does not
        // link its result.
        trySetContextState(ContextState.BUSY);
        MocrBarcode result = null;
        try {
            prepareRecognitionData(config, imageStream, imageOptions, callback, listener);
            Object nativeResult = nativeRecognizeBarcodeOnImage();
            checkRecognitionResult(nativeResult);
            result = (MocrBarcode) nativeResult;
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Each vertex becomes scaleNominator*v/scaleDenominator plus dx or dy. Multiplying before
     * dividing keeps precision under int division, which truncates toward zero. For example, a
     * nominator of 3, a denominator of 2 and a dx of 5 map x=101 to 303/2+5 = 156. Large
     * coordinates can overflow the product.
     */
    public void scaleTextAreas(MocrTextAreasOnPhoto textAreas,
                               int scaleNominator, int scaleDenominator, int dx, int dy) {
        for (MocrTextAreaOnPhoto area : textAreas.getTextAreas()) {
            // Each area quadrangle has four vertices, indexed 0 through 3.
            for (int j = 0; j < 4; j++) {
                Point vx = area.getQuadrangleVertex(j);
                area.setQuadrangleVertex(j, scaleNominator * vx.x / scaleDenominator + dx,
                        scaleNominator * vx.y / scaleDenominator + dy);
            }
            // Translation segments carry their own quadrangles and get the same transform.
            for (MocrTranslationSegment translationSegment : area.getTranslationSegments()) {
                for (int j = 0; j < 4; j++) {
                    Point vx = translationSegment.getQuadrangleVertex(j);
                    translationSegment.setQuadrangleVertex(j, scaleNominator * vx.x / scaleDenominator
                            + dx, scaleNominator * vx.y / scaleDenominator + dy);
                }
            }
        }
        // After the Java-side objects are updated, native code receives the same factors.
        nativeScaleTextAreas(textAreas, scaleNominator, scaleDenominator, dx, dy);
    }

    /**
     * Return convention: 0 stops the run and 1 continues. The cancel flag is read under the lock,
     * but the user callback runs outside it, so a slow callback does not hold the lock that
     * destroy needs. The callback's true maps to 0 (stop). recognitionWarning is used as an index
     * into RecognitionWarning.values(), so an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    @Keep
    private int onRecognitionProgress(int progress, int recognitionWarning) {
        boolean shouldCancel;
        synchronized (_contextStateLock) {
            shouldCancel = _shouldCancel;
            if (shouldCancel) {
                return 0;
            }
        }
        if (_callbackObject != null) {
            return _callbackObject.onRecognitionProgress(progress,
                    RecognitionManager.RecognitionWarning.values()[recognitionWarning]) ? 0 : 1;
        } else {
            //continue the recognition process if there is no callback
            return 1;
        }
    }

    @Keep
    private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo) {
        // Forwards to the callback only if one was supplied for this run.
        if (_callbackObject != null) {
            _callbackObject.onPrebuiltWordsInfoReady(layoutInfo);
        }
    }

    @Keep
    void onRotationTypeDetected(int rotation) {
        if (_callbackObject != null) {
            // rotation is used as an ordinal index into RotationType.values(), so it must be
            // within that enum's range.
            _callbackObject.onRotationTypeDetected(RecognitionManager.RotationType.values()[rotation]);
        }
    }

    private static int[] getRecognitionLanguagesIds(Set<RecognitionLanguage> languages,
                                                    UserRecognitionLanguagesSet userDefinedLanguages) {
        // Built-in language ids come first, then user-defined ids; for example, 2 built-in and 1
        // user language give a 3-element array. Duplicates are not removed.
        final int languagesCount = languages.size() + userDefinedLanguages.size();
        final int[] languagesIds = new int[languagesCount];
        int i = 0;
        for (RecognitionLanguage language : languages) {
            languagesIds[i++] = language.getLanguageId();
        }
        for (int id : userDefinedLanguages) {
            languagesIds[i++] = id;
        }
        return languagesIds;
    }

    private void loadConfiguration(RecognitionConfiguration config) {
        // Stored before anything else so that later image and data loads in the same run see this
        // configuration.
        _configuration = config;
        nativeSetImageProcessingOptions(_configuration.getImageProcessingOptionsInternal());
        // Enums are passed by ordinal, so reordering RecognitionMode or the confidence-level
        // constants changes the values native code receives.
        nativeSetRecognitionMode(_configuration.getRecognitionMode().ordinal());
        nativeSetBarcodeTypes(_configuration.getBarcodeTypes(), _configuration.getDetectBarcodeOrientation());
        nativeSetDefaultCodePage(_configuration.getDefaultCodePage().getCodePage());
        nativeSetUnknownLetter(_configuration.getUnknownLetter());
        nativeSetConfidenceLevel(_configuration.getRecognitionConfidenceLevel().ordinal());
        // Stays null when there is no custom search region or the region has no rectangles, so
        // native code gets null rather than an empty array.
        int[] regionCoords = null;
        MocrImageRegion findTextCustomSearchRegion = _configuration.getFindTextCustomSearchRegion();
        if (findTextCustomSearchRegion != null) {
            Collection<Rect> regionRects = findTextCustomSearchRegion.getRects();
            if (regionRects.size() > 0) {
                int k = 0;
                // Four ints per rectangle: two rectangles give an 8-element array, filled with
                // left, top, right, bottom for each rectangle in turn.
                regionCoords = new int[regionRects.size() * 4];
                for (Rect rect : regionRects) {
                    regionCoords[k++] = rect.left;
                    regionCoords[k++] = rect.top;
                    regionCoords[k++] = rect.right;
                    regionCoords[k++] = rect.bottom;
                }
            }
        }
        boolean prohibitVerticalText = _configuration.getProhibitVerticalText();
        nativeSetFineFindTextParams(_configuration.getFindMultipleAreasMode().ordinal(),
                prohibitVerticalText, regionCoords);
        int[] recognitionLanguagesIds = getRecognitionLanguagesIds(
                _configuration.getRecognitionLanguages(), _configuration.getUserRecognitionLanguagesInternal());
        // A false result from native language setup is reported as an OutOfMemoryError.
        if (!nativeSetLanguages(recognitionLanguagesIds))
            throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
    }

    private void setImageRegion(MocrImageRegion imageRegion) {
        // Unlike the custom search region in loadConfiguration, an empty region here sends a
        // zero-length array, not null.
        Collection<Rect> regionRects = imageRegion.getRects();
        int k = 0;
        int[] regionCoords = new int[regionRects.size() * 4];
        for (Rect rect : regionRects) {
            regionCoords[k++] = rect.left;
            regionCoords[k++] = rect.top;
            regionCoords[k++] = rect.right;
            regionCoords[k++] = rect.bottom;
        }
        nativeSetImageRegion(regionCoords);
    }

    /**
     * Reads the stream as UTF-8 text in chunks of up to bufferLength chars and joins them into one
     * string. An IOException ends reading and returns whatever was read so far, which may be "".
     * Closing the stream is left to the caller.
     */
    private String readPatternFile(InputStream stream) {
        int bufferLength = 3245;
        char[] buffer = new char[bufferLength];
        String dataString = "";
        int bytesRead = 0;
        try {
            Reader in = new InputStreamReader(stream, "UTF-8");
            while ((bytesRead = in.read(buffer, 0, bufferLength)) > 0)
                dataString += String.copyValueOf(buffer, 0, bytesRead);
        } catch (IOException e) {
        }
        return dataString;
    }

    private void loadImage(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The native image is allocated with the full size and resolution before any pixels are
        // pushed; a false result becomes an OutOfMemoryError.
        if (!initFineImage(width, height, _configuration.getImageResolution())) {
            throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");
        }
        // Each ARGB pixel takes 4 bytes. The strip height keeps one strip within
        // MAX_FINE_IMAGE_CHUNK_SIZE bytes; for example, a width of 1000 gives a stride of 4000 and
        // at most 262 rows per strip. A 600-row image is then pushed as strips of 262, 262 and 76
        // rows.
        int stride = 4 * width;
        int maxStripHeight = MAX_FINE_IMAGE_CHUNK_SIZE / stride;
        int[] pixels = new int[maxStripHeight * width];
        for (int i = 0; i < height; ) {
            int stripHeight = Math.min(height - i, maxStripHeight);
            // The buffer is reused for every strip; only the first stripHeight*width ints are
            // fresh, which is why the strip height goes to native code with it.
            image.getPixels(pixels, 0, width, 0, i, width, stripHeight);
            if (!pushFineImageChunk(stripHeight, pixels))
                throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
            i += stripHeight;
        }
    }

    private void loadImage(InputStream imageStream, ImageLoadingOptions imageOptions)
            throws ImageLoadingFailedException {
        // A missing crop rectangle becomes an empty Rect, so all-zero coordinates are passed.
        Rect roi = imageOptions.getCropRect();
        if (roi == null)
            roi = new Rect();
        try {
            nativeLoadImage(imageStream, roi.left, roi.top, roi.right, roi.bottom, imageOptions.getFlags(),
                    _configuration.getImageResolution(), imageOptions.shouldUseOriginalImageResolution());
        } catch (OutOfNativeMemoryException e) {
            ImageLoadingFailedException ex = new ImageLoadingFailedException(e.getMessage());
            throw ex;
        }
    }

    private void loadImage(NV21Image image) throws ImageLoadingFailedException {
        // The array offset of the frame buffer is passed as the Y-plane offset; a false result
        // from native code becomes ImageLoadingFailedException.
        if (!loadVideoFrame(image.buffer, image.buffer.arrayOffset(), image.width, image.height,
                image.orientation, _configuration.getImageResolution())) {
            throw new ImageLoadingFailedException("Loading nv21 video frame failed");
        }
    }

    private void storeContext(NativeObject createdObject) {
        // Null results are skipped; other results receive this context through
        // setRecognitionContext.
        if (createdObject != null) {
            createdObject.setRecognitionContext(this);
        }
    }

    /**
     * A false result makes createInstance return null.
     */
    private native boolean tryToInstantiateNativeContext();

    private native void destroyNativeContextInstance();

    /**
     * A false result makes loadImage(Bitmap) throw OutOfMemoryError.
     */
    private native boolean initFineImage(int width, int height, int dpi);

    /**
     * A false result makes loadImage(Bitmap) throw IllegalArgumentException.
     */
    private native boolean pushFineImageChunk(int stripHeight, int[] pixels);

    /**
     * Receives the crop rectangle as four separate ints and throws OutOfNativeMemoryException,
     * which loadImage converts.
     */
    private native void nativeLoadImage(InputStream imageStream, int roiLeft, int roiTop,
                                        int roiRight, int roiBottom, int loadingOptions, int dpi, boolean use_original_image_dpi)
            throws OutOfNativeMemoryException;

    /**
     * A false result makes loadImage(NV21Image) throw ImageLoadingFailedException.
     */
    private native boolean loadVideoFrame(ByteBuffer image, int offsetY, int frameWidth, int frameHeight,
                                          int orientation, int dpi);

    /**
     * The motion-correction methods require this to succeed before they call native code.
     */
    private native boolean loadCurrentVideoFrame(ByteBuffer image, int offsetY, int frameWidth, int frameHeight,
                                                 int orientation, int dpi);

    /**
     * Used only for a non-null reference frame in motion correction.
     */
    private native boolean loadReferenceVideoFrame(ByteBuffer image, int offsetY, int frameWidth, int frameHeight,
                                                   int orientation, int dpi);

    private native void nativeSetImageProcessingOptions(int options);

    private native void nativeSetRecognizerThreadsCount(int threadProcessesCount);

    private native void nativeSetRecognitionMode(int mode);

    private native void nativeSetBarcodeTypes(int types, boolean detectOrientation);

    private native void nativeSetDefaultCodePage(int codePage);

    private native void nativeSetUnknownLetter(char letter);

    private native void nativeSetBlockAttributes(int blockAttributes);

    private native void nativeSetConfidenceLevel(int confidenceLevel);

    private native void nativeSetImageRegion(int[] regionCoords);

    /**
     * A false result makes loadConfiguration throw OutOfMemoryError.
     */
    private native boolean nativeSetLanguages(int[] languagesIds);

    private native void nativeSetFineFindTextParams(int findMultipleAreasMode,
                                                    boolean prohibitVerticalText, int[] customSearchAreas);

    /**
     * Package-private, unlike most natives here, so other classes in the package can call it with
     * this context.
     */
    native boolean nativeSetPatterns(long pattern_data_1, long pattern_data_2, long pattern_data_3, long pattern_data_4,
                                     long pattern_data_5);

    native boolean nativeSetFindTextPatterns(long fewData, long intermediateData);

    native boolean nativeSetDictionaries(long[] dictionaries);

    native boolean nativeSetKeywords(long[] keywords);

    /**
     * The recognition natives return Object; callers treat a String return as an error message and
     * cast anything else to the expected result type.
     */
    private native Object nativeRecognizeTextOnImage();

    private native Object nativeRecognizeTextOnImageRegion();

    private native Object nativeRecognizeTextRegion();

    private native Object nativeRecognizeBusinessCardOnImage();

    private native Object nativeRecognizeBarcodeOnImage();

    private native Object nativeExtractBarcodesOnImage();

    private native Object nativeFindTextOnImage(boolean createForDetectColors);

    private native void nativeDetectColorsInTextAreas(MocrTextAreasOnPhoto textAreas);

    private native boolean nativeIsSearchSmallTextModeEnabled();

    private native Object nativeHasTextOnImage();

    private native Object nativePerformMotionCorrection(MocrTextAreasOnPhoto textAreas, boolean createForDetectColors);

    private native Object nativePerformMotionCorrectionWithContext(MocrTextAreasOnPhoto textAreas,
                                                                   boolean createForDetectColors, int maxCCQuads);

    private native void nativePerformMotionCorrectionSetCurrentFrameAsNewReference();

    private native void nativePerformMotionCorrectionFreeContext();

    /**
     * textRectCoords holds left, top, right, bottom, as built by estimateFrameQuality.
     */
    private native int nativeEstimateFrameQuality(NV21Image image, int dpi, int percentile,
                                                  int sparse, int[] textRectCoords);

    private native Object nativeTranslateText(String translatorTempDir);

    /**
     * Byte budget for one pixel strip in loadImage(Bitmap); the strip height is derived from it.
     */
    private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1048576;

    /**
     * Package-private, so other classes in the package can call it with this context.
     */
    native void nativeBusinessCardFrameMergerAddFrame(MocrBusinessCard recognitionResult);

    native void nativeCreateFullTextFrameMergerWithParams(MocrCharacter[][] characterSet,
                                                          Rect[] frameSubrects, long patternsPointer);

    native void nativeFullTextFrameMergerAddTextAreas(MocrTextAreasOnPhoto recognitionResult, int framesCount);

    native void nativeFullTextFrameMergerAddLayout(MocrLayout recognitionResult, int framesCount);

    native BusinessCardFrameMergerResult nativeBusinessCardFrameMergerGetResult();

    native FullTextFrameMergerResult nativeFullTextFrameMergerGetResult();

    native FullTextFrameMergerResult nativeFullTextFrameMergerGetResultAsAreasOnPhoto();

    native void nativeScaleTextAreas(MocrTextAreasOnPhoto textAreas,
                                     int scaleNominator, int scaleDenominator, int dx, int dy);

    /**
     * Package-private, so other classes in the package can call it with this context.
     */
    native void nativeFreeObject(NativeObject nativeObject);

    /**
     * READY accepts a new operation, BUSY rejects one, and DESTROYED is final: trySetContextState
     * and resetContextState both refuse to leave it.
     */
    private enum ContextState {
        READY,
        BUSY,
        DESTROYED
    }
}
