/*
 * Wraps one native recognition context, through which text, business-card, barcode and find-text
 * recognition run on Bitmap or NV21 images. Each guarded public call moves the state from READY to
 * BUSY, then pushes configuration, image and pattern, dictionary or keyword data into native code
 * and runs one native recognize call. It then turns a String result into an exception, attaches
 * this context to the returned object, and finally returns to READY in a finally block. Native
 * code calls back into the @Keep methods for progress, cancellation, timers, rotation and
 * validation during a run. destroy waits for a running call to leave BUSY before tearing down the
 * native side.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Keep;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Set;

/**
 * The public constructor builds only the Java side; createInstance is what also creates the native
 * context and loads the license into it.
 */
public final class RecognitionContext {

    /**
     * Status of current context
     */
    private enum ContextState {
        /**
         * A call can start only from READY: trySetContextState rejects the other two states at
         * once instead of waiting.
         */
        READY,
        BUSY,
        /**
         * No code in this class moves the state away from DESTROYED, and resetContextState throws
         * when it sees it.
         */
        DESTROYED
    }

    @Keep
    private final long pointerToNativeContext = 0;
    /**
     * Guarded by _contextStateLock and changed only by trySetContextState, resetContextState and
     * destroy.
     */
    private ContextState _contextState = ContextState.READY;
    /**
     * Monitor for _contextState and _shouldCancel; destroy waits on it, and both state setters
     * notify it.
     */
    private final Object _contextStateLock = new Object();
    /**
     * Set per call by prepareRecognitionData and cleared by resetObjectState, so progress and
     * layout callbacks reach only the caller of the current run.
     */
    private RecognitionManager.RecognitionCallback _callbackObject;
    private RecognitionConfiguration _configuration;
    /**
     * Shared data taken from the Engine singleton at construction; it loads patterns,
     * dictionaries, keywords and find-text data into this context for a given configuration.
     */
    private RecognitionData _recognitionData;
    /**
     * Set by destroy while a run is BUSY; onRecognitionProgress then returns 0 to native code on
     * every later callback.
     */
    private boolean _shouldCancel;
    /**
     * Once true, loadDictionaryDataIfNotLoaded skips loading, whatever dictionary name later
     * translateText calls pass.
     */
    private boolean _isDictionaryLoaded;
    private RecognitionManagerImpl.TimersListener _timersListener;
    /**
     * Descriptor read by loadConfiguration: the E2E_ or RecPage_ prefix picks which native
     * recognizer is initialized and the rest of the string is its argument.
     */
    private String _externalRecognizer;
    /**
     * Makes that initialization run once per descriptor; setExternalRecognizer sets it back to
     * false.
     */
    private boolean _isExternalRecognizerInitialized;
    /**
     * Budget in bytes for one chunk in loadImage(Bitmap); at 4 bytes per int pixel a
     * 1000-pixel-wide image gets 1048576 / 4000 = 262 rows per chunk.
     */
    private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1048576;

    /**
     * No native context exists after this alone; tryToInstantiateNativeContext must succeed first,
     * which createInstance takes care of.
     */
    public RecognitionContext() {
        _recognitionData = Engine.getInstance().getRecognitionData();
        _shouldCancel = false;
        _isDictionaryLoaded = false;
        _externalRecognizer = null;
        _isExternalRecognizerInitialized = false;
    }

    /**
     * Returns null when the native context cannot be created; when license loading throws, the
     * LicenseException propagates and no instance is returned.
     */
    public static RecognitionContext createInstance() throws com.mitavik.mobile.rtr.Engine.LicenseException {
        RecognitionContext _instance = new RecognitionContext();
        if (_instance.tryToInstantiateNativeContext()) {
            try {
                // The license is loaded into the new context before it is handed out, so every
                // instance this method returns has passed loadLicense.
                Engine.getInstance().getLicense().loadLicense(_instance, null);
            }  catch (com.mitavik.mobile.rtr.Engine.LicenseException e) {
                _instance = null;
                throw e;
            }
        } else
            _instance = null;
        return _instance;
    }

    /**
     * A null argument is ignored.
     */
    public static void destroyInstance(RecognitionContext _instance) {
        if (_instance != null) {
            _instance.destroy();
            _instance = null;
        }
    }

    /**
     * Sets _shouldCancel so the next progress callback tells native code to stop, then waits; wait
     * releases the lock, so the running thread's resetContextState can take it, set READY and
     * notify. Only after marking DESTROYED does it free the external recognizer and then the
     * native context.
     */
    private void destroy() {
        synchronized (_contextStateLock) {
            // A loop rather than one wait, so the condition is checked again after every wake-up
            // and the method only goes on once the state has left BUSY.
            while (_contextState == ContextState.BUSY) {
                _shouldCancel = true;
                try {
                    _contextStateLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps waiting while the state stays
                    // BUSY.
                    e.printStackTrace();
                }
            }
            // From here on trySetContextState throws, so no new run can start on a context that is
            // being torn down.
            _contextState = ContextState.DESTROYED;
        }
        // The external recognizer is released while the native context it lives in still exists.
        nativeDeinitializeExternalRecognizer();
        destroyNativeContextInstance();
    }

    /**
     * Works as a try-lock: only READY changes to the new state, while BUSY or DESTROYED throw
     * IllegalStateException at once, so a second thread calling during a run fails instead of
     * queueing.
     */
    private void trySetContextState(ContextState newContextState) throws IllegalStateException {
        synchronized (_contextStateLock) {
            switch (_contextState) {
                case BUSY:
                    throw new IllegalStateException("Recognition in progress.");
                case DESTROYED:
                    throw new IllegalStateException("Engine is destroyed.");
                default:
                    _contextState = newContextState;
                    // Wakes one thread waiting on the lock, such as destroy.
                    _contextStateLock.notify();
                    break;
            }
        }
    }

    /**
     * Runs inside finally blocks through resetObjectState, so an exception thrown here replaces
     * whatever the try block was already throwing.
     */
    private void resetContextState() {
        synchronized (_contextStateLock) {
            if (_contextState == ContextState.DESTROYED) {
                throw new IllegalStateException("RecognitionContext is destroyed from another thread.");
            }
            _contextState = ContextState.READY;
            _contextStateLock.notify();
        }
    }

    /**
     * Returns to READY first, then drops the per-call callback and timer listener so they are not
     * held after the run.
     */
    private void resetObjectState() {
        resetContextState();
        _callbackObject = null;
        _timersListener = null;
    }

    private void setTimersListener(RecognitionManagerImpl.TimersListener timersListener) {
        this._timersListener = timersListener;
    }

    /**
     * Kept for native callers; reports whether the current run was given a timer listener.
     */
    @Keep
    private boolean hasTimersListener() {
        return (_timersListener != null);
    }

    @Keep
    private void onTimerResult(String timerName, int timeInMilliseconds) {
        if (_timersListener != null) {
            _timersListener.onTimerResult(timerName, timeInMilliseconds);
        }
    }

    /**
     * Order matters: the configuration is stored before loadImage because loadImage(Bitmap) reads
     * the image resolution from _configuration.
     */
    private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration,
                                        Bitmap image,
                                        RecognitionManager.RecognitionCallback callbackObject,
                                        RecognitionManagerImpl.TimersListener timersListener) {
        _callbackObject = callbackObject;
        loadConfiguration(recognitionConfiguration);
        loadImage(image);
        setTimersListener(timersListener);
    }

    /**
     * Variant for NV21 input: callers load the frame themselves afterwards, since
     * loadImage(NV21Image) also reads _configuration.
     */
    private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration,
                                        RecognitionManager.RecognitionCallback callbackObject,
                                        RecognitionManagerImpl.TimersListener timersListener) {
        _callbackObject = callbackObject;
        loadConfiguration(recognitionConfiguration);
        setTimersListener(timersListener);
    }

    /**
     * Uses the same BUSY guard as recognition, so the thread count cannot change in the middle of
     * a run.
     */
    public void setRecognizerThreadsCount(int threadsCount) {
        trySetContextState(ContextState.BUSY);
        try {
            nativeSetRecognizerThreadsCount(threadsCount);
        } finally {
            resetObjectState();
        }
    }

    /**
     * Frees any current external recognizer at once; the new one is only initialized by the next
     * loadConfiguration, that is by the next recognition call, and null leaves none.
     */
    public void setExternalRecognizer(String externalRecognizer) throws IllegalStateException {
        trySetContextState(ContextState.BUSY);
        try {
            nativeDeinitializeExternalRecognizer();
            _isExternalRecognizerInitialized = false;
            _externalRecognizer = externalRecognizer;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Native calls return either a result object or a String error message. A String containing
     * "License error" becomes a LicenseException, any other String a RuntimeException; null and
     * other objects pass through, so callers' casts can yield null.
     */
    private void checkRecognitionResult(Object result) throws com.mitavik.mobile.rtr.Engine.LicenseException {
        if (result != null && result.getClass() == String.class) {
            String errorMessage = result.toString();
            if (errorMessage.contains("License error")) {
                throw new com.mitavik.mobile.rtr.Engine.LicenseException(errorMessage);
            }

            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Steps run in a fixed order: BUSY, configuration and image pushed, patterns then dictionaries
     * loaded for that configuration, then the native call. The finally block returns to READY
     * whichever step throws. storeContext gives the returned layout a reference back to this
     * context.
     */
    public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
                                    Bitmap image,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextOnImage();
            checkRecognitionResult(nativeResult);
            MocrLayout result = (MocrLayout)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * NV21 variant: a failed native frame load throws ImageLoadingFailedException before any
     * pattern loading, and the state still goes back to READY.
     */
    public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
                                    NV21Image image,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextOnImage();
            checkRecognitionResult(nativeResult);
            MocrLayout result = (MocrLayout)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Region choice: an explicit imageRegion wins, otherwise the configuration's find-text custom
     * search region, otherwise the whole image; so a null imageRegion with one configured search
     * rect still takes the region path.
     */
    public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
                                    NV21Image image,
                                    MocrImageRegion imageRegion,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = null;
            if (imageRegion != null) {
                setImageRegion(imageRegion);
                nativeResult = nativeRecognizeTextOnImageRegion();
            } else {
                // This region was already sent to native code as find-text params by
                // loadConfiguration; here it is also set as the image region for recognition.
                MocrImageRegion _imageRegion = recognitionConfiguration.getFindTextCustomSearchRegion();
                if (_imageRegion !=  null) {
                    setImageRegion(_imageRegion);
                    nativeResult = nativeRecognizeTextOnImageRegion();
                } else {
                    nativeResult = nativeRecognizeTextOnImage();
                }
            }
            checkRecognitionResult(nativeResult);
            MocrLayout result = (MocrLayout)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Unlike the NV21 overload, a null imageRegion here goes straight to whole-image recognition
     * without consulting the configuration's search region.
     */
    public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration,
                                    Bitmap image,
                                    MocrImageRegion imageRegion,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {

        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = null;
            if (imageRegion != null) {
                setImageRegion(imageRegion);
                nativeResult = nativeRecognizeTextOnImageRegion();
            } else {
                nativeResult = nativeRecognizeTextOnImage();
            }
            checkRecognitionResult(nativeResult);
            MocrLayout result = (MocrLayout)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * imageRegion must be non-null, since setImageRegion reads its rects; region and block
     * attributes are set before patterns and dictionaries load.
     */
    public MocrLayout recognizeTextRegion(RecognitionConfiguration recognitionConfiguration,
                                    Bitmap image,
                                    MocrImageRegion imageRegion,
                                    int blockAttributes,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener)  throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
            setImageRegion(imageRegion);
            nativeSetBlockAttributes(blockAttributes);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            Object nativeResult = nativeRecognizeTextRegion();
            checkRecognitionResult(nativeResult);
            MocrLayout result = (MocrLayout)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }

    }

    /**
     * Same flow as text recognition, with keywords loaded after dictionaries.
     */
    public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration,
                                            Bitmap image,
                                            RecognitionManager.RecognitionCallback callbackObject,
                                            RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {
        trySetContextState(ContextState.BUSY);
        try {

            prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadKeywords(this, _configuration);
            Object nativeResult = nativeRecognizeBusinessCardOnImage();
            checkRecognitionResult(nativeResult);
            MocrBusinessCard result = (MocrBusinessCard)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration,
                                                  NV21Image image,
                                                  RecognitionManager.RecognitionCallback callbackObject,
                                                  RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            // Frame loaded after the configuration, whose image resolution it uses.
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadKeywords(this, _configuration);
            Object nativeResult = nativeRecognizeBusinessCardOnImage();
            checkRecognitionResult(nativeResult);
            MocrBusinessCard result = (MocrBusinessCard)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Loads no patterns or dictionaries and, unlike the layout-returning calls, does not attach
     * this context to the result.
     */
    public MocrBarcode recognizeBarcode(RecognitionConfiguration recognitionConfiguration,
                                        Bitmap image,
                                        RecognitionManager.RecognitionCallback callbackObject,
                                        RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {
      trySetContextState(ContextState.BUSY);
      try {
        prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
        Object nativeResult = nativeRecognizeBarcodeOnImage();
        checkRecognitionResult(nativeResult);
        return (MocrBarcode) nativeResult;
      } finally {
        resetObjectState();
      }

    }

  /**
   * Extracting supported barcodes from image
   * @param recognitionConfiguration Instance of RecognitionConfiguration
   * @param image Instance of class Bitmap
   * @param callbackObject Instance of class RecognitionManager.RecognitionCallback
   * @param timersListener Callback Listener
   * @return Layout of barcodes
   * @throws com.mitavik.mobile.rtr.Engine.LicenseException
   * @throws IllegalStateException
   * @throws IOException
   */
    public MocrLayout extractBarcodes(RecognitionConfiguration recognitionConfiguration,
                                    Bitmap image,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
            // Barcode extraction loads no patterns, dictionaries or keywords before the native
            // call.
            Object nativeResult = nativeExtractBarcodesOnImage();
            checkRecognitionResult(nativeResult);
            MocrLayout result = (MocrLayout)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }

    }

  /**
   * Extracting supported barcodes from image
   * @param recognitionConfiguration Instance of RecognitionConfiguration
   * @param image Instance of class NV21Image
   * @param callbackObject Instance of class RecognitionManager.RecognitionCallback
   * @param timersListener Callback Listener
   * @return Layout of barcodes
   * @throws com.mitavik.mobile.rtr.Engine.LicenseException
   * @throws IllegalStateException
   * @throws IOException
   */
  public MocrLayout extractBarcodes(RecognitionConfiguration recognitionConfiguration,
                                    NV21Image image,
                                    RecognitionManager.RecognitionCallback callbackObject,
                                    RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
    trySetContextState(ContextState.BUSY);
    try {
      prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
      // Frame loaded after the configuration, whose image resolution it uses.
      loadImage(image);
      Object nativeResult = nativeExtractBarcodesOnImage();
      checkRecognitionResult(nativeResult);
      MocrLayout result = (MocrLayout)nativeResult;
      storeContext(result);
      return result;
    } finally {
      resetObjectState();
    }

  }

    /**
     * Passes false for detectColors; find-text data is loaded after patterns and dictionaries.
     */
    public MocrTextAreasOnPhoto findTextOnPhoto(RecognitionConfiguration recognitionConfiguration,
                                                Bitmap image,
                                                RecognitionManager.RecognitionCallback callbackObject,
                                                RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadFindTextData(this, _configuration);
            Object nativeResult = nativeFindTextOnImage(false);
            checkRecognitionResult(nativeResult);
            MocrTextAreasOnPhoto result = (MocrTextAreasOnPhoto)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * The video variant passes the caller's detectColors through to native code instead of a fixed
     * false.
     */
    public MocrTextAreasOnPhoto findTextOnVideo(RecognitionConfiguration recognitionConfiguration,
                                                NV21Image image,
                                                boolean detectColors,
                                                RecognitionManager.RecognitionCallback callbackObject,
                                                RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException  {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            loadImage(image);
            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadFindTextData(this, _configuration);
            Object nativeResult = nativeFindTextOnImage(detectColors);
            checkRecognitionResult(nativeResult);
            MocrTextAreasOnPhoto result = (MocrTextAreasOnPhoto)nativeResult;
            storeContext(result);
            return result;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Runs outside the state guard and loads no image, so it works on whatever native state the
     * context holds when called.
     */
    public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas) {
        nativeDetectColorsInTextAreas(textAreas);
    }

    public boolean isSearchSmallTextModeEnabled() {
        return  nativeIsSearchSmallTextModeEnabled();
    }

    /**
     * Loads only find-text data, no patterns or dictionaries; a null native result comes back as
     * null.
     */
    public Rect hasTextOnVideo(RecognitionConfiguration recognitionConfiguration,
                                               NV21Image image,
                                               RecognitionManager.RecognitionCallback callbackObject,
                                               RecognitionManagerImpl.TimersListener timersListener) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException  {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            loadImage(image);
            _recognitionData.loadFindTextData(this, _configuration);
            Object nativeResult = nativeHasTextOnImage();
            checkRecognitionResult(nativeResult);
            return (Rect) nativeResult;
        } finally {
            resetObjectState();
        }
    }

    /**
     * Bypasses the state guard and the per-call callbacks; recognitionConfiguration supplies only
     * the image resolution. The current frame must load, a null reference skips loading one, and
     * arrayOffset requires both buffers to be backed by an accessible array or ByteBuffer throws.
     */
    public Boolean performMotionCorrection(RecognitionConfiguration recognitionConfiguration, NV21Image current, NV21Image reference, MocrTextAreasOnPhoto textAreas, boolean detectColors) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, ImageLoadingFailedException  {
        if(loadCurrentVideoFrame(current.buffer, current.buffer.arrayOffset(), current.width, current.height, current.orientation, recognitionConfiguration.getImageResolution())) {
            if (reference != null) {
                if(!loadReferenceVideoFrame(reference.buffer, reference.buffer.arrayOffset(), reference.width, reference.height, reference.orientation, recognitionConfiguration.getImageResolution())) {
                    throw new ImageLoadingFailedException("Loading nv21 image failed");
                }
            }
            Object nativeResult = nativePerformMotionCorrection(textAreas, detectColors);
            checkRecognitionResult(nativeResult);
            return (Boolean) nativeResult;
        } else {
            throw new ImageLoadingFailedException("Loading nv21 image failed");
        }
    }

    /**
     * Same flow as performMotionCorrection, passing callNumber on to the native call.
     */
    public Boolean performMotionCorrectionWithContext(RecognitionConfiguration recognitionConfiguration, NV21Image current, NV21Image reference, MocrTextAreasOnPhoto textAreas, boolean detectColors, int callNumber) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, ImageLoadingFailedException  {
        if(loadCurrentVideoFrame(current.buffer, current.buffer.arrayOffset(), current.width, current.height, current.orientation, recognitionConfiguration.getImageResolution())) {
            if (reference != null) {
                if(!loadReferenceVideoFrame(reference.buffer, reference.buffer.arrayOffset(), reference.width, reference.height, reference.orientation, recognitionConfiguration.getImageResolution())) {
                    throw new ImageLoadingFailedException("Loading nv21 image failed");
                }
            }
            Object nativeResult = nativePerformMotionCorrectionWithContext(textAreas, detectColors, callNumber);
            checkRecognitionResult(nativeResult);
            return (Boolean) nativeResult;
        } else {
            throw new ImageLoadingFailedException("Loading nv21 image failed");
        }
    }

    public void performMotionCorrectionSetCurrentFrameAsNewReference() {
        nativePerformMotionCorrectionSetCurrentFrameAsNewReference();
    }

    public void performMotionCorrectionFreeContext() {
        nativePerformMotionCorrectionFreeContext();
    }

    /**
     * Unpacks the native int: the high 16 bits hold dx + 16383 and the low 16 bits dy + 16383. For
     * 0x40093FF9 the high half 0x4009 = 16393 gives dx = 10 and the low half 0x3FF9 = 16377 gives
     * dy = -6; masking with 0xFFFF keeps each half non-negative, so the sign comes only from the
     * subtraction.
     */
    public Point performFastMotionEstimation(RecognitionConfiguration recognitionConfiguration, NV21Image current, NV21Image reference) throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, ImageLoadingFailedException  {
        if(loadCurrentVideoFrame(current.buffer, current.buffer.arrayOffset(), current.width, current.height, current.orientation, recognitionConfiguration.getImageResolution())) {
            if (reference != null) {
                if(!loadReferenceVideoFrame(reference.buffer, reference.buffer.arrayOffset(), reference.width, reference.height, reference.orientation, recognitionConfiguration.getImageResolution())) {
                    throw new ImageLoadingFailedException("Loading nv21 image failed");
                }
            }
            int result = nativeFastMotionEstimation();

            int dx = (((result >> 16) & 0xFFFF) - 16383);
            int dy = (((result >> 0) & 0xFFFF) - 16383);

            return new Point(dx, dy);
        } else {
            throw new ImageLoadingFailedException("Loading nv21 image failed");
        }
    }

    /**
     * A null native result is returned as null; only a non-null result gets this context attached
     * to its areas.
     */
    public FrameMergerResult frameMergerGetResultAsAreasOnPhoto() throws com.mitavik.mobile.rtr.Engine.LicenseException {
        Object nativeResult = nativeFrameMergerGetResultAsAreasOnPhoto();
        checkRecognitionResult(nativeResult);
        if (nativeResult != null)
        {
            storeContext(((FrameMergerResult) nativeResult)._areas);
        }
        return (FrameMergerResult) nativeResult;
    }

    /**
     * textRect must be non-null; it is flattened into left, top, right, bottom for native code.
     */
    public int estimateFrameQuality(RecognitionConfiguration recognitionConfiguration, NV21Image frame, int percentile, int sparse, Rect textRect)  {
        int[] rectCoords = new int[4]; //left, top, right, bottom
        rectCoords[0] = textRect.left;
        rectCoords[1] = textRect.top;
        rectCoords[2] = textRect.right;
        rectCoords[3] = textRect.bottom;

        return nativeEstimateFrameQuality(frame, recognitionConfiguration.getImageResolution(), percentile, sparse, rectCoords);
    }

    /**
     * Linear transformation for text area
     * @param sourceAreas source text areas
     * @param mul multiplier
     * @param div divisor
     * @param xd x-axis shift
     * @param yd y-axis shift
     */
    public void scaleTextAreas(MocrTextAreasOnPhoto sourceAreas, int mul, int div, int xd, int yd)  {
        // Each vertex of every text area and translation segment becomes v * mul / div + shift;
        // with mul 3, div 2, xd 10 an x of 5 becomes 15 / 2 + 10 = 17, as the multiply runs before
        // the truncating integer divide. A coordinate times mul must stay within int range.
        for (MocrTextAreaOnPhoto textArea : sourceAreas.getTextAreas()) {
            for (int pointNumber = 0; pointNumber < 4; ++pointNumber) {
                Point point = textArea.getQuadrangleVertex(pointNumber);
                textArea.setQuadrangleVertex(pointNumber, point.x * mul / div + xd, point.y * mul / div + yd);
            }
            for (MocrTranslationSegment segment : textArea.getTranslationSegments()) {
                for (int pointNumber = 0; pointNumber < 4; ++pointNumber) {
                    Point point = segment.getQuadrangleVertex(pointNumber);
                    segment.setQuadrangleVertex(pointNumber, point.x * mul / div + xd, point.y * mul / div + yd);
                }
            }
        }
        // After the Java objects are changed, the native side gets the same parameters.
        nativeScaleTextAreas(sourceAreas, mul, div, xd, yd);
    }

    /**
     * The dictionary is loaded only by the first call on this context; the text is then translated
     * natively, and translationResult is passed on to the native call.
     */
    public String translateText(String sourceTextObject, String translationDictionary, RecognitionManager.InternalTranslationResult translationResult) throws IOException {
        loadDictionaryDataIfNotLoaded(translationDictionary);
        return nativeTranslateText(sourceTextObject, translationResult);
    }

    private void loadDictionaryDataIfNotLoaded(String translationDictionary) throws IOException {
        if (_isDictionaryLoaded) {
            return;
        }

        DataArray dictionaryDataArray = Engine.getInstance().getTranslationDictionaryData(translationDictionary);
        // The flag is set only after both calls return, so an IOException from
        // getTranslationDictionaryData leaves it false and the next call tries again.
        nativeSetTranslationDictionary(dictionaryDataArray.getPointerToNativeArray());
        _isDictionaryLoaded = true;
    }

    /**
     * Return value to native code: 0 after cancellation by destroy, otherwise 0 when the callback
     * returns true and 1 when it returns false or there is no callback. warning is used as an
     * index into RecognitionWarning.values(), so it must be a valid ordinal.
     */
    @Keep
    private int onRecognitionProgress(int progress, int warning) {
        synchronized (_contextStateLock) {
            if (_shouldCancel) {
                return 0;
            }
        }

        if (_callbackObject != null) {
            return _callbackObject.onRecognitionProgress(progress, RecognitionManager.RecognitionWarning.values()[warning]) ? 0 : 1;
        } else {
            return 1;
        }
    }

    @Keep
    private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo) {
        // Forwarded only when the current run has a callback.
        if (_callbackObject != null) {
            _callbackObject.onPrebuiltWordsInfoReady(prebuiltLayoutInfo);
        }
    }

    @Keep
    void onRotationTypeDetected(int rotationType) {
        if (_callbackObject != null) {
            // rotationType is an index into RotationType.values(), so it must be a valid ordinal.
            _callbackObject.onRotationTypeDetected(RecognitionManager.RotationType.values()[rotationType]);
        }
    }

    /**
     * Called by onCustomValidate with no null check, so it must be set before native code can call
     * that method back.
     */
    IDataCaptureProfileBuilder.Predicate<String> customOnValidate;
    public void setCustomOnValidate(IDataCaptureProfileBuilder.Predicate<String> customOnValidate)
    {
        this.customOnValidate = customOnValidate;
    }

    @Keep
    boolean onCustomValidate(String txt)
    {
        return customOnValidate.test(txt);
    }
    /**
     * Ids follow the iteration order of the configuration's language set, one int per language.
     */
    private int[] getRecognitionLanguagesIds() {
        Set<IRecognitionLanguage> languages = _configuration.getAllRecognitionLanguages();
        int[] languagesIds = new int[languages.size()];
        int count = 0;
        for (IRecognitionLanguage language : languages)
            languagesIds[count++] = language.getLanguageId();
        return languagesIds;
    }

    /**
     * Pushes every setting on each call, so a context reused with another configuration gets these
     * values replaced. Must run before any image load, since both loadImage overloads read the
     * resolution from _configuration.
     */
    private void loadConfiguration(RecognitionConfiguration recognitionConfiguration) {

        _configuration = recognitionConfiguration;
        nativeSetImageProcessingOptions(_configuration.getImageProcessingOptionsInternal());
        nativeSetRecognitionMode(_configuration.getRecognitionMode().ordinal());
        nativeSetBarcodeTypes(_configuration.getBarcodeTypes(), _configuration.getDetectBarcodeOrientation());
        nativeSetDefaultCodePage(_configuration.getDefaultCodePage().getCodePage());
        nativeSetUnknownLetter(_configuration.getUnknownLetter());
        nativeSetConfidenceLevel(_configuration.getRecognitionConfidenceLevel().ordinal());

        // Stays null when there is no custom region or it has no rects; otherwise 4 ints per rect,
        // so two rects give an 8-element array.
        int searchAreaParams[] = null;
        MocrImageRegion searchConfigurationArea = _configuration.getFindTextCustomSearchRegion();
        if(searchConfigurationArea != null) {
            Collection<Rect> rects = searchConfigurationArea.getRects();
            if (rects.size() > 0) {
                searchAreaParams = new int[rects.size() * 4]; //left, top, right, bottom
                int count = 0;
                for (Rect rect : rects) {
                    searchAreaParams[count++] = rect.left;
                    searchAreaParams[count++] = rect.top;
                    searchAreaParams[count++] = rect.right;
                    searchAreaParams[count++] = rect.bottom;
                }
            }
        }

        boolean searchVerticalText = _configuration.getProhibitVerticalText() ; // prohibit vertical text
        nativeSetFineFindTextParams(_configuration.getFindMultipleAreasMode().ordinal(), searchVerticalText,
                                    _configuration.getVerticalEuropeanRotation(), searchAreaParams ,
                                    _configuration.getFindTextExtendedOptions());

        int[] languagesIds = getRecognitionLanguagesIds();
        boolean setLanguagesResult = nativeSetLanguages(languagesIds);
        // A false from nativeSetLanguages is reported as OutOfMemoryError.
        if (!setLanguagesResult) {
            //probably memory error
            throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
        }

        // "E2E_x.bin" initializes the end-to-end recognizer with "x.bin". "RecPage_A;true" gives
        // languages "A" with fast mode on, while "RecPage_A" gives fast mode off. Split with limit
        // -1 keeps trailing empties, so "RecPage_A;" yields parts "A" and "", and parseBoolean("")
        // is false. Any other prefix initializes nothing but still sets the flag.
        if (_externalRecognizer != null && !_isExternalRecognizerInitialized) {
            if (_externalRecognizer.startsWith("E2E_")) {
                String fileName = _externalRecognizer.substring("E2E_".length());
                nativeInitializeEndToEndRecognizer(fileName);
            } else if (_externalRecognizer.startsWith("RecPage_")) {
                String params = _externalRecognizer.substring("RecPage_".length());
                String[] parts = params.split(";", -1);
                String languages = parts[0];

                boolean fastMode = false;
                if (parts.length > 1) {
                    fastMode = Boolean.parseBoolean(parts[1].trim());
                }

                nativeInitializeRecPageRecognizer(languages, fastMode);
            }

            _isExternalRecognizerInitialized = true;
        }
    }

    /**
     * 4 ints per rect in left, top, right, bottom order; a region with no rects sends a
     * zero-length array.
     */
    private void setImageRegion(MocrImageRegion imageRegion) {
        Collection<Rect> regionRects = imageRegion.getRects();
        int[] rectCoords = new int[regionRects.size() * 4]; //left, top, right, bottom
        int count = 0;
        for (Rect rect : regionRects) {
            rectCoords[count++] = rect.left;
            rectCoords[count++] = rect.top;
            rectCoords[count++] = rect.right;
            rectCoords[count++] = rect.bottom;
        }
        nativeSetImageRegion(rectCoords);
    }

    /**
     * Reads the stream as UTF-8 in blocks of 3245 chars and appends each; an IOException stops
     * reading and the text read so far is returned.
     */
    private String readPatternFile(InputStream fileStream) {
        int BUF_SIZE = 3245;
        char[] buffer = new char[BUF_SIZE];
        String result = "";
        Reader in;
        int bytesRead = 0;
        try {
            in = new InputStreamReader(fileStream, "UTF-8");
            while ((bytesRead = in.read(buffer, 0, BUF_SIZE)) > 0) {
                result += String.copyValueOf(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            //ignore exception and return what was read so far
        }

        return result.toString();
    }

    /**
     * Needs _configuration already set. The bitmap goes to native code in row chunks: with width
     * 1000 and height 600 the loop pushes 262, 262 and 76 rows. imagePart is reused, so in the
     * last chunk the rows past currentRowCount still hold pixels from the previous chunk.
     */
    private void loadImage(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // A false from initFineImage is reported as OutOfMemoryError before any pixels are copied.
        boolean initFineImageResult = initFineImage(width, height, _configuration.getImageResolution());
        if (!initFineImageResult) {
            //probably memory error
            throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");
        }

        int chunkSize = MAX_FINE_IMAGE_CHUNK_SIZE;
        int chunkRowCount = chunkSize / (4 * width);
        int[] imagePart = new int[width * chunkRowCount];

        for (int chunkTop = 0; chunkTop < height; chunkTop += chunkRowCount) {
            int currentRowCount = Math.min(height - chunkTop, chunkRowCount);

            image.getPixels(imagePart, 0, width, 0, chunkTop, width, currentRowCount);

            boolean pushFineImageChunkResult = pushFineImageChunk(currentRowCount, imagePart);
            if (!pushFineImageChunkResult) {
                throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
            }
        }
    }
    /**
     * Needs _configuration already set for the resolution; arrayOffset requires a ByteBuffer
     * backed by an accessible array.
     */
    private void loadImage(NV21Image image) throws ImageLoadingFailedException {
        if (!loadVideoFrame(image.buffer,
                image.buffer.arrayOffset(),
                image.width,
                image.height,
                image.orientation,
                _configuration.getImageResolution())) {
            throw new ImageLoadingFailedException("Loading nv21 video frame failed");
        }
    }

    /**
     * Runs outside the state guard, loading keywords for the given languages rather than for a
     * configuration.
     */
    public void loadKeywords(Set<RecognitionLanguage> recognitionLanguages) throws IOException
    {
        _recognitionData.loadKeywords(
                this,
                recognitionLanguages);
    }

    /**
     * Null results are skipped; otherwise the object gets a reference back to this context.
     */
    private void storeContext(NativeObject o) {
        if (o != null) {
            o.setRecognitionContext(this);
        }
    }


    /**
     * A false here makes createInstance return null.
     */
    private native boolean tryToInstantiateNativeContext();

    private native void destroyNativeContextInstance();

    private native boolean initFineImage(int width, int height, int imageResolution);

    private native boolean pushFineImageChunk(int chunkRowCount, int[] imagePart);

    private native boolean loadVideoFrame(ByteBuffer buffer, int arrayOffset, int width, int height, int orientation, int imageResolution);

    private native boolean loadCurrentVideoFrame(ByteBuffer buffer, int arrayOffset, int width, int height, int orientation, int imageResolution);

    private native boolean loadReferenceVideoFrame(ByteBuffer buffer, int arrayOffset, int width, int height, int orientation, int imageResolution);

    private native void nativeSetImageProcessingOptions(int processingOptions);

    private native void nativeSetRecognizerThreadsCount(int threadsCount);

    private native void nativeSetRecognitionMode(int recognitionMode);

    private native void nativeSetBarcodeTypes(int barcodeTypes, boolean detectBarCodeOrientation);

    private native void nativeSetDefaultCodePage(int codePage);

    private native void nativeSetUnknownLetter(char unknownLetter);

    private native void nativeSetBlockAttributes(int blockAttributes);

    private native void nativeSetConfidenceLevel(int confidenceLevel);

    private native void nativeSetImageRegion(int[] regionRectsCoords);

    private native boolean nativeSetLanguages(int[] languages);

    private native void nativeSetFineFindTextParams(int findMultipleAreasMode, boolean searchVerticalText, int verticalEuropeanRotation, int findTextSearchAreaParams[], int findTextExtendedOptions);

    /**
     * Package-visible natives like this one take native pointers as long values.
     */
    native boolean nativeSetPatterns(long userPatterns, long userFloatPatterns, long businessCardPatterns, long barcodePatterns, long findTextPatterns);

    native boolean nativeSetFindTextPatterns(long findTextDataPointer, long findTextPatternsPointer);

    native boolean nativeSetDictionaries(long[] dictionaries);

    native boolean nativeSetKeywords(long[] keywords);

    private native Object nativeRecognizeTextOnImage();

    private native Object nativeRecognizeTextOnImageRegion();

    private native Object nativeRecognizeTextRegion();

    private native Object nativeRecognizeBusinessCardOnImage();

    private native Object nativeRecognizeBarcodeOnImage();

    private native Object nativeExtractBarcodesOnImage();

    private native Object nativeFindTextOnImage(boolean detectColors);

    private native void nativeDetectColorsInTextAreas(MocrTextAreasOnPhoto textAreas);

    private native boolean nativeIsSearchSmallTextModeEnabled();

    private native Object nativeHasTextOnImage();

    private native Object nativePerformMotionCorrection(MocrTextAreasOnPhoto textAreas, boolean detectColors);

    private native Object nativePerformMotionCorrectionWithContext(MocrTextAreasOnPhoto textAreas, boolean detectColors, int callNumber);

    private native void nativePerformMotionCorrectionSetCurrentFrameAsNewReference();

    private native void nativePerformMotionCorrectionFreeContext();

    private native int nativeFastMotionEstimation(); // returns MAKE_DWORD( moveX, moveY ), values should be subtracted by 16383

    private native int nativeEstimateFrameQuality(NV21Image textNV21Image, int imageResolution, int percentile, int sparse, int[] textRectCoords);

    private native String nativeTranslateText(String text, RecognitionManager.InternalTranslationResult translationResult);

    private native void nativeSetTranslationDictionary(long dictionariesAddress);

    /**
     * The frame-merger natives below sit outside the state guard;
     * frameMergerGetResultAsAreasOnPhoto calls nativeFrameMergerGetResultAsAreasOnPhoto and checks
     * its result.
     */
    native void nativeCreateFrameMergerWithParams(Rect nonBlurryRect, MocrCharacter referenceChars[][], Rect devicesRects[], String deviceName, boolean bFillTranslationRects, long finishFrameCallback, int mergingType);

    native void nativeFrameMergerAddTextAreas(MocrTextAreasOnPhoto textAreas, int orientation);

    native void nativeFrameMergerAddLayout(MocrLayout layout, int angle);

    native FrameMergerResult nativeFrameMergerGetResult();

    native FrameMergerResult nativeFrameMergerGetResultAsAreasOnPhoto();

    native void nativeScaleTextAreas(MocrTextAreasOnPhoto sourceAreas, int mul, int div, int xd, int yd);

    native void nativeCalculateFieldQuadrangle(int[] fieldCoords, int[] textAreaCoords);

    native void nativeInitializeEndToEndRecognizer(String binaryFileName);

    native void nativeInitializeRecPageRecognizer(String languageNames, boolean fastModeEnabled);

    /**
     * Called from both setExternalRecognizer and destroy; destroy calls it before the native
     * context is destroyed.
     */
    native void nativeDeinitializeExternalRecognizer();

    native void nativeFreeObject(NativeObject nativeObject);
}
