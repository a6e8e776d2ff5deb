/*
 * Runs business-card recognition on a bitmap through a lazily created RecognitionManager and turns
 * the recognized fields into DataField trees. The class is its own processing, extended and
 * data-capture settings object, so every getter returns this. Each setter that changes recognition
 * options stores the value and calls invalidate(), which closes the current manager. The next
 * extractDataFromImage call then builds a fresh manager from the stored languages, custom
 * patterns, orientation flag and thread count. Recognition progress, warnings and detected
 * rotation go to the caller's Callback, and failures are also sent to it.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.UserRecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrBcrComponent;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Not synchronized: the manager and option fields are read and replaced by extraction and by
 * setters without locking.
 */
class DataCaptureCoreAPI implements IDataCaptureCoreAPI, IDataCaptureCoreAPI.ProcessingSettings, IDataCaptureCoreAPI.ExtendedSettings, IDataCaptureCoreAPI.DataCaptureSettings {
	private EngineImpl engine;
	private RecognitionManager recognitionManager;
	private HashSet<RecognitionLanguage> languages;
	/**
	 * Only the business-card profile is accepted by setProfile, so this default is also the sole
	 * possible value.
	 */
	private String profile = DataCaptureProfile.BUSINESS_CARDS.getId();

	DataCaptureCoreAPI(EngineImpl engine) {
		this.engine = engine;
		// Starts with English so extraction works before any language is set.
		languages = new HashSet<>(1);
		languages.add(RecognitionLanguage.English);
	}

	@Override
	public DataField[] extractDataFromImage(Bitmap image, final Callback callback) {

		if (image == null)
			throw new IllegalArgumentException("The 'image' argument is null");
		if (callback == null)
			throw new IllegalArgumentException("The 'callback' argument is null");

		// Any other profile value skips recognition and returns null.
		if (profile.equals(DataCaptureProfile.BUSINESS_CARDS.getId())) {
			try {
				// Reuses the existing manager until a setter or close() invalidates it.
				if (recognitionManager == null) {
					RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();
					// Custom languages replace the built-in set entirely; the built-in set is
					// cleared with an empty set rather than left as is.
					if (userLanguages != null || userLanguagesPatternFilename != null) {
						if (userLanguages == null || userLanguagesPatternFilename == null)
							throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");
						recognitionConfiguration.setRecognitionLanguages(new HashSet<>());
						recognitionConfiguration.setUserRecognitionLanguages(userLanguagesPatternFilename, userLanguages);
					} else {
						recognitionConfiguration.setRecognitionLanguages(languages);
					}
					recognitionConfiguration.setImageResolution(0);
					recognitionConfiguration.setImageProcessingOptions(textOrientationDetectionEnabled
							? RecognitionConfiguration.ImageProcessingOptions.DETECT_PAGE_ORIENTATION
							: RecognitionConfiguration.ImageProcessingOptions.DEFAULT);
					recognitionConfiguration.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL3);
					recognitionManager = engine.instance().getRecognitionManager(recognitionConfiguration);
					// A stored count of 0 means one thread per available processor.
					recognitionManager.setRecognizerThreadsCount(numberOfProcessingThreads > 0
							? numberOfProcessingThreads : Runtime.getRuntime().availableProcessors());
				}
				RecognitionManager.RecognitionCallback recognitionCallback = new RecognitionManager.RecognitionCallback() {
					@Override
					public boolean onRecognitionProgress(int percentage, RecognitionManager.RecognitionWarning warningCode) {
						Warning warning = null;
						// Warning codes without a case here reach the callback as a null warning.
						switch (warningCode) {
							case ProbablyBadImage:
								warning = Warning.ProbablyLowQualityImage;
								break;
							case SlowRecognition:
								warning = Warning.RecognitionIsSlow;
								break;
							case SureWrongLanguages:
								warning = Warning.WrongLanguage;
								break;
							case ProbablyWrongLanguages:
								warning = Warning.ProbablyWrongLanguage;
								break;
							case SmallTextSize:
								warning = Warning.TextTooSmall;
								break;
						}
						// The callback's boolean return value is handed back to the recognizer
						// unchanged.
						return callback.onProgress(percentage, warning);
					}

					@Override
					public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {

					}

					@Override
					public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
						int rotation = 0;
						// Rotation types other than the three listed report 0 degrees, and
						// clockwise maps to 270.
						switch (rotationType) {
							case CLOCKWISE:
								rotation = 270;
								break;
							case UPSIDE_DOWN:
								rotation = 180;
								break;
							case COUNTERCLOCKWISE:
								rotation = 90;
								break;
						}
						callback.onTextOrientationDetected(rotation);
					}
				};
				MocrBusinessCard businessCard = recognitionManager.recognizeBusinessCard(image, recognitionCallback);
				// A null card is returned as null without calling onError.
				if (businessCard == null)
					return null;
				Collection<MocrBcrField> fieldCollection = businessCard.getBcrFields();
				DataField[] fields = new DataField[fieldCollection.size()];
				int i = 0;
				for (MocrBcrField bcrField : fieldCollection) {
					String id = bcrField.getType().toString();
					fields[i++] = createDataField(id, componentIdToName(id), bcrField.getText(), bcrField.getComponents(), bcrField.getTextLines());
				}
				return fields;
			} catch (Engine.LicenseException e) {
				callback.onError(e);
				return null;
			} catch (Exception e) {
				callback.onError(e);
				return null;
			}
		} else {
			return null;
		}

	}


	/**
	 * Builds one field: child fields come from the card components when there are any, otherwise
	 * from the individual lines when there are several. Requires at least one text line.
	 */
	DataField createDataField(String id, String name, String text, Collection<MocrBcrComponent> bcrComponents, Collection<MocrTextLine> textLines) {
		DataField[] components = null;
		if (bcrComponents != null && bcrComponents.size() != 0) {
			components = new DataField[bcrComponents.size()];
			int i = 0;
			for (MocrBcrComponent bcrComponent : bcrComponents) {
				String componentId = bcrComponent.getType().toString();
				// Component children get no children of their own, because null is passed for
				// their components.
				components[i++] = createDataField(componentId, componentIdToName(componentId), bcrComponent.getText(), null, bcrComponent.getTextLines());
			}
		}
		int count = textLines.size();
		// With two or more lines, the field outline is merged from all line rectangles and no
		// per-character info is kept.
		if (count > 1) {
			if (components == null) {
				components = new DataField[textLines.size()];
				int i = 0;
				for (MocrTextLine textLine : textLines) {
					components[i++] = createDataField(null, null, textLine, null);
				}
			}
			return new DataField(id, name, text, calculateFieldQuadrangle(textLines), null, components);
		} else {
			// With exactly one line, the field is built from that line's characters, so its text
			// is rebuilt from them.
			return createDataField(id, name, textLines.iterator().next(), components);
		}
	}

	/**
	 * Concatenates each character's Unicode text and records its rectangle, quadrangle and
	 * attributes at the same index.
	 */
	DataField createDataField(String id, String name, MocrTextLine textLine, DataField[] components) {
		Collection<MocrCharacter> chars = textLine.getCharacters();
		int count = chars.size();
		CharInfo[] charInfo = new CharInfo[count];
		StringBuilder text = new StringBuilder(count);
		int i = 0;
		for (MocrCharacter c : chars) {
			text.append(c.getUnicode());
			Rect r = c.getRect();
			charInfo[i++] = new CharInfo(r, RecognitionCoreAPI.rectToQuad(r), c.getAttributes());
		}
		return new DataField(id, name, text.toString(), RecognitionCoreAPI.rectToQuad(textLine.getRect()), charInfo, components);
	}

	// Turns a CamelCase identifier into space-separated words
	private static String componentIdToName(String id) {
		boolean modified = false;
		StringBuilder buf = new StringBuilder(id.length() * 2);
		for (int i = 0; i < id.length(); ++i) {
			char c = id.charAt(i);
			// An uppercase first character never gets a leading space.
			if (i > 0 && Character.isUpperCase(c)) {
				buf.append(' ');
				modified = true;
			}
			buf.append(c);
		}
		return modified ? buf.toString() : id;
	}

	private static final String PATTERN_FILE_EXTENSION = ".rom";

	private String userLanguagesPatternFilename;
	private HashSet<IRecognitionLanguage> userLanguages;

	/**
	 * Expects a first line naming a .rom file, then one "name:id" or "name:id:NoDictionary" line
	 * per language. For example, "p.rom\nA:5\nB:7:NoDictionary" stores the pattern name "p" and
	 * two languages, and passes null instead of "B" for the second.
	 */
	private void setCustomRecognitionLanguages(String config) {
		String[] lines = config.split("\\n");
		if (lines.length < 2)
			throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");

		String patternFileName = lines[0];
		if (!patternFileName.endsWith(PATTERN_FILE_EXTENSION))
			throw new IllegalArgumentException("Wrong patterns file name");
		patternFileName = patternFileName.substring(0, patternFileName.length() - PATTERN_FILE_EXTENSION.length());

		HashSet<IRecognitionLanguage> languages = new HashSet<>();
		Set<Integer> ids = new HashSet<>();
		// The line numbers in error messages count the first language line as 1.
		for (int i = 1; i < lines.length; ++i) {
			String[] tokens = lines[i].split(":");
			if (tokens.length < 2 || tokens.length > 3)
				throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
			Integer id;
			try {
				id = Integer.valueOf(tokens[1]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
			}

			boolean noDictionary = false;
			if (tokens.length == 3) {
				if (!tokens[2].equals("NoDictionary"))
					throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
				noDictionary = true;
			}

			// Ids must be unique across lines; names are not checked.
			if (ids.contains(id))
				throw new IllegalArgumentException("Duplicate language ids");
			ids.add(id);

			languages.add(new UserRecognitionLanguage(id, noDictionary ? null : tokens[0]));
		}

		// Fields are assigned only after every line parses, so a bad config leaves the previous
		// custom setup in place.
		userLanguagesPatternFilename = patternFileName;
		userLanguages = languages;
		invalidate();
	}

	@Override
	public void close() {
		invalidate();
	}

	/**
	 * Closing and nulling the manager forces extractDataFromImage to rebuild it with the current
	 * settings.
	 */
	private void invalidate() {
		if (recognitionManager != null) {
			recognitionManager.close();
			recognitionManager = null;
		}
	}

	@Override
	public void setRecognitionLanguage(Language... languages) {
		// An empty resulting set is rejected, so the built-in language set is never empty.
		HashSet<RecognitionLanguage> set = RecognitionCoreAPI.createSetOfRecognitionLanguages(languages);
		if (set.size() == 0) {
			throw new IllegalArgumentException();
		}
		this.languages = set;
		invalidate();
	}

	@Override
	public void setProfile(String profile) {
		// Rejects every profile id except the business-card one.
		if (!Objects.equals(profile, DataCaptureProfile.BUSINESS_CARDS.getId())) {
			throw new IllegalArgumentException();
		}
		this.profile = profile;
		invalidate();
	}

	@Override
	public void setTextOrientationDetectionEnabled(Boolean enabled) {
		textOrientationDetectionEnabled = enabled;
		invalidate();
	}

	@Override
	public DataCaptureSettings getDataCaptureSettings() {
		return this;
	}

	// ProcessingSettings implementation

	private int numberOfProcessingThreads = 0;
	private Boolean textOrientationDetectionEnabled = true;

	@Override
	public int getProcessingThreadsCount() {
		return numberOfProcessingThreads;
	}

	@Override
	public void setProcessingThreadsCount(int threadsCount) {
		if (threadsCount < 0 || threadsCount > 64)
			throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");

		// Invalidates only when the count actually changes, sparing a rebuild of the manager.
		if (numberOfProcessingThreads != threadsCount) {
			numberOfProcessingThreads = threadsCount;

			invalidate();
		}
	}

	@Override
	public ProcessingSettings getProcessingSettings() {
		return this;
	}

	// ExtendedSettings implementation

	@Override
	public void setNamedProperty(String name, Object value) {
		if (name == null)
			throw new IllegalArgumentException("Argument 'name' is null");
		switch (name) {
			case "CustomRecognitionLanguages":
				// A null value removes the custom languages, and the next manager goes back to the
				// built-in set.
				if (value == null) {
					userLanguagesPatternFilename = null;
					userLanguages = null;
					invalidate();
				} else {
					if (!(value instanceof String))
						throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
					setCustomRecognitionLanguages((String) value);
				}
				return;
			default:
				// This is the only property name that is recognized.
				throw new IllegalArgumentException("Unknown property name");
		}
	}

	@Override
	public ExtendedSettings getExtendedSettings() {
		return this;
	}

	private Point[] calculateFieldQuadrangle(Collection<MocrTextLine> textLines) {
		// Each line contributes its four corners in order; for three lines that is a 12-point
		// array.
		Point[] quads = new Point[textLines.size() * 4];
		int i = 0;
		for (MocrTextLine textLine : textLines) {
			Point[] textLineQuad = RecognitionCoreAPI.rectToQuad(textLine.getRect());
			for (int k = 0; k < 4; k++) {
				quads[i++] = textLineQuad[k];
			}
		}
		// Needs a live manager, so this works only while extraction is running after the manager
		// was created.
		return recognitionManager.calculateFieldQuadrangle(quads);
	}
}
