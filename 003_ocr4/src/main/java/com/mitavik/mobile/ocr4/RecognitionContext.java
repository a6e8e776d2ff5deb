/*
 * Keeps one native recognition context per process and runs text, region, business-card and
 * barcode recognition on it. createInstance builds the singleton only after the native context is
 * created. Each recognize call moves the context from READY to BUSY, then sends the configuration
 * and image to native code. Text and business-card calls also sync the cached pattern, dictionary
 * and keyword arrays. The native result is checked, and the context is put back to READY in a
 * finally block. The cached native data arrays persist between calls and are freed only when they
 * are no longer needed or when destroyInstance runs; native code reports progress, timings,
 * prebuilt words and rotation through the @Keep methods.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitavik.mobile.Keep;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

final class RecognitionContext
{
	/**
	 * READY accepts a new operation, BUSY marks a recognition in progress, and DESTROYED is
	 * terminal; trySetContextState refuses to move out of BUSY or DESTROYED.
	 */
	private enum ContextState
	{
		READY,
		BUSY,
		DESTROYED
	}
	
	/**
	 * Bounds the pixel bytes copied per pushFineImageChunk call: a 1000-pixel-wide bitmap uses
	 * 4000 bytes per row, so 1048576 / 4000 gives chunks of 262 rows.
	 */
	private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1048576; // in bytes

	/**
	 * Volatile so that the unsynchronized null checks in createInstance and destroyInstance see a
	 * fully built instance, as double-checked locking requires.
	 */
	private volatile static RecognitionContext _instance = null;
	private static final Object _instanceLock = new Object();
	
	/**
	 * Read and written only while holding _contextStateLock.
	 */
	private ContextState _contextState = ContextState.READY;
	private final Object _contextStateLock = new Object();
	
	private RecognitionConfiguration _configuration;
	
	/**
	 * Replaced on every recognize call by prepareRecognitionData and used by the native callbacks
	 * below; it is not cleared when the call ends.
	 */
	private RecognitionManager.RecognitionCallback _callbackObject;
	private RecognitionManagerImpl.TimersListener _timersListener;
	
	/**
	 * Pattern, dictionary and keyword arrays are cached across calls so later calls fetch only
	 * what is missing; destroy frees every entry.
	 */
	private final Map<Engine.RecognitionPatterns, DataArray> _patternsData;
	private final Map<RecognitionLanguage, DataArray> _dictionariesData;
	private final Map<RecognitionLanguage, DataArray> _keywordsData;
	private DataArray _userPatternsData;

	/**
	 * Returns the existing instance without locking once it is set; otherwise, under the lock, it
	 * creates one only if the native context could be instantiated, so the result is null when
	 * that fails.
	 */
	public static RecognitionContext createInstance()
	{
		if (_instance == null)
		{
			synchronized (_instanceLock)
			{
				if (_instance == null && tryToInstantiateNativeContext())
					_instance = new RecognitionContext();
			}
		}
		return _instance;
	}

	/**
	 * Null before a successful createInstance and after destroyInstance.
	 */
	public static RecognitionContext getInstance()
	{
		return _instance;
	}
	
	/**
	 * If destroy throws because a recognition is running, the exception escapes before _instance
	 * is cleared, so the singleton stays usable.
	 */
	public static void destroyInstance() throws IllegalStateException
	{
		if (_instance != null)
		{
			synchronized (_instanceLock)
			{
				if (_instance != null)
				{
					_instance.destroy();
					_instance = null;
				}
			}
		}
	}
	
	/**
	 * The state check comes first, so a BUSY or already destroyed context throws before any data
	 * array is freed; after it succeeds, every later recognize call fails in trySetContextState.
	 */
	private void destroy() throws IllegalStateException 
	{
		trySetContextState(RecognitionContext.ContextState.DESTROYED);
		
		for (DataArray dataArray : _patternsData.values())
			dataArray.free();
		_patternsData.clear();
		
		if (_userPatternsData != null)
			_userPatternsData.free();
		
		for (DataArray dataArray : _dictionariesData.values())
			dataArray.free();
		_dictionariesData.clear();
		
		for (DataArray dataArray : _keywordsData.values())
			dataArray.free();
		_keywordsData.clear();
		
		destroyNativeContextInstance();
	}
	
	/**
	 * Moves to the requested state only from READY, so it serves both to claim the context for a
	 * recognition (BUSY) and to end it (DESTROYED).
	 */
	void trySetContextState(ContextState newContextState) throws IllegalStateException
	{
		synchronized (_contextStateLock)
		{
			switch (_contextState)
			{
			case DESTROYED:
				throw new IllegalStateException("Engine is destroyed.");
			case BUSY:
				throw new IllegalStateException("Recognition in progress.");
			default:
				_contextState = newContextState;
				break;
			}
		}
	}

	/**
	 * Called from each recognize method's finally block, so the context returns to READY even when
	 * loading or recognition threw.
	 */
	void resetContextState()
	{
		synchronized (_contextStateLock)
		{
			if (_contextState == RecognitionContext.ContextState.DESTROYED)
				throw new IllegalStateException("RecognitionContext is already destroyed.");

			_contextState = ContextState.READY;
		}
	}
	
	private void setTimersListener(RecognitionManagerImpl.TimersListener timersListener)
	{
		_timersListener = timersListener;
	}
	
	@Keep
	private boolean hasTimersListener()
	{
		return (_timersListener != null);
	}
	
	/**
	 * Timer results are dropped when no listener was passed to the current recognize call.
	 */
	@Keep
	private void onTimerResult(String timerName, int timeInMilliseconds)
	{
		if (_timersListener != null)
			_timersListener.onTimerResult(timerName, timeInMilliseconds);
	}
	
	/**
	 * loadConfiguration must run before loadImage because loadImage reads the image resolution
	 * from _configuration.
	 */
	private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener)
	{
		_callbackObject = callbackObject;
		loadConfiguration(recognitionConfiguration);
		loadImage(image);
		setTimersListener(timersListener);
	}
	
	/**
	 * Same order as the Bitmap variant; here the image is decoded natively from the stream, and a
	 * native out-of-memory failure becomes ImageLoadingFailedException.
	 */
	private void prepareRecognitionData(RecognitionConfiguration recognitionConfiguration, InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException
	{
		_callbackObject = callbackObject;
		loadConfiguration(recognitionConfiguration);
		loadImage(imageStream, imageLoadingOptions);
		setTimersListener(timersListener);
	}

	/**
	 * If the context is not READY, trySetContextState throws before the try block, so the finally
	 * block does not touch the state owned by the running call.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			// Native recognition returns either a String describing the failure or the layout
			// object; the exact-class check turns the String case into RecognitionFailedException.
			Object result = nativeRecognizeTextOnImage();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Same flow as the Bitmap overload, differing only in how the image reaches the native
	 * context.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			Object result = nativeRecognizeTextOnImage();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * setImageRegion runs after the image and configuration are loaded, and the region-specific
	 * native call is used instead of full-image recognition.
	 */
	public MocrLayout recognizeText(RecognitionConfiguration recognitionConfiguration, Bitmap image, MocrImageRegion imageRegion, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			setImageRegion(imageRegion);
			loadPatterns();
			loadDictionaries();
			Object result = nativeRecognizeTextOnImageRegion();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrLayout)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Differs from text recognition only in also syncing keyword arrays before the native
	 * business-card call.
	 */
	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			loadKeywords();
			Object result = nativeRecognizeBusinessCardOnImage();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrBusinessCard)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration recognitionConfiguration, InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			loadPatterns();
			loadDictionaries();
			loadKeywords();
			Object result = nativeRecognizeBusinessCardOnImage();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrBusinessCard)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Barcode recognition loads no patterns, dictionaries or keywords; arrays cached by earlier
	 * calls stay as they were.
	 */
	public MocrBarcode recognizeBarcode(RecognitionConfiguration recognitionConfiguration, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, image, callbackObject, timersListener);
			Object result = nativeRecognizeBarcodeOnImage();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrBarcode)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	public MocrBarcode recognizeBarcode(RecognitionConfiguration recognitionConfiguration, InputStream imageStream, ImageLoadingOptions imageLoadingOptions, RecognitionManager.RecognitionCallback callbackObject, RecognitionManagerImpl.TimersListener timersListener) throws ImageLoadingFailedException, RecognitionFailedException, IllegalStateException, IOException
	{
		trySetContextState(RecognitionContext.ContextState.BUSY);
		
		try
		{
			prepareRecognitionData(recognitionConfiguration, imageStream, imageLoadingOptions, callbackObject, timersListener);
			Object result = nativeRecognizeBarcodeOnImage();
			if (result.getClass() == String.class)
				throw new RecognitionFailedException((String)result);
			
			return (MocrBarcode)result;
		}
		finally
		{
			resetContextState();
		}
	}
	
	/**
	 * Maps the callback's boolean to an int for native code: true gives 0 and false gives 1.
	 */
	@Keep
	private int onRecognitionProgress(int percentage, int warningCode)
	{
		return _callbackObject.onRecognitionProgress(percentage, warningCode) ? 0 : 1;//callbackObject returns true if everything is OK
	}
	
	@Keep
	private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layoutInfo)
	{
		_callbackObject.onPrebuiltWordsInfoReady(layoutInfo);
	}
	
	/**
	 * The native side sends an ordinal that indexes RotationType.values(); an index outside that
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	@Keep
	void onRotationTypeDetected(int rotationTypeOrdinal)
	{
		_callbackObject.onRotationTypeDetected(RecognitionManager.RotationType.values()[rotationTypeOrdinal]);
	}
	
	/**
	 * Built-in language ids come first, in set iteration order, followed by the user language ids;
	 * for example two built-in languages plus user id 100 give a three-element array ending in
	 * 100.
	 */
	private static int[] getRecognitionLanguagesIds(Set<RecognitionLanguage> recognitionLanguages, UserRecognitionLanguagesSet userRecognitionLanguages)
	{
		int[] languageIds = new int[recognitionLanguages.size() + userRecognitionLanguages.size()];
		int i = 0;
		for (RecognitionLanguage language : recognitionLanguages)
			languageIds[i++] = language.getLanguageId();
		for (Integer language : userRecognitionLanguages)
			languageIds[i++] = language;
		return languageIds;
	}

	/**
	 * Enum settings cross to native code as ordinals, so their meaning depends on enum declaration
	 * order; a false result from nativeSetLanguages is reported as OutOfMemoryError.
	 */
	private void loadConfiguration(RecognitionConfiguration recognitionConfiguration)
	{
		_configuration = recognitionConfiguration;
		nativeSetImageProcessingOptions(_configuration.getImageProcessingOptionsInternal());
		nativeSetRecognitionMode(_configuration.getRecognitionMode().ordinal());
		nativeSetBarcodeTypes(_configuration.getBarcodeTypes());
		nativeSetDefaultCodePage(_configuration.getDefaultCodePage().getCodePage());
		nativeSetUnknownLetter(_configuration.getUnknownLetter());
		nativeSetConfidenceLevel(_configuration.getRecognitionConfidenceLevel().ordinal());

		// Make array of language ids
		int[] recognitionLanguagesIds = getRecognitionLanguagesIds(_configuration.getRecognitionLanguages(), _configuration.getUserRecognitionLanguagesInternal());

		if (!nativeSetLanguages(recognitionLanguagesIds))
			throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
	}
	
	/**
	 * Flattens each rectangle into left, top, right, bottom, so two rectangles give eight ints; an
	 * empty region gives an empty array.
	 */
	private void setImageRegion(MocrImageRegion imageRegion)
	{
		Collection<Rect> rects = imageRegion.getRects();
		int[] rectCoords = new int[rects.size() * 4];
		
		int i = 0;
		for (Rect rect : rects)
		{
			rectCoords[i++] = rect.left;
			rectCoords[i++] = rect.top;
			rectCoords[i++] = rect.right;
			rectCoords[i++] = rect.bottom;
		}
		
		nativeSetImageRegion(rectCoords);
	}

	private void loadPatterns() throws IOException
	{
		// Fill map of recognition patterns
		boolean needEuropeanPatterns = false;
		// Each flag becomes true if any configured language needs that pattern set.
		boolean needCjkPatterns = false;
		boolean needKoreanSpecificPatterns = false;
		boolean needKoreanHanjaPatterns = false;
		for (RecognitionLanguage language : _configuration.getRecognitionLanguagesInternal())
		{
			needEuropeanPatterns |= language.needEuropeanPatterns();
			needCjkPatterns |= language.needCjkPatterns();
			needKoreanSpecificPatterns |= language.needKoreanSpecificPatterns();
			needKoreanHanjaPatterns |= language.needKoreanHanjaPatterns();
		}

		// Load user patterns
		Set<Integer> userLanguages = _configuration.getUserRecognitionLanguagesInternal();
		boolean needUserPatterns = !userLanguages.isEmpty();

		// User patterns are freed and fetched again on every call that has user languages, so the
		// file name from the current configuration is always used.
		if (_userPatternsData != null)
		{
			_userPatternsData.free();
			_userPatternsData = null;
		}

		if (needUserPatterns)
			_userPatternsData = Engine.getInstance().getPatternsData(_configuration.getUserPatternsDataFileNameInternal());

		// User patterns replace European patterns
		needEuropeanPatterns &= !needUserPatterns;
		// For example, one European-pattern language plus one user language leads to loading only
		// user patterns; a configuration whose languages need neither is rejected, and the state
		// is still reset by the caller's finally block.
		if (!needEuropeanPatterns && !needUserPatterns)
			throw new IllegalStateException("European or user patterns should be loaded.");

		Map<Engine.RecognitionPatterns, Boolean> needPatterns = new EnumMap<>(Engine.RecognitionPatterns.class);
		needPatterns.put(Engine.RecognitionPatterns.EUROPEAN, needEuropeanPatterns);
		needPatterns.put(Engine.RecognitionPatterns.CJK, needCjkPatterns);
		needPatterns.put(Engine.RecognitionPatterns.KOREAN_SPECIFIC, needKoreanSpecificPatterns);

		// Korean Hanja patterns are skipped when CJK patterns are loaded
		needKoreanHanjaPatterns &= !needCjkPatterns;
		// If any language needs CJK patterns, the Hanja set is not loaded; it is loaded only when
		// Hanja is needed without CJK.
		needPatterns.put(Engine.RecognitionPatterns.KOREAN_HANJA, needKoreanHanjaPatterns);

		// Load patterns data arrays from engine
		for (Engine.RecognitionPatterns patterns : Engine.RecognitionPatterns.values())
		{
			// need is unboxed, so needPatterns must hold an entry for every RecognitionPatterns
			// constant.
			Boolean need = needPatterns.get(patterns);
			DataArray data = _patternsData.get(patterns);
			// Sets that are needed and already cached are kept as they are; needed but missing
			// sets are fetched, and cached sets no longer needed are freed and removed.
			if (need && data == null)
				_patternsData.put(patterns, Engine.getInstance().getPatternsData(patterns));
			else if (!need && data != null)
			{
				data.free();
				_patternsData.remove(patterns);
			}
		}

		// Extract addresses of data arrays
		long nativeEuropeanPatternsDataArray = (needEuropeanPatterns ? _patternsData.get(Engine.RecognitionPatterns.EUROPEAN).getPointerToNativeArray() : 0);
		// Each set needed at this point is in _patternsData thanks to the loop above; a set that
		// is not needed is passed to native code as 0.
		long nativeCjkPatternsDataArray = (needCjkPatterns ? _patternsData.get(Engine.RecognitionPatterns.CJK).getPointerToNativeArray() : 0);
		long nativeKoreanSpecificPatternsDataArray = (needKoreanSpecificPatterns ? _patternsData.get(Engine.RecognitionPatterns.KOREAN_SPECIFIC).getPointerToNativeArray() : 0);
		long nativeKoreanHanjaPatternsDataArray = (needKoreanHanjaPatterns ? _patternsData.get(Engine.RecognitionPatterns.KOREAN_HANJA).getPointerToNativeArray() : 0);
		long nativeUserPatternsDataArray = (needUserPatterns ? _userPatternsData.getPointerToNativeArray() : 0);
		
		// Set patterns to the native context
		if (!nativeSetPatterns(nativeEuropeanPatternsDataArray, nativeCjkPatternsDataArray, nativeKoreanSpecificPatternsDataArray, nativeKoreanHanjaPatternsDataArray, nativeUserPatternsDataArray))
			throw new OutOfMemoryError();
	}
	
	/**
	 * Dictionaries are selected through dictionariesDataLoader, which expands language groups
	 * before syncing the cache.
	 */
	private void loadDictionaries() throws IOException
	{
		dictionariesDataLoader.load(_dictionariesData, _configuration.getRecognitionLanguages());
	}
	
	private void loadKeywords() throws IOException
	{
		keywordsDataLoader.load(_keywordsData, _configuration.getRecognitionLanguages());
	}
	
	/**
	 * Template for syncing a language-keyed cache of native arrays: subclasses say whether a
	 * language has data, how to fetch it and which native setter receives the pointers, and may
	 * remap the language set first.
	 */
	private abstract static class RecognitionDataLoader
	{
		public abstract boolean nativeSetDataArrays(long[] nativeDataArrays);
		public abstract boolean hasData(RecognitionLanguage language);
		public abstract DataArray getDataArray(RecognitionLanguage language) throws IOException;
		
		public Set<RecognitionLanguage> mapLanguagesSet(Set<RecognitionLanguage> languages)
		{
			return languages;
		}
		
		/**
		 * EnumSet.copyOf throws IllegalArgumentException when given an empty set that is not
		 * itself an EnumSet.
		 */
		final void load(Map<RecognitionLanguage, DataArray> dataArrays, Set<RecognitionLanguage> recognitionLanguages) throws IOException
		{
			// Keep already loaded data arrays that are still needed, free the rest
			recognitionLanguages = mapLanguagesSet(recognitionLanguages);
			Set<RecognitionLanguage> languagesToLoadData = EnumSet.copyOf(recognitionLanguages);
			// Removing entries while iterating keySet works because both maps passed in are
			// EnumMaps, whose iterators are weakly consistent and do not throw
			// ConcurrentModificationException. Example: cache {EN, DE} and request {EN, FR} frees
			// DE, keeps EN and leaves FR to load.
			for (RecognitionLanguage language : dataArrays.keySet())
			{
				if (languagesToLoadData.contains(language))
					languagesToLoadData.remove(language);
				else
				{
					DataArray dataArray = dataArrays.remove(language);
					dataArray.free();
				}
			}

			// Load missing data arrays from engine
			for (RecognitionLanguage language : languagesToLoadData)
			{
				// Languages without data are skipped, so the map may end up with fewer entries
				// than requested languages.
				if (hasData(language))
				{
					DataArray dataArray = getDataArray(language);
					dataArrays.put(language, dataArray);
				}
			}

			// Extract addresses of data arrays
			long[] nativeDataArrays = new long[dataArrays.size()];
			int i = 0;
			for (DataArray dataArray : dataArrays.values())
				nativeDataArrays[i++] = dataArray.getPointerToNativeArray();
			
			// Set data to the native context
			if (!nativeSetDataArrays(nativeDataArrays))
				throw new OutOfMemoryError();
		}
	}
	
	/**
	 * Replaces each language group in the request with that group's dictionary languages before
	 * loading.
	 */
	private final RecognitionDataLoader dictionariesDataLoader = new RecognitionDataLoader()
	{
		@Override
		public Set<RecognitionLanguage> mapLanguagesSet(Set<RecognitionLanguage> languages)
		{
			// The loop reads the original set and edits only the copy, so the set being iterated
			// is never modified.
			Set<RecognitionLanguage> mappedLanguages = EnumSet.copyOf(languages);
			
			// Replace language groups by their dictionary languages
			for (RecognitionLanguage language : languages)
			{
				if (language.isLanguagesGroup())
				{
					mappedLanguages.remove(language);
					RecognitionLanguage[] dictionaryLanguagesGroup = RecognitionLanguage.getDictionaryLanguagesForGroup(language);
					for (RecognitionLanguage dictionaryLanguage : dictionaryLanguagesGroup)
						mappedLanguages.add(dictionaryLanguage);
				}
			}
			
			return mappedLanguages;
		}
		
		@Override
		public boolean nativeSetDataArrays(long[] nativeDataArrays)
		{
			return nativeSetDictionaries(nativeDataArrays);
		}
		
		@Override
		public boolean hasData(RecognitionLanguage language)
		{
			return language.hasDictionary();
		}
		
		@Override
		public DataArray getDataArray(RecognitionLanguage language) throws IOException
		{
			return Engine.getInstance().getDictionaryData(language);
		}
	};
	
	/**
	 * Uses the default identity mapping, so language groups are not expanded for keywords.
	 */
	private final RecognitionDataLoader keywordsDataLoader = new RecognitionDataLoader()
	{
		@Override
		public boolean nativeSetDataArrays(long[] nativeDataArrays)
		{
			return nativeSetKeywords(nativeDataArrays);
		}
		
		@Override
		public boolean hasData(RecognitionLanguage language)
		{
			return language.hasKeywords();
		}
		
		@Override
		public DataArray getDataArray(RecognitionLanguage language) throws IOException
		{
			return Engine.getInstance().getKeywordsData(language);
		}
	};

	/**
	 * Pixels are copied as one int per pixel, at most MAX_FINE_IMAGE_CHUNK_SIZE bytes at a time.
	 * For width 1000 and height 600, chunks of 262, 262 and 76 rows are pushed; the last chunk
	 * fills only the start of the buffer.
	 */
	private void loadImage(Bitmap image)
	{
	    // Get image sizes
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// Init native fine image
		if (!initFineImage(imageWidth, imageHeight, _configuration.getImageResolution()))
			throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");

		int y = 0;

		// Fill image by chunks
		int rowSize = imageWidth * 4;
		int maxChunkRowCount = MAX_FINE_IMAGE_CHUNK_SIZE / rowSize;
		int[] buffer = new int[imageWidth * maxChunkRowCount];
		while (y < imageHeight)
		{
			// Fill buffer
			int chunkRowCount = Math.min(imageHeight - y, maxChunkRowCount);
			image.getPixels(buffer, 0, imageWidth, 0, y, imageWidth, chunkRowCount);

			// Push buffer to the fine image
			if (pushFineImageChunk(chunkRowCount, buffer))
				y += chunkRowCount;
			else
				throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
		}
	}
	
	/**
	 * When no crop rectangle is given, an empty Rect with all-zero coordinates is passed in its
	 * place.
	 */
	private void loadImage(InputStream imageStream, ImageLoadingOptions options) throws ImageLoadingFailedException
	{
		Rect cropRect = options.getCropRect();
		if (cropRect == null)
			cropRect = new Rect();
		
		try
		{
			// OutOfNativeMemoryException from the native loader is rethrown as
			// ImageLoadingFailedException with the same message.
			nativeLoadImage(imageStream, cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, options.getFlags(), _configuration.getImageResolution(), options.shouldUseOriginalImageResolution());
		}
		catch (OutOfNativeMemoryException exception)
		{
			throw new ImageLoadingFailedException(exception.getMessage());
		}
	}
	
	/**
	 * Private, so instances come only from createInstance, after the native context exists.
	 */
	private RecognitionContext()
	{
		_patternsData = new EnumMap<>(Engine.RecognitionPatterns.class);
		_dictionariesData = new EnumMap<>(RecognitionLanguage.class);
		_keywordsData = new EnumMap<>(RecognitionLanguage.class);
		_userPatternsData = null;
	}

	private static native boolean tryToInstantiateNativeContext();
	private static native void destroyNativeContextInstance();
	
	/**
	 * initFineImage must succeed before the pushFineImageChunk calls, which append rows in order
	 * until the full height has been sent.
	 */
	private native boolean initFineImage(int width, int height, int imageResolution);
	private native boolean pushFineImageChunk(int rowCount, int[] pixels);
	private native void nativeLoadImage(InputStream imageStream, int cropLeft, int cropTop, int cropRight, int cropBottom, int flags, int imageResolution, boolean useOriginalImageResolution) throws OutOfNativeMemoryException;
	
	// For configuration
	private native void nativeSetImageProcessingOptions(int imageProcessingOptions);
	private native void nativeSetRecognitionMode(int recognitionMode);
	private native void nativeSetBarcodeTypes(int barcodeTypes);
	private native void nativeSetDefaultCodePage(int codePage);
	private native void nativeSetUnknownLetter(char unknownLetter);
	private native void nativeSetConfidenceLevel(int confidenceLevel);
	private native void nativeSetImageRegion(int[] rectCoords);
	private native boolean nativeSetLanguages(int[] languageIds);
	private native boolean nativeSetPatterns(long europeanPatterns, long cjkPatterns, long koreanSpecificPatterns, long koreanHanjaPatterns, long userPatterns);
	private native boolean nativeSetDictionaries(long[] nativeDataArrays);
	private native boolean nativeSetKeywords(long[] nativeDataArrays);
	
	// For recognition
	private native Object nativeRecognizeTextOnImage();
	/**
	 * Like the full-image call, returns either a String failure message or a layout; it runs after
	 * setImageRegion has sent the rectangles.
	 */
	private native Object nativeRecognizeTextOnImageRegion();
	private native Object nativeRecognizeBusinessCardOnImage();
	private native Object nativeRecognizeBarcodeOnImage();
}
