/*
 * Adapts a text recognition and translation engine to the IRecognitionCoreAPI interfaces. Setters
 * store settings and, when they change something, close and drop the cached RecognitionManager.
 * The next recognizeText call then builds a new manager from the stored settings and converts the
 * engine's block, line and character layout into TextBlock, TextLine and CharInfo arrays.
 * translate uses the cached manager if there is one, and otherwise a temporary one. close releases
 * the manager, and the object stays usable because the next recognition rebuilds it.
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
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * One object serves as the API and all three settings interfaces, so each settings getter returns
 * this and every setting shares the same cached manager.
 */
class RecognitionCoreAPI implements IRecognitionCoreAPI, IRecognitionCoreAPI.TextRecognitionSettings,
    IRecognitionCoreAPI.ProcessingSettings, IRecognitionCoreAPI.ExtendedSettings {

    /**
     * Zero means the thread count is taken from the processor count when the manager is built; the
     * setter keeps this field within 0 to 64.
     */
    private int numberOfProcessingThreads = 0;
    /**
     * When the manager is built, true selects DETECT_PAGE_ORIENTATION and false selects DEFAULT
     * processing.
     */
    private Boolean textOrientationDetectionEnabled = true;
    /**
     * Holds a private copy made by setAreaOfInterest; it is checked against each image's size
     * before recognition.
     */
    private Rect areaOfInterest;
    /**
     * Starts as English in the constructor, and is ignored while custom languages are configured.
     */
    private HashSet<RecognitionLanguage> languages;
    private String translationDictionaryName;
    private String externalRecognizerSettings;
    private EngineImpl engine;
    /**
     * A null value means recognizeText must build a new manager from the current settings;
     * invalidate and close set it back to null after closing it.
     */
    private RecognitionManager recognitionManager;
    /**
     * Derived from areaOfInterest only while the manager is built; null means the whole image is
     * recognized.
     */
    private MocrImageRegion imageRegion;
    /**
     * Assigned together with userLanguagesPatternFilename, so a valid configuration has both
     * fields null or both set.
     */
    private HashSet<IRecognitionLanguage> userLanguages;
    private String userLanguagesPatternFilename;

    /**
     * The first line of a custom language configuration must end with this suffix, which is
     * removed before the name is stored.
     */
    private static final String PATTERN_FILE_EXTENSION = ".rom";

    RecognitionCoreAPI(EngineImpl engineImpl) {
        engine = engineImpl;
        languages = new HashSet<RecognitionLanguage>(1);
        languages.add(RecognitionLanguage.English);
    }

    /**
     * Returns one TextBlock per engine block, or null when the engine gives no layout or an error
     * occurs; errors reach the caller only through callback.onError, apart from the two
     * null-argument checks.
     */
    public TextBlock[] recognizeText(Bitmap image, final TextRecognitionCallback callback) {
        if (image == null)
            throw new IllegalArgumentException("The 'image' argument is null");
        if (callback == null)
            throw new IllegalArgumentException("The 'callback' argument is null");
        // Runs even when a manager is cached, because each call may pass an image of a different
        // size.
        checkAreaOfInterest(image.getWidth(), image.getHeight());
        try {
            if (recognitionManager == null) {
                RecognitionConfiguration configuration = new RecognitionConfiguration();
                // Custom languages replace the built-in set with an empty one. A half-set pair
                // throws inside the try block, so the caller receives it through onError and gets
                // null.
                if (userLanguages != null || userLanguagesPatternFilename != null) {
                    if (userLanguages != null && userLanguagesPatternFilename != null) {
                        configuration.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
                        configuration.setUserRecognitionLanguages(userLanguagesPatternFilename, userLanguages);
                    } else {
                        throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");
                    }
                } else {
                    configuration.setRecognitionLanguages(languages);
                }
                configuration.setImageResolution(0);
                configuration.setImageProcessingOptions(textOrientationDetectionEnabled
                        ? RecognitionConfiguration.ImageProcessingOptions.DETECT_PAGE_ORIENTATION
                        : RecognitionConfiguration.ImageProcessingOptions.DEFAULT);
                configuration.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL3);
                recognitionManager = engine.instance().getRecognitionManager(configuration);
                // Example: with the setting at 0 on an 8-core device, the manager gets 8
                // recognizer threads.
                recognitionManager.setRecognizerThreadsCount(
                    numberOfProcessingThreads > 0 ?
                        numberOfProcessingThreads : Runtime.getRuntime().availableProcessors());
                recognitionManager.setExternalRecognizer(externalRecognizerSettings);

                // Because setAreaOfInterest invalidates the manager, rebuilding imageRegion only
                // here keeps it in step with areaOfInterest.
                ArrayList<Rect> list = new ArrayList<Rect>(1);
                if (areaOfInterest == null) imageRegion = null;
                else {
                    list.add(areaOfInterest);
                    imageRegion = new MocrImageRegion(list);
                }
            }
            // Wraps the caller's callback for this call only, passing progress and warnings
            // through in the public types.
            RecognitionManager.RecognitionCallback internalCallback = new RecognitionManager.RecognitionCallback() {
                @Override
                public boolean onRecognitionProgress(int i, RecognitionManager.RecognitionWarning warning) {
                    // An engine warning that no case maps leaves w null, so onProgress receives
                    // null. The boolean it returns goes back to the engine unchanged.
                    Warning w = null;
                    switch (warning) {
                        case ProbablyBadImage:
                            w = Warning.ProbablyLowQualityImage;
                            break;
                        case SlowRecognition:
                            w = Warning.RecognitionIsSlow;
                            break;
                        case SureWrongLanguages:
                            w = Warning.WrongLanguage;
                            break;
                        case ProbablyWrongLanguages:
                            w = Warning.ProbablyWrongLanguage;
                            break;
                        case SmallTextSize:
                            w = Warning.TextTooSmall;
                            break;
                    }
                    return callback.onProgress(i, w);
                }

                @Override
                public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
                    // Maps the detected rotation to degrees: CLOCKWISE gives 270, COUNTERCLOCKWISE
                    // gives 90, UPSIDE_DOWN gives 180, and any other value gives 0.
                    int angle = 0;
                    switch (rotationType) {
                        case CLOCKWISE:
                            angle = 270;
                            break;
                        case UPSIDE_DOWN:
                            angle = 180;
                            break;
                        case COUNTERCLOCKWISE:
                            angle = 90;
                            break;
                    }
                    callback.onTextOrientationDetected(angle);
                }

                @Override
                public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {
                }
            };
            // A null layout skips the conversion and reaches the final return null without calling
            // onError.
            MocrLayout mocrLayout = recognitionManager.recognizeText(image, imageRegion, internalCallback);
            if (mocrLayout != null) {
                Collection<MocrTextBlock> blocks = mocrLayout.getTextBlocks();
                TextBlock[] result = new TextBlock[blocks.size()];
                int blockIndex = 0;
                for (MocrTextBlock block : blocks) {
                    Collection<MocrTextLine> textLines = block.getTextLines();
                    TextLine[] lines = new TextLine[textLines.size()];
                    int lineIndex = 0;
                    for (MocrTextLine line : textLines) {
                        Collection<MocrCharacter> characters = line.getCharacters();
                        // The text and the charInfo array are filled in step, one append and one
                        // entry for each engine character.
                        StringBuilder sb = new StringBuilder(characters.size());
                        CharInfo[] charInfo = new CharInfo[characters.size()];
                        int charIndex = 0;
                        for (MocrCharacter mocrChar : characters) {
                            sb.append(mocrChar.getUnicode());
                            Rect rect = mocrChar.getRect();
                            // Each character keeps both its rectangle and the four-corner form
                            // built by rectToQuad.
                            charInfo[charIndex++] = new CharInfo(
                                    mocrChar.getColor(),
                                    mocrChar.getBgColor(),
                                    rect,
                                    rectToQuad(rect),
                                    mocrChar.getAttributes()
                                    );
                        }
                        Rect rect = line.getRect();
                        lines[lineIndex++] = new TextLine(sb.toString(), rect, rectToQuad(rect), charInfo);
                    }
                    result[blockIndex++] = new TextBlock(lines);
                }
                return result;
            }
        } catch (Engine.LicenseException e) {
            callback.onError(e);
        } catch (Exception e) {
            callback.onError(e);
        }
        return null;
    }

    public TranslationResult translate(String text) throws Engine.LicenseException, IOException {
        // The dictionary is applied to the manager in use on every call. A manager built here has
        // none of the recognition settings, so it is closed after the call and recognizeText
        // builds its own.
        RecognitionManager manager = recognitionManager;
        if (manager == null) {
            final RecognitionConfiguration configuration = new RecognitionConfiguration();
            manager = engine.instance().getRecognitionManager(configuration);
        }
        String s;
        // The manager fills this holder during translate; its mapping is copied out afterwards.
        RecognitionManager.InternalTranslationResult internalTranslationResult = new RecognitionManager.InternalTranslationResult();
        try {
            // The dictionary name is applied on every call, so the latest setTranslationDictionary
            // value is used by both a cached manager and a temporary one.
            manager.setDictionary(translationDictionaryName);
            s = manager.translate(text, internalTranslationResult);
        } finally {
            // A temporary manager is closed even when translate throws; the cached one is left
            // open for recognition.
            if (manager != recognitionManager) manager.close();
        }
        int[] mapping = null;
        // Copying gives the returned TranslationResult its own array, separate from the internal
        // holder.
        if (internalTranslationResult.mapping != null) {
            mapping = new int[internalTranslationResult.mapping.length];
            System.arraycopy(internalTranslationResult.mapping, 0, mapping, 0, internalTranslationResult.mapping.length);
        }
        return new TranslationResult(s, mapping);
    }

    /**
     * Stores the name for translate and drops the cached manager, so the next recognition builds a
     * new one.
     */
    public void setTranslationDictionary(String dictionaryName) {
        translationDictionaryName = dictionaryName;
        invalidate();
    }

    public void close() {
        if (recognitionManager != null) {
            recognitionManager.close();
            recognitionManager = null;
        }
    }

    /**
     * Has the same effect as close; setters call it so that changed settings take effect at the
     * next recognizeText.
     */
    void invalidate() {
        if (recognitionManager != null) {
            recognitionManager.close();
            recognitionManager = null;
        }
    }

    public int getProcessingThreadsCount() {
        return numberOfProcessingThreads;
    }

    public void setProcessingThreadsCount(int threadsCount)  {
        // The upper limit is inclusive, so 64 is accepted; 0 restores the automatic
        // processor-based count.
        if (threadsCount < 0 || threadsCount > 64) {
            throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
        }
        // Setting the same count again keeps the existing manager.
        if (numberOfProcessingThreads != threadsCount) {
            numberOfProcessingThreads = threadsCount;
            invalidate();
        }
    }

    public ProcessingSettings getProcessingSettings() {
        return this;
    }

    /**
     * A call with no arguments produces an empty set and is rejected. Repeated languages collapse
     * into one entry. The set only matters while no custom languages are configured.
     */
    public void setRecognitionLanguage(Language... languages) {
        final HashSet<RecognitionLanguage> set = createSetOfRecognitionLanguages(languages);
        if (set.size() == 0)
            throw new IllegalArgumentException();
        this.languages = set;
        invalidate();
    }

    public void setAreaOfInterest(Rect rect) {
        // Compares by value, so passing an equal rectangle keeps the manager. Passing null clears
        // a stored area, because equals(null) is false.
        if ((areaOfInterest != null && (!areaOfInterest.equals(rect))
                || (areaOfInterest == null && rect != null))) {
            // Stores a copy, so later changes to the caller's Rect do not alter the area or skip
            // the invalidation.
            areaOfInterest = rect == null ? null : new Rect(rect);
            invalidate();
        }
    }

    /**
     * Invalidates on every call, even when the value does not change.
     */
    public void setTextOrientationDetectionEnabled(Boolean isEnabled) {
        textOrientationDetectionEnabled = isEnabled;
        invalidate();
    }

    public TextRecognitionSettings getTextRecognitionSettings() {
        return this;
    }

    /**
     * Converts each public Language to the engine enum with the same name; only Belarusian is
     * mapped explicitly. A name with no match makes valueOf throw IllegalArgumentException.
     */
    public static HashSet<RecognitionLanguage> createSetOfRecognitionLanguages(Language... languages) {
        final HashSet<RecognitionLanguage> set = new HashSet<RecognitionLanguage>(languages.length);
        for(Language language : languages) {
            switch (language) {
                case Belarusian:
                    set.add(RecognitionLanguage.Byelorussian);
                    break;
                default:
                    set.add(RecognitionLanguage.valueOf(language.name()));
            }
        }
        return set;
    }

    /**
     * The corners start at the bottom-left and run clockwise on screen, where top is smaller than
     * bottom. Example: Rect(10, 20, 30, 40) gives (10,40), (10,20), (30,20), (30,40).
     */
    static Point[] rectToQuad(Rect r) {
        Point[] q = new Point[4];
        q[0] = new Point(r.left, r.bottom);
        q[1] = new Point(r.left, r.top);
        q[2] = new Point(r.right, r.top);
        q[3] = new Point(r.right, r.bottom);
        return q;
    }

    /**
     * Requires 0 <= left < right <= width and 0 <= top < bottom <= height. Example: for a
     * 100-pixel-wide image, right = 100 passes but 101 fails. An empty rectangle also fails.
     */
    private void checkAreaOfInterest(int width, int height) {
        if (areaOfInterest != null &&
            (0 > areaOfInterest.left || areaOfInterest.left >= areaOfInterest.right
            || areaOfInterest.right > width || 0 > areaOfInterest.top
            || areaOfInterest.top >= areaOfInterest.bottom
            || areaOfInterest.bottom > height))
            throw new IllegalArgumentException("Illegal area of interest");
    }

    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Only two names are recognized, and both take a string value or null; any other name or value
     * type throws.
     */
    public void setNamedProperty(String name, Object value) {
        if (name == null)
            throw new IllegalArgumentException("Argument 'name' is null");
        switch (name) {
            case "CustomRecognitionLanguages":
                // A null value clears both custom-language fields, so recognition goes back to the
                // languages set by setRecognitionLanguage.
                if (value == null) {
                    userLanguagesPatternFilename = null;
                    userLanguages = null;
                    invalidate();
                } else {
                    if (value instanceof String)
                        setCustomRecognitionLanguages((String) value);
                    else
                        throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
                }
                break;
            case "Recognizer":
                if (value == null) {
                    if (externalRecognizerSettings != null) {
                        externalRecognizerSettings = null;
                        invalidate();
                    }
                } else {
                    if (value instanceof String) {
                        // The manager is rebuilt only when the recognizer string actually changes.
                        if (!value.equals(externalRecognizerSettings)) {
                            externalRecognizerSettings = (String) value;
                            invalidate();
                        }
                    } else
                        throw new IllegalArgumentException("'Value' argument should be string for 'Recognizer' property");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    /**
     * Expects the pattern file name on the first line, then one "name:id" or
     * "name:id:NoDictionary" entry per line. Example: "patterns.rom\nFoo:5\nBar:7:NoDictionary"
     * stores "patterns" plus languages 5 with "Foo" and 7 with null.
     */
    private void setCustomRecognitionLanguages(String languages) {
        String[] lines = languages.split("\\n");
        if (lines.length < 2)
            throw new IllegalArgumentException("Wrong language config: no language selected" +
                    " or rom file presented");
        String patternsName = lines[0];
        if (!patternsName.endsWith(PATTERN_FILE_EXTENSION))
            throw new IllegalArgumentException("Wrong patterns file name");
        patternsName = patternsName.substring(0,
                patternsName.length() - PATTERN_FILE_EXTENSION.length());
        HashSet<IRecognitionLanguage> languageSet = new HashSet<>();
        Set<Integer> ids = new HashSet<>();
        for (int i = 1; i < lines.length; ++i) {
            String[] tokens = lines[i].split(":");
            // The error messages number lines from 1 for the first language line, because the
            // pattern line is index 0.
            if (tokens.length < 2 || tokens.length > 3)
                throw new IllegalArgumentException(
                        String.format("Wrong numbers of tokens in language described in line %d", i));
            Integer id;
            try {
                id = Integer.valueOf(tokens[1]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                        String.format("Wrong language id described in line %d", i));
            }
            // With the NoDictionary flag, null is passed in place of tokens[0]; any other third
            // token is rejected.
            boolean noDictionary = false;
            if (tokens.length == 3) {
                if (!tokens[2].equals("NoDictionary"))
                    throw new IllegalArgumentException(
                            String.format("Wrong language description in line %d", i));
                noDictionary = true;
            }
            // Ids are tracked in a separate integer set, so two lines with the same id are
            // rejected whatever their names.
            if (ids.contains(id))
                throw new IllegalArgumentException("Duplicate language ids");
            ids.add(id);
            languageSet.add(new UserRecognitionLanguage(id, noDictionary ? null : tokens[0]));
        }
        // Fields are assigned only after every line has parsed, so a rejected configuration leaves
        // the previous settings and manager untouched.
        userLanguagesPatternFilename = patternsName;
        userLanguages = languageSet;
        invalidate();
    }
}
