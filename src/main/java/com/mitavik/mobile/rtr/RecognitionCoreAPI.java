/*
 * Wraps an OCR engine's RecognitionManager behind one object that serves as the recognition API
 * and as its three settings views. Setters store configuration in fields and close the cached
 * manager through invalidate(); recognizeText and translate then lazily rebuild it from the
 * current fields. recognizeText turns the engine's layout of blocks, lines and characters into
 * TextBlock, TextLine and CharInfo arrays. It reports progress, warnings, orientation and errors
 * through the caller's callback. Named properties select custom user languages or an external
 * recognizer, and the recognizer also picks a mode that is checked against the native libraries
 * present.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionContext;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.UserRecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The settings getters all return this, so a change made through any settings view edits the same
 * fields and closes the same manager.
 */
class RecognitionCoreAPI implements IRecognitionCoreAPI, IRecognitionCoreAPI.TextRecognitionSettings, IRecognitionCoreAPI.ProcessingSettings, IRecognitionCoreAPI.ExtendedSettings {

	/**
	 * The first line of a custom language config must end with this suffix, and it is cut off
	 * before the name is stored.
	 */
	private static final String PATTERN_FILE_EXTENSION = ".rom";

	/**
	 * Auto is only a request, and getInternalRecognitionMode resolves it to RecPage4 or
	 * RecPageCompact.
	 */
	enum RecognitionMode {
		Auto,
		RecPage4,
		RecPageCompact
	}

	private RecognitionMode recognitionMode = RecognitionMode.Auto;
	/**
	 * Resolved mode: set from getInternalRecognitionMode, which only returns RecPage4 or
	 * RecPageCompact or throws, so it is never Auto.
	 */
	private RecognitionMode recognitionModeInternal;

	private EngineImpl engine;
	private RecognitionManager recognitionManager;
	private HashSet<RecognitionLanguage> languages;
	private HashSet<IRecognitionLanguage> userLanguages;
	private String userLanguagesPatternFilename;
	private EnumSet<TextCapture.TextType> textTypes;
	private Rect areaOfInterest;
	/**
	 * Zero means one recognizer thread per available processor.
	 */
	private int numberOfProcessingThreads = 0;
	private String translationDictionaryName;
	private String externalRecognizerSettings;
	private Boolean textOrientationDetectionEnabled = true;

	/**
	 * Defaults are English, normal text and Auto mode, and the mode is resolved by scanning the
	 * engine's native library directory.
	 */
	RecognitionCoreAPI(EngineImpl engine) {
		this.engine = engine;
		recognitionModeInternal = getInternalRecognitionMode(recognitionMode, engine);
		languages = new HashSet<RecognitionLanguage>(1);
		languages.add(RecognitionLanguage.English);
		textTypes = EnumSet.of(TextCapture.TextType.Normal);
	}

	@Override
	public TextBlock[] recognizeText(Bitmap image, TextRecognitionCallback callback) {
		// These checks throw to the caller, unlike failures inside the try block, which go to
		// callback.onError.
		if (image == null) throw new IllegalArgumentException("The 'image' argument is null");
		if (callback == null) throw new IllegalArgumentException("The 'callback' argument is null");

		checkAreaOfInterest(areaOfInterest, image.getWidth(), image.getHeight());

		try {
			// The area of interest is applied on every call.
			MocrImageRegion imageRegion = RecognitionContext.getRegionFromAreaOfInterest(areaOfInterest);
			buildRecognitionManagerIfNeeded();

			RecognitionManager.RecognitionCallback recognitionCallback = new RecognitionManager.RecognitionCallback() {

				@Override
				public boolean onRecognitionProgress(int percentage, RecognitionManager.RecognitionWarning warningCode) {
					Warning warning = null;
					switch (warningCode) {
					case ProbablyBadImage : warning = Warning.ProbablyLowQualityImage; break;
					case SlowRecognition : warning = Warning.RecognitionIsSlow; break;
					case SureWrongLanguages : warning = Warning.WrongLanguage; break;
					case ProbablyWrongLanguages : warning = Warning.ProbablyWrongLanguage; break;
					case SmallTextSize : warning = Warning.TextTooSmall; break;
					default : break;
					}

					return callback.onProgress(percentage, warning);
				}

				@Override
				public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
					// Rotations are reported in degrees, for example CLOCKWISE as 270; any other
					// rotation type reports 0.
					int rotation = 0;
					switch (rotationType) {
					case CLOCKWISE : rotation = 270; break;
					case UPSIDE_DOWN : rotation = 180; break;
					case COUNTERCLOCKWISE : rotation = 90; break;
					default : break;
					}
					callback.onTextOrientationDetected(rotation);
				}

				@Override
				public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {

				}

			};

			// A null layout skips the conversion and falls through to return null without calling
			// onError.
			MocrLayout layout = recognitionManager.recognizeText(image, imageRegion, recognitionCallback);

			if (layout != null) {
				Collection<MocrTextBlock> textBlocks = layout.getTextBlocks();

				// Arrays are sized from the collection sizes and filled in iteration order, so
				// output order follows the engine's order.
				TextBlock[] blocks = new TextBlock[textBlocks.size()];
				int blockIndex = 0;
				for (MocrTextBlock textBlock : textBlocks) {
					Collection<MocrTextLine> textLines = textBlock.getTextLines();
					TextLine[] lines = new TextLine[textLines.size()];
					int lineIndex = 0;
					for (MocrTextLine textLine : textLines) {
						Collection<MocrCharacter> characters = textLine.getCharacters();
						StringBuilder stringBuilder = new StringBuilder(characters.size());
						CharInfo[] charInfo = new CharInfo[characters.size()];
						int charIndex = 0;
						for (MocrCharacter character : characters) {
							stringBuilder.append(character.getUnicode());
							Rect rect = character.getRect();
							// rectToQuad falls back to the box corners when the engine gives an
							// empty quadrangle.
							charInfo[charIndex++] = new CharInfo(character.getColor(), character.getBgColor(), rect, rectToQuad(rect, character.getQuadrangle()), character.getAttributes());
						}
						Rect rect = textLine.getRect();
						lines[lineIndex++] = new TextLine(stringBuilder.toString(), rect, rectToQuad(rect, textLine.getQuadrangle()), charInfo, textLine.isRTL());
					}
					blocks[blockIndex++] = new TextBlock(lines);
				}
				return blocks;
			}
		} catch (Engine.LicenseException e) {
			callback.onError(e);
		} catch (Exception e) {
			callback.onError(e);
		}
		return null;
	}

	private void buildRecognitionManagerIfNeeded() throws Engine.LicenseException {
		// The manager is built once from the current settings and reused by recognizeText and
		// translate. Every setter that changes the configuration closes it through invalidate(),
		// so the next call rebuilds it.
		if (recognitionManager == null) {
			RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();

			// Custom languages are ignored in compact mode, which always uses the built-in
			// language set.
			boolean shouldUseCustomLanguages = userLanguages != null || userLanguagesPatternFilename != null;
			if (recognitionModeInternal != RecognitionMode.RecPageCompact && shouldUseCustomLanguages) {
				if (userLanguages == null || userLanguagesPatternFilename == null) {
					throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");
				} else {
					// The built-in set is replaced by an empty one, so only the user languages
					// drive recognition.
					recognitionConfiguration.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
					recognitionConfiguration.setUserRecognitionLanguages(userLanguagesPatternFilename, userLanguages);
				}
			} else {
				recognitionConfiguration.setRecognitionLanguages(languages);
			}
			recognitionConfiguration.setImageResolution(0);
			recognitionConfiguration.setTextTypes(textTypes);
			recognitionConfiguration.setImageProcessingOptions(textOrientationDetectionEnabled
					? RecognitionConfiguration.ImageProcessingOptions.DETECT_PAGE_ORIENTATION
					: RecognitionConfiguration.ImageProcessingOptions.DEFAULT);
			recognitionConfiguration.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL3);
			recognitionManager = engine.instance().getRecognitionManager(recognitionConfiguration);
			// The thread count and external recognizer are applied after the manager exists, on
			// every rebuild.
			recognitionManager.setRecognizerThreadsCount(getProcessingThreadsCountInternal(recognitionModeInternal, numberOfProcessingThreads));
			recognitionManager.setExternalRecognizer(getExternalRecognizer());
		}
	}

	/**
	 * For example, compact mode gives 1 whatever was requested; RecPage4 with 3 gives 3, and with
	 * 0 on an 8-core device gives 8.
	 */
	static int getProcessingThreadsCountInternal(RecognitionMode recognitionModeInternal, int numberOfProcessingThreads) {
		if (recognitionModeInternal == RecognitionMode.RecPageCompact) {
			return 1;
		}
		return numberOfProcessingThreads > 0 ? numberOfProcessingThreads : Runtime.getRuntime().availableProcessors();	
	}

	@Override
	public TranslationResult translate(String text) throws Engine.LicenseException, IOException {
		// The dictionary is applied to the manager in use, built from the current settings.
		// setTranslationDictionary closes the manager so the new name takes effect.
		buildRecognitionManagerIfNeeded();
		// The dictionary name is pushed on every call, so a freshly rebuilt manager gets it too.
		recognitionManager.setDictionary(translationDictionaryName);
		RecognitionManager.InternalTranslationResult result = new RecognitionManager.InternalTranslationResult();
		String translated = recognitionManager.translate(text, result);
		int[] mapping = null;
		// The mapping is copied into a new array, and a null mapping stays null in the result.
		if (result.mapping != null) {
			mapping = new int[result.mapping.length];
			System.arraycopy(result.mapping, 0, mapping, 0, result.mapping.length);
		}
		return new TranslationResult(translated, mapping);
	}

	@Override
	public void setTranslationDictionary(String dictionaryName) {
		translationDictionaryName = dictionaryName;
		invalidate();
	}

	/**
	 * This only releases the manager, so a later recognizeText or translate call builds a new one.
	 */
	@Override
	public void close() {
		if (recognitionManager != null) {
			recognitionManager.close();
			recognitionManager = null;
		}
	}

	void invalidate() {
		if (recognitionManager != null) {
			recognitionManager.close();
			recognitionManager = null;
		}
	}

	@Override
	public int getProcessingThreadsCount() {
		return numberOfProcessingThreads;
	}

	@Override
	public void setProcessingThreadsCount(int threadsCount) {
		// Accepts 0 to 64, where 0 means automatic, and only rebuilds when the value actually
		// changes.
		if (threadsCount < 0 || threadsCount > 64) {
			throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
		}
		if (numberOfProcessingThreads != threadsCount) {
			this.numberOfProcessingThreads = threadsCount;
			invalidate();
		}
	}

	@Override
	public ProcessingSettings getProcessingSettings() {
		return this;
	}

	@Override
	public void setRecognitionLanguage(Language... languages) {
		// An empty result throws before the field is touched, so the previous languages stay in
		// effect.
		HashSet<RecognitionLanguage> set = createSetOfRecognitionLanguages(languages);
		if (set.isEmpty()) throw new IllegalArgumentException();
		this.languages = set;
		invalidate();
	}

	@Override
	public void setAreaOfInterest(Rect areaOfInterest) {
		if (!Objects.equals(this.areaOfInterest, areaOfInterest)) {
			// The Rect is copied so later changes to the caller's object do not alter the stored
			// area; equal values skip the rebuild.
			this.areaOfInterest = areaOfInterest == null ? null : new Rect(areaOfInterest);
			invalidate();
		}
	}

	@Override
	public void setTextOrientationDetectionEnabled(Boolean enabled) {
		textOrientationDetectionEnabled = enabled;
		invalidate();
	}

	@Override
	public void setTextTypes(TextCapture.TextType... textTypes) {
		if (textTypes.length == 0 ) {
			throw new IllegalArgumentException("No text types specified");
		}
		// The existing EnumSet is refilled in place, and duplicate types collapse into one.
		this.textTypes.clear();
		this.textTypes.addAll(Arrays.asList(textTypes));
		invalidate();
	}

	@Override
	public TextRecognitionSettings getTextRecognitionSettings() {
		return this;
	}

	/**
	 * Belarusian maps to Byelorussian and every other value maps by identical constant name;
	 * valueOf throws IllegalArgumentException if no constant of that name exists.
	 */
	public static HashSet<RecognitionLanguage> createSetOfRecognitionLanguages(Language... languages) {
		HashSet<RecognitionLanguage> set = new HashSet<RecognitionLanguage>(languages.length);
		for (Language language : languages) {
			switch (language) {
			case Belarusian: set.add(RecognitionLanguage.Byelorussian); break;
			default: set.add(RecognitionLanguage.valueOf(language.name())); break;
			}

		}
		return set;
	}

	/**
	 * A non-empty quadrangle is returned as the same array; otherwise the corners run bottom-left,
	 * top-left, top-right, bottom-right, for example Rect(10,20,30,40) gives
	 * (10,40),(10,20),(30,20),(30,40).
	 */
	static Point[] rectToQuad(Rect r, Point[] quadrangle) {
		if (quadrangle.length != 0) return quadrangle;
		Point[] q = new Point[4];
		q[0] = new Point(r.left, r.bottom);
		q[1] = new Point(r.left, r.top);
		q[2] = new Point(r.right, r.top);
		q[3] = new Point(r.right, r.bottom);
		return q;
	}

	static Point[] rectToQuad(Rect r) {
		return rectToQuad(r, new Point[0]);
	}

	/**
	 * A null area means the whole image. Otherwise it must be ordered and lie within
	 * (0,0,width,height): on a 100x50 image, Rect(0,0,100,50) passes and Rect(0,0,101,50) throws.
	 */
	static void checkAreaOfInterest(Rect areaOfInterest, int imageWidth, int imageHeight) {
		if (areaOfInterest != null) {
			// Checking rect sanity
			if (areaOfInterest.left > areaOfInterest.right || areaOfInterest.top > areaOfInterest.bottom)
				throw new IllegalArgumentException("Illegal area of interest");
			// Creating image area (0, 0, width, height)
			Rect total = new Rect(0, 0, imageWidth, imageHeight);
			// Checking consistency
			if (!total.contains(areaOfInterest)) {
				throw new IllegalArgumentException("Illegal area of interest");
			}
		}
	}

	/**
	 * An explicit setting wins; otherwise compact mode gets the default prefix string and RecPage4
	 * gets null.
	 */
	private String getExternalRecognizer() {
		if (externalRecognizerSettings != null) {
			return externalRecognizerSettings;
		} else if (recognitionModeInternal == RecognitionMode.RecPageCompact) {
			return "RecPage_";
		} else {
			return null;
		}	
	}

	/**
	 * Auto and RecPageCompact both scan for a library named with the libRecPage prefix. A match
	 * yields compact mode even for Auto; no match throws for an explicit compact request and gives
	 * RecPage4 for Auto.
	 */
	static RecognitionMode getInternalRecognitionMode(RecognitionMode recognitionMode, EngineImpl engine) {
		if (recognitionMode == RecognitionMode.RecPage4) {
			return recognitionMode;
		}
		File libDir = engine.getNativeLibraryDir();
		// The compact recognizer is available if any of its native libraries is present
		for (File lib : libDir.listFiles()) {
			if (lib.getName().startsWith("libRecPage")) {
				return RecognitionMode.RecPageCompact;
			}
		}
		if (recognitionMode == RecognitionMode.RecPageCompact) {
			throw new IllegalArgumentException("RecPage recognizer is not available");
		}
		return RecognitionMode.RecPage4;

	}

	// =========================================================================
	// Extended settings
	// =========================================================================

	@Override
	public ExtendedSettings getExtendedSettings() {
		return this;
	}

	/**
	 * Only two property names are accepted, and any other name throws.
	 */
	@Override
	public void setNamedProperty(String name, Object value) {
		if (name == null) {
			throw new IllegalArgumentException("Argument 'name' is null");
		}
		switch (name) {
		// Null clears both custom fields together, so the pair check in
		// buildRecognitionManagerIfNeeded stays satisfied.
		case "CustomRecognitionLanguages":
			if (value == null) {
				userLanguagesPatternFilename = null;
				userLanguages = null;
				invalidate();
				break;
			}
			if (value instanceof String) {
				setCustomRecognitionLanguages((String)value);
			} else {
				throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
			}
			break;
		case "Recognizer" :
			// Null resets to the default recognizer, and the rebuild is skipped when nothing is
			// set already.
			if (value == null) {
				// no need to re-init engine if it is already default; "RecPage4_..." is stored as null
				if (externalRecognizerSettings != null || recognitionMode != RecognitionMode.Auto) {
					setExternalRecognizer(null);
					invalidate();
				} 
			} else if (value instanceof String) {
				if (!value.equals(externalRecognizerSettings)) {
					setExternalRecognizer((String)value);
					invalidate();
				}
			}	else {
				throw new IllegalArgumentException("'Value' argument should be string for 'Recognizer' property");
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown property name");
		}
	}

	/**
	 * For example, "RecPage4_x" gives RecPage4, "RecPage_x" gives RecPageCompact, and null or any
	 * other string gives Auto.
	 */
	static RecognitionMode getRecognitionModeFromExternalRecognizer(String externalRecognizer) {
		if (externalRecognizer == null) {
			return RecognitionMode.Auto;
		} else if (externalRecognizer.startsWith("RecPage4_")) {
			return RecognitionMode.RecPage4;
		} else if (externalRecognizer.startsWith("RecPage_")) {
			return RecognitionMode.RecPageCompact;
		} else {
			return RecognitionMode.Auto;
		}
	}

	/**
	 * The mode is derived from the unfiltered string, so a "RecPage4_" value is stored as null yet
	 * still selects RecPage4 mode.
	 */
	private void setExternalRecognizer(String externalRecognizer) {
		externalRecognizerSettings = filterExternalRecognizer(externalRecognizer);
		recognitionMode = getRecognitionModeFromExternalRecognizer(externalRecognizer);
		recognitionModeInternal = getInternalRecognitionMode(recognitionMode, engine);
	}

	static String filterExternalRecognizer(String externalRecognizer) {
		if (externalRecognizer != null && externalRecognizer.startsWith("RecPage4_")) {
			return null;
		}
		return externalRecognizer;
	}

	/**
	 * Expected format: a first line such as "custom.rom", then lines "name:id" or
	 * "name:id:NoDictionary". For example, "custom.rom\nMyLang:5\nOther:6:NoDictionary" stores
	 * pattern "custom" and languages (5, "MyLang") and (6, null).
	 */
	private void setCustomRecognitionLanguages(String config) {
		String[] lines = config.split("\\n");
		if (lines.length < 2) {
			throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");
		} 
		String patternFileName = lines[0];
		if (!patternFileName.endsWith(PATTERN_FILE_EXTENSION)) {
			throw new IllegalArgumentException("Wrong patterns file name");
		}
		// Cut "rom" extension from filename
		patternFileName = patternFileName.substring(0, patternFileName.length() - PATTERN_FILE_EXTENSION.length());
		HashSet<IRecognitionLanguage> languages = new HashSet<IRecognitionLanguage>();
		Set<Integer> ids = new HashSet<Integer>();
		// Line numbers in the error messages count from 1 at the first language line. All lines
		// are validated before any field changes, so a bad config leaves the previous settings
		// intact.
		for (int i = 1; i < lines.length; i++) {
			String[] tokens = lines[i].split(":");
			if (tokens.length < 2 || tokens.length > 3) {
				throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
			}
			int id;
			try {
				id = Integer.parseInt(tokens[1]);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
			}
			boolean noDictionary = false;
			if (tokens.length == 3) {
				if (!tokens[2].equals("NoDictionary")) {
					throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
				}
				noDictionary = true;
			}

			// Ids must be unique, while names may repeat.
			if (ids.contains(id)) {
				throw new IllegalArgumentException("Duplicate language ids");
			}
			ids.add(id);

			// With NoDictionary the language is created with a null name instead of the first
			// token.
			languages.add(new UserRecognitionLanguage(id, noDictionary ? null : tokens[0]));
		}
		userLanguagesPatternFilename = patternFileName;
		userLanguages = languages;
		invalidate();
	}

}
