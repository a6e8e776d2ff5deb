/*
 * Wraps one native recognition context behind a Java API for text, business-card, barcode and
 * text-finding recognition on Bitmap or NV21 frames, plus frame-to-frame motion estimation, frame
 * merging and translation. Each public recognition call follows the same sequence: it claims the
 * context by moving the state to BUSY, stores the callback and listener, pushes the configuration
 * and image to native code, loads the needed shared data, runs one native recognizer, turns a
 * String result into an exception, attaches this context to the result, and returns the state to
 * READY in a finally block. A lock-guarded READY/BUSY/DESTROYED state makes those calls mutually
 * exclusive and lets destroyInstance wait for, and cancel, a running call. Native code calls back
 * into the @Keep methods for progress, timers, rotation, prebuilt words and custom validation
 * while a call runs.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.mitavik.mobile.ocr4.RecognitionManager.InternalTranslationResult;
import com.mitavik.mobile.ocr4.RecognitionManager.RecognitionCallback;
import com.mitavik.mobile.ocr4.RecognitionManagerImpl.TimersListener;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;
import com.mitavik.mobile.rtr.Engine.LicenseException;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public final class RecognitionContext {
	@Keep
	private final long pointerToNativeContext;
	/**
	 * Obtained once from the Engine singleton; pattern, dictionary, keyword and find-text loads go
	 * through it with this context passed in.
	 */
	private RecognitionData _recognitionData;
	/**
	 * Set only for the length of one recognition call and cleared by resetObjectState, so native
	 * callbacks outside a call see null and do nothing.
	 */
	private RecognitionManager.RecognitionCallback _callbackObject;
	/**
	 * The configuration passed to the most recent call; loadImage reads its image resolution, so
	 * it must be assigned before any image is loaded.
	 */
	private RecognitionConfiguration _configuration;
	/**
	 * Set only by destroy; onRecognitionProgress reads it under the state lock. Nothing resets it
	 * because the context is unusable once destroyed.
	 */
	private boolean _shouldCancel;
	/**
	 * Name of the translation dictionary last given to native code, used to skip reloading the
	 * same one.
	 */
	private String _loadedDictionaryName;

	/**
	 * Prefix-encoded selector read by loadConfiguration: "E2E_" or "RecPage_" followed by
	 * parameters; null means the built-in recognizer only.
	 */
	private String _externalRecognizer;
	/**
	 * True once loadConfiguration has initialized the selected external recognizer;
	 * setExternalRecognizer clears it so the next recognition call initializes again.
	 */
	private boolean _isExternalRecognizerInitialized;

	/**
	 * Guarded by _contextStateLock; READY to BUSY on entry to a call, back to READY in finally,
	 * DESTROYED once destroy has run.
	 */
	private ContextState _contextState = ContextState.READY;
	private final Object _contextStateLock = new Object();

	private RecognitionManagerImpl.TimersListener _timersListener;


    /**
     * Must be set before native code calls onCustomValidate, which dereferences it without a null
     * check.
     */
    IDataCaptureProfileBuilder.Predicate<String> customOnValidate;

	/**
	 * Called from native code with a piece of recognized text; the result is the predicate's
	 * verdict, and a null predicate raises NullPointerException.
	 */
	@Keep
	boolean onCustomValidate(String txt){
        return customOnValidate.test(txt);
    }

	public void setCustomOnValidate(IDataCaptureProfileBuilder.Predicate<String> customOnValidate) {
        this.customOnValidate = customOnValidate;
    }

    public RecognitionContext() {
		pointerToNativeContext = 0;

		// Every context shares the Engine's single RecognitionData, so loads made for one context
		// use the same data object as loads for another.
		_recognitionData = Engine.getInstance().getRecognitionData();
		_shouldCancel = false;
		_loadedDictionaryName = null;

		_externalRecognizer = null;
		_isExternalRecognizerInitialized = false;
	}

	/**
	 * Returns null when the native context cannot be created; a license failure is rethrown and no
	 * instance is returned. The license is loaded before the caller receives the instance, so it
	 * is never handed out unlicensed.
	 */
	public static RecognitionContext createInstance() throws LicenseException {
		RecognitionContext _instance = new RecognitionContext();
		if (_instance.tryToInstantiateNativeContext()) {
			try {
				Engine.getInstance().getLicense().loadLicense(_instance, null);
			} catch (final LicenseException e) {
				_instance = null;
				throw e;
			}
		} else {
			_instance = null;
		}

		return _instance;
	}

	/**
	 * Destroy the Recognition Context instance and free all its resources. Free
	 * of the context is impossible if recognition is in progress. The call of
	 * this method will interrupt ongoing recognition in another thread.
	 *
	 * Usage: RecognitionContext _instance = createInstance(); // Some work with
	 * _instance RecognitionContext.destroyInstance(_instance); _instance = null;
	 */
	public static void destroyInstance(RecognitionContext _instance) {
		// A null argument is ignored, so the method can be called with the result of a
		// createInstance that returned null.
		if (_instance != null) {
			_instance.destroy();
		}
	}

	/**
	 * @return Converted image region or null if input areaOfInterest is null
	 */
	@Nullable
	public static MocrImageRegion getRegionFromAreaOfInterest(@Nullable Rect areaOfInterest) {
		if(areaOfInterest == null) {
			return null;
		} else {
			return new MocrImageRegion(areaOfInterest);
		}
	}

	/**
	 * Waits for a running call to finish, marks the context destroyed, then releases native
	 * resources. Native teardown runs outside the lock, which is fine because DESTROYED already
	 * makes every later trySetContextState throw, so no new work can start.
	 */
	private void destroy() {
		// Stop recognition and lock object to prevent all other method calls
		synchronized (_contextStateLock) {
			// Loop rather than a single wait: a wakeup only matters once the state has left BUSY,
			// and spurious wakeups just go round again.
			while (_contextState == ContextState.BUSY) {
				// Makes onRecognitionProgress return 0 so the running native call is asked to stop
				// instead of destroy waiting for it to complete.
				_shouldCancel = true;
				try {
					_contextStateLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Set while still holding the lock, so no call can slip in between the wait ending and
			// native teardown.
			_contextState = ContextState.DESTROYED;
		}

		// Free native resources
		nativeDeinitializeExternalRecognizer();
		destroyNativeContextInstance();
	}

	/**
	 * Moves to the requested state only from READY; DESTROYED and BUSY each throw
	 * IllegalStateException with their own message, which is how concurrent calls on one context
	 * are rejected instead of queued.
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
				// Wakes a destroy blocked in wait; notify rather than notifyAll, so at most one
				// waiter is woken.
				_contextStateLock.notify();
				break;
			}
		}
	}

	/**
	 * Called from finally blocks to release a BUSY context. It throws if destroy has already
	 * marked the context DESTROYED, and that exception replaces any result or exception the call
	 * was about to produce.
	 */
	private void resetContextState() {
		synchronized (_contextStateLock) {
			if (_contextState == ContextState.DESTROYED) {
				throw new IllegalStateException("RecognitionContext is destroyed from another thread.");
			} else {
				_contextState = ContextState.READY;
				_contextStateLock.notify();
			}
		}
	}

	/**
	 * Releases the state first, then drops the callback and timers listener so they are not held
	 * between calls.
	 */
	private void resetObjectState() {
		resetContextState();
		_callbackObject = null;
		_timersListener = null;
	}

	private void setTimersListener(RecognitionManagerImpl.TimersListener timersListener) {
		_timersListener = timersListener;
	}

	/**
	 * Lets native code ask whether a timers listener is set before reporting timings.
	 */
	@Keep
	private boolean hasTimersListener() {
		return _timersListener != null;
	}

	// callback for native part
	@Keep
	private void onTimerResult(String timerName, int timeInMilliseconds){
		// Outside a call the listener has been cleared by resetObjectState, so timer reports are
		// dropped.
		if (_timersListener != null) {
			_timersListener.onTimerResult(timerName, timeInMilliseconds);
		}
	}

	/**
	 * Order matters: the configuration is stored before loadImage because loadImage reads the
	 * image resolution from _configuration.
	 */
	private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionCallback callbackObject, TimersListener timersListener) {
		_callbackObject = callbackObject;
		loadConfiguration(recognitionConfiguration);
		loadImage(image);
		setTimersListener(timersListener);
	}

	/**
	 * Variant for NV21 frames; callers load the frame themselves afterwards, for the same ordering
	 * reason as the Bitmap overload.
	 */
	private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration, RecognitionCallback callbackObject, TimersListener timersListener) {
		_callbackObject = callbackObject;
		loadConfiguration(recognitionConfiguration);
		setTimersListener(timersListener);
	}

	/**
	 * Takes the BUSY state only to exclude concurrent recognition while the native setting
	 * changes; the finally block always restores READY.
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
	 * Deinitializes any current external recognizer and clears the flag, so the next recognition
	 * call's loadConfiguration initializes the new one. Passing null returns to the built-in
	 * recognizer.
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
	 * Native recognition returns the result object, a String error message, or null (nothing
	 * found), which passes. Messages containing "License error" become LicenseException, and any
	 * other string becomes RuntimeException.
	 */
	private void checkRecognitionResult(Object result) throws LicenseException {
		if (result != null && result.getClass() == String.class) {
			final String errorMessage = result.toString();
			if (errorMessage.contains("License error")) {
				throw new LicenseException(errorMessage);
			} else {
				throw new RuntimeException(errorMessage);
			}
		}
	}

	/**
	 * Full-image text recognition on a Bitmap; the result is a layout attached to this context, or
	 * null when native code finds nothing, since null passes checkRecognitionResult.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);

			// Patterns and dictionaries are loaded after the configuration is set because both
			// loads take _configuration to decide what to load.
			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			// === Recognize
			final Object result = nativeRecognizeTextOnImage();

			// === Return result
			checkRecognitionResult(result);
			// Safe to cast only after checkRecognitionResult, because a String error result would
			// otherwise throw ClassCastException instead of a LicenseException or
			// RuntimeException.
			MocrLayout layout = (MocrLayout) result;
			// Links the returned native-backed object back to this context; a null result is
			// skipped.
			storeContext(layout);
			return layout;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * NV21 counterpart of the Bitmap overload; a frame that native code fails to load raises
	 * ImageLoadingFailedException.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, NV21Image image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
			// Loaded after prepareRecognitionData because loadVideoFrame needs _configuration's
			// image resolution.
			loadImage(image);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			// === Recognize
			final Object result = nativeRecognizeTextOnImage();

			// === Return result
			checkRecognitionResult(result);
			MocrLayout layout = (MocrLayout) result;
			storeContext(layout);
			return layout;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Region precedence: an explicit imageRegion wins, then the configuration's custom find-text
	 * search region, otherwise the whole frame is recognized.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, NV21Image image, MocrImageRegion imageRegion, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
			loadImage(image);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			// === Recognize
			Object result = null;
			// The region is pushed to native code just before the region-specific recognizer; the
			// whole-image recognizer is used only when neither region is present.
			if (imageRegion != null) {
				setImageRegion(imageRegion);
				result = nativeRecognizeTextOnImageRegion();
			} else {
				// Image region from RecognitionConfiguration
				MocrImageRegion _imageRegion = recognitionConfiguration.getFindTextCustomSearchRegion();
				if (_imageRegion != null) {
					setImageRegion(_imageRegion);
					result = nativeRecognizeTextOnImageRegion();
				} else {
					result = nativeRecognizeTextOnImage();
				}
			}

			// === Return result
			checkRecognitionResult(result);
			MocrLayout layout = (MocrLayout) result;
			storeContext(layout);
			return layout;
		} finally {
			resetObjectState();
		}
	}


	/**
	 * Bitmap variant with an optional region; unlike the NV21 overload it does not fall back to
	 * the configuration's search region when imageRegion is null.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			// === Recognize
			Object result = null;
			// A null region selects whole-image recognition.
			if (imageRegion != null) {
				setImageRegion(imageRegion);
				result = nativeRecognizeTextOnImageRegion();
			} else {
				result = nativeRecognizeTextOnImage();
			}

			// === Return result
			checkRecognitionResult(result);
			MocrLayout layout = (MocrLayout) result;
			storeContext(layout);
			return layout;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Recognizes one region as a single block whose attributes come from blockAttributes;
	 * imageRegion is required here because setImageRegion reads its rects directly.
	 */
	public MocrLayout recognizeTextRegion(RecognitionConfiguration recognitionConfiguration, Bitmap image, MocrImageRegion imageRegion, int blockAttributes, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);

			// Region and block attributes are set before the data loads and before the native call
			// that uses them.
			setImageRegion(imageRegion);
			nativeSetBlockAttributes(blockAttributes);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			// === Recognize
			final Object result = nativeRecognizeTextRegion();

			// === Return result
			checkRecognitionResult(result);
			MocrLayout layout = (MocrLayout) result;
			storeContext(layout);
			return layout;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * @param imageRegion Image region on which the business card must be
	 *            found. If the input parameter is NULL, business card is
	 *            searched for on the entire image.
	 */
	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration, Bitmap image, MocrImageRegion imageRegion, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		// Same flow as text recognition, plus keyword loading; the region is pushed only when one
		// is given.
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			// Keywords are loaded only by the business-card paths, after patterns and
			// dictionaries.
			_recognitionData.loadKeywords(this, _configuration);

			// === Recognize
			if (imageRegion != null) {
				setImageRegion(imageRegion);
			}
			final Object result = nativeRecognizeBusinessCardOnImage();

			// === Return result
			checkRecognitionResult(result);
			MocrBusinessCard businessCard = (MocrBusinessCard) result;
			storeContext(businessCard);
			return businessCard;
		} finally {
			resetObjectState();
		}
	}

    /**
     * @param imageRegion Image region on which the business card must be found.
     * If the input parameter is NULL, business card is searched for on the entire image.
     */
    public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration, NV21Image image, MocrImageRegion imageRegion, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        // NV21 counterpart of the Bitmap business-card call, with the frame loaded after the
        // configuration.
        trySetContextState(ContextState.BUSY);
        try {
            // === Setup recognition data
				prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            // Needs _configuration set by prepareRecognitionData for the image resolution.
            loadImage(image);

            _recognitionData.loadPatterns(this, _configuration);
            _recognitionData.loadDictionaries(this, _configuration);
            _recognitionData.loadKeywords(this, _configuration);

            // === Recognize
            if (imageRegion != null) {
                setImageRegion(imageRegion);
            }
            final Object result = nativeRecognizeBusinessCardOnImage();

            // === Return result
            checkRecognitionResult(result);
            MocrBusinessCard businessCard = (MocrBusinessCard) result;
            storeContext(businessCard);
            return businessCard;
        } finally {
            resetObjectState();
        }
    }

	/**
	 * Barcode reading loads no patterns or dictionaries; only the configuration, which carries the
	 * barcode types and orientation flag, and the image are set.
	 */
	public MocrBarcode recognizeBarcode(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);

			// === Recognize
			final Object result = nativeRecognizeBarcodeOnImage();

			// === Return result
			checkRecognitionResult(result);
			// Null is returned when nothing is found, since checkRecognitionResult lets null
			// through.
			return (MocrBarcode) result;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Extracts barcodes into a layout; like recognizeBarcode it skips pattern and dictionary
	 * loading.
	 */
	public MocrLayout extractBarcodes(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);

			// === Recognize
			final Object result = nativeExtractBarcodesOnImage();

			// === Return result
			checkRecognitionResult(result);
			final MocrLayout layout = (MocrLayout) result;
			storeContext(layout);
			return layout;
		} finally {
			resetObjectState();
		}
	}


    /**
     * NV21 variant; the frame is loaded after the configuration for the image resolution.
     */
    public MocrLayout extractBarcodes(RecognitionConfiguration recognitionConfiguration, NV21Image image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        trySetContextState(ContextState.BUSY);
        try {
            // === Setup recognition data
				prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
            loadImage(image);

            // === Recognize
            final Object result = nativeExtractBarcodesOnImage();

            // === Return result
            checkRecognitionResult(result);
            final MocrLayout layout = (MocrLayout) result;
            storeContext(layout);
            return layout;
        } finally {
            resetObjectState();
        }
    }

	/**
	 * Finds text areas on a still image; createBitmap is fixed to false, whereas findTextOnVideo
	 * lets the caller choose.
	 */
	public MocrTextAreasOnPhoto findTextOnPhoto(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			// Find-text data is loaded in addition to patterns and dictionaries, which
			// hasTextOnVideo does not load.
			_recognitionData.loadFindTextData(this, _configuration);

			// === Detect text on image
			final Object result = nativeFindTextOnImage(false);

			// === Return result
			checkRecognitionResult(result);
			final MocrTextAreasOnPhoto areas = (MocrTextAreasOnPhoto) result;
			storeContext(areas);
			return areas;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Video-frame variant of findTextOnPhoto; createBitmap is passed straight to the native text
	 * finder.
	 */
	public MocrTextAreasOnPhoto findTextOnVideo(RecognitionConfiguration recognitionConfiguration, NV21Image image, boolean createBitmap, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
			loadImage(image);
			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			_recognitionData.loadFindTextData(this, _configuration);

			// === Detect text on image
			final Object result = nativeFindTextOnImage(createBitmap);

			// === Return result
			checkRecognitionResult(result);
			final MocrTextAreasOnPhoto areas = (MocrTextAreasOnPhoto) result;
			storeContext(areas);
			return areas;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Goes straight to native code without taking the BUSY state.
	 */
	public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas) {
		nativeDetectColorsInTextAreas(textAreas);
	}

	/**
	 * Reads a native flag directly, without the state check used by recognition calls.
	 */
	public boolean isSearchSmallTextModeEnabled() {
		return nativeIsSearchSmallTextModeEnabled();
	}

	/**
	 * Lightweight text-presence check: only find-text data is loaded. The Rect is the native
	 * result, or null when native code reports nothing.
	 */
	public Rect hasTextOnVideo(RecognitionConfiguration recognitionConfiguration, NV21Image image, RecognitionCallback callbackObject, TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			// === Setup recognition data
			prepareRecognitionData(recognitionConfiguration, callbackObject, timersListener);
			loadImage(image);
			_recognitionData.loadFindTextData(this, _configuration);

			// === Detect text on image
			final Object result = nativeHasTextOnImage();

			// === Return result
			checkRecognitionResult(result);
			return (Rect) result;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * @param referenceFrame If referenceFrame == null, only the current frame is loaded.
	 */
	public Boolean performMotionCorrection(RecognitionConfiguration recognitionConfiguration, NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas, boolean createBitmap) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
		// Loads the current frame and, when given, the reference frame; the || short-circuits, so
		// a failed current frame skips the reference load. Both frames go through
		// buffer.arrayOffset(), which throws for a ByteBuffer without an accessible backing array.
		// These motion calls do not take the BUSY state.
		if (!loadCurrentVideoFrame(currentFrame.buffer, currentFrame.buffer.arrayOffset(), currentFrame.width, currentFrame.height, currentFrame.orientation, recognitionConfiguration.getImageResolution())
				|| (referenceFrame != null && !loadReferenceVideoFrame(referenceFrame.buffer, referenceFrame.buffer.arrayOffset(), referenceFrame.width, referenceFrame.height, referenceFrame.orientation, recognitionConfiguration.getImageResolution()))) {
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		}

		final Object result = nativePerformMotionCorrection(textAreas, createBitmap);

		// === Return result
		checkRecognitionResult(result);
		return (Boolean) result;
	}

    /**
     * Same frame loading as performMotionCorrection; scale is passed unchanged to the native call.
     */
    public Boolean performMotionCorrectionWithContext(RecognitionConfiguration recognitionConfiguration, NV21Image currentFrame, NV21Image referenceFrame, MocrTextAreasOnPhoto textAreas, boolean createBitmap, int scale) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
        if (!loadCurrentVideoFrame(currentFrame.buffer, currentFrame.buffer.arrayOffset(), currentFrame.width, currentFrame.height, currentFrame.orientation, recognitionConfiguration.getImageResolution())
                || (referenceFrame != null && !loadReferenceVideoFrame(referenceFrame.buffer, referenceFrame.buffer.arrayOffset(), referenceFrame.width, referenceFrame.height, referenceFrame.orientation, recognitionConfiguration.getImageResolution()))) {
            throw new ImageLoadingFailedException("Loading nv21 image failed");
        }

        final Object result = nativePerformMotionCorrectionWithContext(textAreas, createBitmap, scale);

        // === Return result
        checkRecognitionResult(result);
        return (Boolean) result;
    }

	/**
	 * Makes the native current frame the reference for later motion-correction calls.
	 */
	public void performMotionCorrectionSetCurrentFrameAsNewReference() {
		nativePerformMotionCorrectionSetCurrentFrameAsNewReference();
	}

	/**
	 * Releases native motion-correction state kept between frames.
	 */
	public void performMotionCorrectionFreeContext() {
		nativePerformMotionCorrectionFreeContext();
	}

	/**
	 * Loads frames like performMotionCorrection, then returns the estimated shift as a Point.
	 */
	public Point performFastMotionEstimation(RecognitionConfiguration recognitionConfiguration, NV21Image currentFrame, NV21Image referenceFrame) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
		if (!loadCurrentVideoFrame(currentFrame.buffer, currentFrame.buffer.arrayOffset(), currentFrame.width, currentFrame.height, currentFrame.orientation, recognitionConfiguration.getImageResolution())
				|| (referenceFrame != null && !loadReferenceVideoFrame(referenceFrame.buffer, referenceFrame.buffer.arrayOffset(), referenceFrame.width, referenceFrame.height, referenceFrame.orientation, recognitionConfiguration.getImageResolution()))) {
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		}

		// Example decode: high half 16393 and low half 16373 give Point(16393 - 16383, 16373 -
		// 16383) = (10, -10).
		final int result = nativeFastMotionEstimation();

		// === Return result
		// The x and y shifts are packed into the high and low 16 bits, offset by 16383
		return new Point(((result >> 16) & 0xFFFF) - 16383, (result & 0xFFFF) - 16383);
	}

	/**
	 * Package-private; unlike the areas variant it does not attach this context to the result.
	 */
	FrameMergerResult frameMergerGetResult() throws LicenseException {
		final Object result = nativeFrameMergerGetResult();

		// === Return result
		checkRecognitionResult(result);
		return (FrameMergerResult) result;
	}

	/**
	 * Attaches this context to the merged areas, not to the wrapper result.
	 */
	public FrameMergerResult frameMergerGetResultAsAreasOnPhoto() throws LicenseException {
		final Object result = nativeFrameMergerGetResultAsAreasOnPhoto();

		// === Return result
		checkRecognitionResult(result);
		final FrameMergerResult frameMergerResult = (FrameMergerResult) result;
		storeContext(frameMergerResult._areas);
		return frameMergerResult;
	}

	/**
	 * Passes the frame directly to native code, together with textRect flattened as left, top,
	 * right, bottom; a null textRect raises NullPointerException.
	 */
	public int estimateFrameQuality(RecognitionConfiguration recognitionConfiguration, NV21Image image, int percentile, int sparse, Rect textRect) {
		final int[] textRectCoords = new int[4];
		textRectCoords[0] = textRect.left;
		textRectCoords[1] = textRect.top;
		textRectCoords[2] = textRect.right;
		textRectCoords[3] = textRect.bottom;
		return nativeEstimateFrameQuality(image, recognitionConfiguration.getImageResolution(), percentile, sparse, textRectCoords);
	}

	/**
	 * Maps every area vertex and every translation-segment vertex by x' = nominator * x /
	 * denominator + dx, then lets native code apply the same scaling to its own data.
	 */
	public void scaleTextAreas(MocrTextAreasOnPhoto textAreas, int nominator, int denominator, int dx, int dy) {
		for (final MocrTextAreaOnPhoto area : textAreas.getTextAreas()) {
			for (int i = 0; i < 4; i++) {
				final Point p = area.getQuadrangleVertex(i);
				// Multiplies before dividing to keep precision in integer arithmetic; for example
				// nominator 2, denominator 3, x 100, dx 5 gives 200 / 3 = 66, plus 5 = 71.
				// Division truncates toward zero.
				area.setQuadrangleVertex(i, nominator * p.x / denominator + dx, nominator * p.y / denominator + dy);
			}
			for (final MocrTranslationSegment segment : area.getTranslationSegments()) {
				for (int i = 0; i < 4; i++) {
					final Point p = segment.getQuadrangleVertex(i);
					segment.setQuadrangleVertex(i, nominator * p.x / denominator + dx, nominator * p.y / denominator + dy);
				}
			}
		}
		nativeScaleTextAreas(textAreas, nominator, denominator, dx, dy);
	}

	/**
	 * Runs without the BUSY state; the dictionary is switched first only when the name differs
	 * from the one last loaded.
	 */
	public String translateText(String text, String translationDictionaryName, InternalTranslationResult translationResult) throws IOException {
		loadDictionaryDataIfNotLoaded(translationDictionaryName);
		return nativeTranslateText(text, translationResult);
	}

	/**
	 * Loads the dictionary when its name differs from the one loaded last on this context.
	 */
	private void loadDictionaryDataIfNotLoaded(String translationDictionaryName) throws IOException {
		// A null name never matches the cache, so it is looked up again on every call.
		if (_loadedDictionaryName != null && _loadedDictionaryName.equals(translationDictionaryName)) {
			return;
		}

		// The native side receives only a pointer taken from the Engine's dictionary data.
		DataArray dictionaryDataArray = Engine.getInstance().getTranslationDictionaryData(translationDictionaryName);
		nativeSetTranslationDictionary(dictionaryDataArray.getPointerToNativeArray());

		// Recorded only after the native set succeeded, so an exception from the lookup leaves the
		// previous name in place.
		_loadedDictionaryName = translationDictionaryName;
	}

	// Callback for native part

	@Keep
	private int onRecognitionProgress(int percentage, int warningCode) {
		// A pending destroy answers 0 at once, without consulting the caller's callback.
		synchronized (_contextStateLock) {
			if (_shouldCancel) {
				return 0;
			}
		}
		// Returns 0 when the callback returns true, the same value sent for a pending destroy, and
		// 1 otherwise or when there is no callback. warningCode indexes
		// RecognitionWarning.values(), so an out-of-range code throws
		// ArrayIndexOutOfBoundsException.
		return _callbackObject != null ? (_callbackObject.onRecognitionProgress(percentage, RecognitionManager.RecognitionWarning.values()[warningCode]) ? 0 : 1) : 1;
	}

	/**
	 * Called from native code during recognition; ignored when no callback is set.
	 */
	@Keep
	private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo) {
		if (_callbackObject != null) {
			_callbackObject.onPrebuiltWordsInfoReady(layoutInfo);
		}
	}

	/**
	 * The ordinal indexes RotationType.values(), so native code must send a value within that
	 * enum's range.
	 */
	@Keep
	void onRotationTypeDetected(int rotationTypeOrdinal) {
		if (_callbackObject != null) {
			_callbackObject.onRotationTypeDetected(RecognitionManager.RotationType.values()[rotationTypeOrdinal]);
		}
	}

	// Auxiliary methods

	/**
	 * @return Ids of the languages available in fast mode, or English if there are none
	 */
	private int[] getMsdkRecognitionLanguagesIds(Set<IRecognitionLanguage> languages) {
		// Allocated for the full set, then trimmed below when some languages are not available in
		// fast mode.
		int[] languageIds = new int[languages.size()];
		int languageCount = 0;
		for (final IRecognitionLanguage language : languages) {
			if (language.isAvailableInFastMode()) {
				languageIds[languageCount++] = language.getLanguageId();
			}
		}
		// Example: three languages with two in fast mode give a two-element array; three with none
		// give just English's id.
		if (languageCount < languages.size()) {
			if (languageCount == 0) {
				return new int[] { RecognitionLanguage.English.getLanguageId() };
			}
			final int[] resizedIds = new int[languageCount];
			System.arraycopy(languageIds, 0, resizedIds, 0, languageCount);
			languageIds = resizedIds;
		}
		return languageIds;
	}

	/**
	 * Load parameters that are specified via RecognitionConfiguration
	 */
	private void loadConfiguration(RecognitionConfiguration recognitionConfiguration) {
		// Kept for later steps of the same call, such as loadImage and the RecognitionData loads.
		_configuration = recognitionConfiguration;

		// Set image processing options
		nativeSetImageProcessingOptions(_configuration.getImageProcessingOptionsInternal());

		// Set recognition mode
		nativeSetRecognitionMode(_configuration.getRecognitionMode().ordinal());
		nativeSetBarcodeTypes(_configuration.getBarcodeTypes(), _configuration.getDetectBarcodeOrientation());

		nativeSetDefaultCodePage(_configuration.getDefaultCodePage().getCodePage());
		nativeSetUnknownLetter(_configuration.getUnknownLetter());

		nativeSetConfidenceLevel(_configuration.getRecognitionConfidenceLevel().ordinal());

		// Set image region
		int[] rectCoords = null;
		// rectCoords stays null when there is no custom search region or it has no rects, so
		// native code receives null rather than an empty array.
		final MocrImageRegion findTextCustomSearchRegion = _configuration.getFindTextCustomSearchRegion();
		if (findTextCustomSearchRegion != null) {
			final Collection<Rect> rects = findTextCustomSearchRegion.getRects();
			if (rects.size() > 0) {
				rectCoords = new int[rects.size() * 4];
				int i = 0;
				for (Rect rect : rects) {
					rectCoords[i++] = rect.left;
					rectCoords[i++] = rect.top;
					rectCoords[i++] = rect.right;
					rectCoords[i++] = rect.bottom;
				}
			}
		}

		// Set fine find text params
		final boolean prohibitVerticalText = _configuration.getProhibitVerticalText();
		// Converts the configuration's multiple-areas mode to its ordinal for the native call,
		// alongside the vertical-text settings, search rects and extended options.
		nativeSetFineFindTextParams(_configuration.getFindMultipleAreasMode().ordinal(), prohibitVerticalText, _configuration.getVerticalEuropeanRotation(), rectCoords, _configuration.getFindTextExtendedOptions());

		// Load recognition languages
		final Set<IRecognitionLanguage> languages = _configuration.getAllRecognitionLanguages();
		// Only fast-mode language ids reach native code; with no fast-mode language at all,
		// English is set instead.
		final int[] recognitionLanguagesIds = getMsdkRecognitionLanguagesIds(languages);
		// A false return from native code is reported as OutOfMemoryError, matching how
		// initFineImage failures are reported.
		if (!nativeSetLanguages(recognitionLanguagesIds)) {
			throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
		}

		// Runs once per selected external recognizer; the flag stays true until
		// setExternalRecognizer changes the selection.
		if (_externalRecognizer != null && !_isExternalRecognizerInitialized) {
			// For "E2E_model", for example, native code receives "model" as the file name.
			if (_externalRecognizer.startsWith("E2E_")) {
				// Initialize end-to-end recognition engine
				String fileName = _externalRecognizer.substring("E2E_".length());
				nativeInitializeEndToEndRecognizer(fileName);
			} else if (_externalRecognizer.startsWith("RecPage_")) {
				// Builds the language list for the RecPage recognizer: fast-mode languages by
				// their native RecPage name, others by internal name.
				ArrayList<String> ocrt16Languages = new ArrayList<String>();
				// Initialize recpage recognition engine
				for (final IRecognitionLanguage language : languages) {
					// Languages without an internal name are left out of the RecPage list
					// entirely.
					if (language.getInternalName() == null) {
						continue;
					}
					if (language.isAvailableInFastMode()) {
						ocrt16Languages.add(nativeRecPageLanguageName(language.getLanguageId()));
					} else {
						ocrt16Languages.add(language.getInternalName());
					}
				}

				// Set external recognizers and pass languages
				String paramsStr = _externalRecognizer.substring("RecPage_".length());
				// The -1 limit keeps empty trailing fields; "RecPage_abc;true" gives ["abc",
				// "true"] and "RecPage_abc;" gives ["abc", ""].
				String[] params = paramsStr.split(";", -1);

				// The first parameter is always appended as the last language, even when empty.
				ocrt16Languages.add(params[0]);

				StringBuilder _languages = new StringBuilder();
				for (final String language : ocrt16Languages) {
					if (_languages.length() > 0) {
						_languages.append(",");
					}
					_languages.append(language);
				}

				boolean isFastMode = false;
				// The fast flag is optional; a missing or non-"true" value, after trimming, leaves
				// it false.
				if (params.length > 1) {
					isFastMode = Boolean.parseBoolean(params[1].trim());
				}

				final int textTypes = _configuration.getTextTypes();

				nativeInitializeRecPageRecognizer(_languages.toString(), textTypes, isFastMode);
			}

			// Set even when the selector matches neither prefix, so unrecognized selectors are not
			// retried on every call.
			_isExternalRecognizerInitialized = true;
		}

		// WORKAROUND: Do not allow recognition of languages that are unavailable in msdk
		if (_externalRecognizer == null) {
			// Only without an external recognizer: any RecognitionLanguage that is not available
			// in fast mode throws, because nativeSetLanguages above received only fast-mode ids.
			// Other IRecognitionLanguage implementations are skipped.
			for (final IRecognitionLanguage language : languages) {
				if (!(language instanceof RecognitionLanguage)) {
					continue;
				}
				RecognitionLanguage recognitionLanguage = (RecognitionLanguage) language;
				if (!language.isAvailableInFastMode()) {
					throw new IllegalArgumentException(recognitionLanguage.name() + " isn't available in this configuration");
				}
			}
		}
	}

	/**
	 * Load image region
	 */
	private void setImageRegion(MocrImageRegion imageRegion) {
		// Flattens the region into left, top, right, bottom quadruples; a region with no rects
		// yields an empty array, not null.
		final Collection<Rect> rects = imageRegion.getRects();
		final int[] rectCoords = new int[rects.size() * 4];
		int i = 0;
		for (Rect rect : rects) {
			rectCoords[i++] = rect.left;
			rectCoords[i++] = rect.top;
			rectCoords[i++] = rect.right;
			rectCoords[i++] = rect.bottom;
		}
		nativeSetImageRegion(rectCoords);
	}

	private String readPatternFile(final InputStream stream) {
		final int chunkSize = 3245;
		char[] buffer = new char[chunkSize];
		String result = "";
		int readBytes = 0;
		try {
			final Reader in = new InputStreamReader(stream, "UTF-8");
			while ((readBytes = in.read(buffer, 0, chunkSize)) > 0) {
				result += String.copyValueOf(buffer, 0, readBytes);
			}
		} catch (IOException ex) {
		}
		return result;
	}

    /**
     * Upper bound, in bytes of ARGB pixel data, on each chunk pushed to native code.
     */
    private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1 * 1024 * 1024;

	/**
	 * Copies the Bitmap to native code in row bands so the Java-side buffer stays near
	 * MAX_FINE_IMAGE_CHUNK_SIZE instead of holding the whole image.
	 */
	private void loadImage(Bitmap image) {
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		if (!initFineImage(imageWidth, imageHeight, _configuration.getImageResolution())) {
			throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");
		}

		final int bitmapRowSize = imageWidth * /* sizeof(int) = */4;
		// Example: a 1000-pixel-wide image has 4000-byte rows, so 1048576 / 4000 = 262 rows per
		// chunk.
		final int rowsInChunk = MAX_FINE_IMAGE_CHUNK_SIZE / bitmapRowSize;
		final int[] imageData = new int[imageWidth * rowsInChunk];
		int rowsToCopy = 0;
		// The last chunk is shorter: a 600-row image is sent as 262, 262 and 76 rows, reusing the
		// same buffer each time.
		for (int firstRow = 0; firstRow < imageHeight; firstRow += rowsToCopy) {
			rowsToCopy = Math.min(imageHeight - firstRow, rowsInChunk);
			image.getPixels(imageData, 0, imageWidth, 0, firstRow, imageWidth, rowsToCopy);
			// Native code receives the row count with each chunk, so leftover data from the
			// previous, larger chunk past rowsToCopy rows is not part of the push.
			if (!pushFineImageChunk(rowsToCopy, imageData)) {
				throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
			}
		}
	}

	/**
	 * The frame is read through buffer.arrayOffset(), which needs an array-backed ByteBuffer;
	 * _configuration must already be set for the image resolution.
	 */
	private void loadImage(NV21Image image) throws ImageLoadingFailedException {
		if (!loadVideoFrame(image.buffer, image.buffer.arrayOffset(), image.width, image.height, image.orientation, _configuration.getImageResolution())) {
			throw new ImageLoadingFailedException("Loading nv21 video frame failed");
		}
	}

	/**
	 * Gives native-backed result objects a reference to this context; null results are skipped.
	 */
	private void storeContext(NativeObject nativeObject) {
		if (nativeObject != null) {
			nativeObject.setRecognitionContext(this);
		}
	}

	/**
	 * Only READY accepts a new call; BUSY marks a call in progress and DESTROYED is final.
	 */
	private static enum ContextState {
		/**
		 * Context instance is ready to process requests.
		 */
		READY,

		/**
		 * Some action in progress.
		 */
		BUSY,

		/**
		 * Context instance is destroyed.
		 */
		DESTROYED
	}

	/**
	 * Called by createInstance; false makes createInstance return null.
	 */
	private native boolean tryToInstantiateNativeContext();

	/**
	 * Destroys native context instance.
	 */
	private native void destroyNativeContextInstance();

	// Native wrapper for MocrFineImage functions

	private native boolean initFineImage(int imageWidth, int imageHeight, int imageResolution);

	/**
	 * Takes numberOfRows rows of ARGB ints from chunkData per call, after initFineImage has sized
	 * the image.
	 */
	private native boolean pushFineImageChunk(int numberOfRows, int[] chunkData);

	/**
	 * Loads an NV21 frame for single-frame recognition, while the current/reference variants below
	 * feed the motion-correction and motion-estimation calls.
	 */
	private native boolean loadVideoFrame(ByteBuffer buffer, int frameOffset, int frameWidth, int frameHeight, int rotation, int imageResolution);

	private native boolean loadCurrentVideoFrame(ByteBuffer buffer, int frameOffset, int frameWidth, int frameHeight, int rotation, int imageResolution);

	private native boolean loadReferenceVideoFrame(ByteBuffer buffer, int frameOffset, int frameWidth, int frameHeight, int rotation, int imageResolution);

	// Native wrapper for MocrRecognitionSettings functions
	private native void nativeSetImageProcessingOptions(int options);

	private native void nativeSetRecognizerThreadsCount(int threadsCount);

	private native void nativeSetRecognitionMode(int mode);

	private native void nativeSetBarcodeTypes(int barcodeTypes, boolean detectOrientation);

	private native void nativeSetDefaultCodePage(int defaultCodePage);

	private native void nativeSetUnknownLetter(char unknownLetter);


	private native void nativeSetBlockAttributes(int blockAttributes);

	private native void nativeSetConfidenceLevel(int confidenceLevel);

	private native void nativeSetImageRegion(int[] rects);

	private native boolean nativeSetLanguages(int[] languages);

	private native void nativeSetFineFindTextParams(int findMultipleAreasMode, boolean prohibitVerticalText, int verticalEuropeanRotation, int[] rectCoords, int findTextExtendedOptions);

	// Native wrapper for MocrRecognitionResources functions
	native boolean nativeSetPatterns(long pointerToEuropeanPatterns, long pointerToCjkPatterns, long pointerToKoreanSpecificPatterns, long pointerToKoreanHanjaPatterns, long pointerToSpecialPatterns);

	/**
	 * These resource setters are package-private rather than private, so classes in the same
	 * package can call them on this context.
	 */
	native boolean nativeSetFindTextPatterns(long pointerToFindTextPatterns, long pointerToFindTextSecondaryPatterns);

	native boolean nativeSetDictionaries(long[] pointersToDictionaries);

	native boolean nativeSetKeywords(long[] pointersToKeywords);

	// Native wrapper for MocrRecognizer functions

	private native Object nativeRecognizeTextOnImage();

	private native Object nativeRecognizeTextOnImageRegion();

	private native Object nativeRecognizeTextRegion();

	private native Object nativeRecognizeBusinessCardOnImage();

	private native Object nativeRecognizeBarcodeOnImage();

	private native Object nativeExtractBarcodesOnImage();

	private native Object nativeFindTextOnImage(boolean createBitmap);

	private native void nativeDetectColorsInTextAreas(MocrTextAreasOnPhoto textAreas);

	private native boolean nativeIsSearchSmallTextModeEnabled();

	private native Object nativeHasTextOnImage();

	private native Object nativePerformMotionCorrection(MocrTextAreasOnPhoto textAreas, boolean createBitmap);

    private native Object nativePerformMotionCorrectionWithContext(MocrTextAreasOnPhoto textAreas, boolean createBitmap, int scale);

	private native void nativePerformMotionCorrectionSetCurrentFrameAsNewReference();

	private native void nativePerformMotionCorrectionFreeContext();

	private native int nativeFastMotionEstimation();

	private native int nativeEstimateFrameQuality(NV21Image image, int imageResolution, int percentile, int sparse, int[] textRectCoords);

	private native String nativeTranslateText(String source, InternalTranslationResult translationResult);

	private native void nativeSetTranslationDictionary(long pointerToNativeObject);

	/**
	 * Frame-merger natives are package-private; frameMergerGetResult and
	 * frameMergerGetResultAsAreasOnPhoto read back what they build.
	 */
	native void nativeCreateFrameMergerWithParams(Rect areaOfInterest, MocrCharacter[][] characters, Rect[] rects, String language, boolean fastPreview, long pointerToNativeObject, int frameMergerTextType);

	native void nativeFrameMergerAddTextAreas(MocrTextAreasOnPhoto textAreas, int previewWidth);

	native void nativeFrameMergerAddLayout(MocrLayout layout, int previewWidth);

	private native Object nativeFrameMergerGetResult();

	private native Object nativeFrameMergerGetResultAsAreasOnPhoto();

	native void nativeScaleTextAreas(MocrTextAreasOnPhoto textAreas, int nominator, int denominator, int dx, int dy);

	native void nativeCalculateFieldQuadrangle(int[] xy, int[] quad);

	// Native wrappers for external recognizers

	native void nativeInitializeEndToEndRecognizer(String fileName);

	native String nativeRecPageLanguageName(int languageId);

	native void nativeInitializeRecPageRecognizer(String languages, int textTypes, boolean isFastMode);

	native void nativeDeinitializeExternalRecognizer();

	// Native wrappers for MocrLayoutObject functions

	native void nativeFreeObject(NativeObject nativeObject);

	/**
	 * Loads keywords for an explicit language set through the shared RecognitionData, without
	 * taking the BUSY state.
	 */
	public void loadKeywords(Set<RecognitionLanguage> languages) throws IOException {
		_recognitionData.loadKeywords(this, languages);
	}
}
