/*
 * Extracts business-card data fields from a bitmap with a recognition manager from the shared
 * engine, and turns the result into nested DataField trees. The setters and named properties store
 * values in fields and call invalidate, which closes and drops the cached manager. The next
 * extractDataFromImage call then builds a new manager from the current settings. All three
 * settings getters return this instance, so every settings interface writes the same state.
 * Multi-line quadrangles are computed by the live manager, so conversion runs only inside an
 * extraction, after the manager exists.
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
import com.mitavik.mobile.ocr4.layout.MocrBcrComponent;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * getDataCaptureSettings, getProcessingSettings and getExtendedSettings all return this object, so
 * a setting changed through any of them affects the next extraction.
 */
class DataCaptureCoreAPI implements IDataCaptureCoreAPI, IDataCaptureCoreAPI.ProcessingSettings, IDataCaptureCoreAPI.ExtendedSettings, IDataCaptureCoreAPI.DataCaptureSettings {
    private EngineImpl engine;
    private HashSet<RecognitionLanguage> languages;
    private HashSet<IRecognitionLanguage> userLanguages;
    private String userLanguagesPatternFilename;
    private String profile = "BusinessCards";
    private Rect areaOfInterest;
    private RecognitionCoreAPI.RecognitionMode recognitionMode = RecognitionCoreAPI.RecognitionMode.Auto;
    /**
     * Derived from recognitionMode and the engine. It is set in the constructor and refreshed only
     * in setExternalRecognizer, and both extraction and getExternalRecognizer read it.
     */
    private RecognitionCoreAPI.RecognitionMode recognitionModeInternal;
    private EnumSet<TextCapture.TextType> textTypes;
    /**
     * Accepted range is 0 to 64. The value is not passed to the manager as it stands: it goes
     * through RecognitionCoreAPI.getProcessingThreadsCountInternal together with the internal
     * mode.
     */
    private int numberOfProcessingThreads = 0;
    private Boolean textOrientationDetectionEnabled = true;

    private String externalRecognizerSettings;

    private static final String PATTERN_FILE_EXTENSION = ".rom";

    /**
     * Built lazily by extractDataFromImage and released by invalidate. A non-null value means it
     * matches the current settings.
     */
    private RecognitionManager recognitionManager;

    DataCaptureCoreAPI(EngineImpl engine) {
        this.engine = engine;
        // Computed here so that an extraction without any Recognizer property already has a mode
        // derived from the default Auto.
        this.recognitionModeInternal = RecognitionCoreAPI.getInternalRecognitionMode(recognitionMode, engine);
        languages = new HashSet<RecognitionLanguage>(1);
        languages.add(RecognitionLanguage.English);
        textTypes = EnumSet.of(TextCapture.TextType.Normal);
    }

    @Override
    public DataField[] extractDataFromImage(Bitmap image, final Callback _callback) {
        if (image == null)
            throw new IllegalArgumentException("The 'image' argument is null");
        if (_callback == null)
            throw new IllegalArgumentException("The 'callback' argument is null");
        // The argument and area checks run before the try block, so their exceptions reach the
        // caller directly instead of going to onError.
        RecognitionCoreAPI.checkAreaOfInterest(areaOfInterest, image.getWidth(), image.getHeight());
        if (profile.equals("BusinessCards")) {

            try {

                MocrImageRegion imageRegion = RecognitionContext.getRegionFromAreaOfInterest(areaOfInterest);

                // Built only on the first extraction after construction or after any invalidate.
                // Between those points the same manager is reused for every image.
                if (recognitionManager == null) {

                    /**
                     * Configure engine
                     */

                    RecognitionConfiguration recognitionConfiguration = new RecognitionConfiguration();

                    boolean shouldUseCustomLanguages = userLanguages != null || userLanguagesPatternFilename != null;
                    // In RecPageCompact mode the custom languages are ignored and the standard set
                    // is used. In any other mode, a pattern file and user languages must be set
                    // together.
                    if (recognitionModeInternal != RecognitionCoreAPI.RecognitionMode.RecPageCompact && shouldUseCustomLanguages) {
                        if (userLanguages == null || userLanguagesPatternFilename == null)
                            throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");
                        // An empty standard set is passed so that only the user languages from the
                        // pattern file are used.
                        recognitionConfiguration.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
                        recognitionConfiguration.setUserRecognitionLanguages(userLanguagesPatternFilename, userLanguages);
                    } else {
                        recognitionConfiguration.setRecognitionLanguages(languages);
                    }

                    recognitionConfiguration.setTextTypes(textTypes);
                    recognitionConfiguration.setImageResolution(0);
                    // A null textOrientationDetectionEnabled would throw NullPointerException when
                    // unboxed here; the catch below reports it through onError.
                    if(textOrientationDetectionEnabled)
                        recognitionConfiguration.setImageProcessingOptions(RecognitionConfiguration.ImageProcessingOptions.DETECT_PAGE_ORIENTATION);
                    else
                        recognitionConfiguration.setImageProcessingOptions(RecognitionConfiguration.ImageProcessingOptions.DEFAULT);
                    recognitionConfiguration.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL3);

                    // gen recognition manager
                    recognitionManager = engine.instance().getRecognitionManager(recognitionConfiguration);
                    // The manager gets its thread count and external recognizer once, when it is
                    // built. Later changes take effect only because their setters invalidate it.
                    recognitionManager.setRecognizerThreadsCount(RecognitionCoreAPI.getProcessingThreadsCountInternal(recognitionModeInternal, numberOfProcessingThreads));

                    recognitionManager.setExternalRecognizer(getExternalRecognizer());
                }

                // do recognition work
                MocrBusinessCard bc = recognitionManager.recognizeBusinessCard(image, imageRegion, new RecognitionManager.RecognitionCallback() {
                    @Override
                    public boolean onRecognitionProgress(int percentage, RecognitionManager.RecognitionWarning warningCode) {
                        // Warning codes not listed here leave warning null. The callback's boolean
                        // result is handed back to the manager unchanged.
                        Warning warning = null;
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
                        return _callback.onProgress(percentage, warning);
                    }

                    @Override
                    public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
                        // Converts the detected rotation into degrees: CLOCKWISE gives 270,
                        // UPSIDE_DOWN gives 180, COUNTERCLOCKWISE gives 90. Any other rotation
                        // type reports 0.
                        int rotation = 0;
                        switch(rotationType)
                        {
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
                        _callback.onTextOrientationDetected(rotation);
                    }

                    @Override
                    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo info) {
                    }
                });

                // A null card is returned as null without calling onError.
                if (bc == null)
                    return null;

                /**
                 * Convert fields to public structures
                 */

                Collection<MocrBcrField> _fields = bc.getBcrFields();
                // One top-level DataField per recognized field, in the collection's iteration
                // order.
                DataField[] fields = new DataField[_fields.size()];
                int i = 0;
                for (MocrBcrField _field : _fields) {
                    // The id is the field type's string form. The display name is derived from it;
                    // for example, an id "PhoneNumber" gets the name "Phone Number".
                    String id = _field.getType().toString();
                    fields[i++] = createDataField(id, componentIdToName(id), _field.getText(),
                            _field.getComponents(), _field.getTextLines());
                }

                return fields;

            } catch (Engine.LicenseException e) {
                _callback.onError(e);
                return null;
            } catch (Exception e) {
                _callback.onError(e);
                return null;
            }
        }
        return null;
    }

    /**
     * An explicit Recognizer setting takes precedence. Without one, RecPageCompact mode gets the
     * "RecPage_" default, and every other mode gets null.
     */
    private String getExternalRecognizer() {
        if (externalRecognizerSettings  != null)
            return externalRecognizerSettings;
        else if (recognitionModeInternal == RecognitionCoreAPI.RecognitionMode.RecPageCompact)
            return "RecPage_";
        return null;
    }

    /**
     * Builds one DataField. The components become child fields, one level deep, each with its own
     * character data. With two or more text lines, the field gets a merged quadrangle and no
     * character info, and if it had no components, each line becomes a child with null id and
     * name. With exactly one line, the work goes to the line-based overload.
     */
    DataField createDataField(String id, String name, String text, Collection<MocrBcrComponent> _components,
                              Collection<MocrTextLine> textLines) {

        // components

        DataField[] components = null;
        if (_components != null && _components.size() != 0) {
            components = new DataField[_components.size()];
            int i = 0;
            for (MocrBcrComponent _component: _components) {
                String componentId = _component.getType().toString();
                // Null is passed for sub-components, so component fields never have children of
                // their own unless they span several text lines.
                components[i++] = createDataField(componentId, componentIdToName(componentId),
                        _component.getText(), null, _component.getTextLines());
            }
        }

        // quad
        int count = textLines.size();
        // With an empty textLines collection, the next() call below throws NoSuchElementException.
        if (count > 1) {
            if (components == null) {
                components = new DataField[textLines.size()];
                int i = 0;
                for (MocrTextLine textLine : textLines)
                    components[i++] = createDataField(null, null, textLine, null);
            }
            // calculateFieldQuadrangle dereferences recognitionManager, so this branch works only
            // while a manager exists, as it does during extraction.
            return new DataField(id, name, text, calculateFieldQuadrangle(textLines), null, components);
        }

        return createDataField(id, name, textLines.iterator().next(), components);
    }

    /**
     * The text is rebuilt from the characters' unicode values rather than taken from the line.
     * charInfo[k] describes the k-th character in the collection's iteration order.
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
            charInfo[i++] = new CharInfo(r, RecognitionCoreAPI.rectToQuad(r, c.getQuadrangle()),
                    c.getAttributes());
        }
        return new DataField(id, name, text.toString(), RecognitionCoreAPI.rectToQuad(textLine.getRect(),
                textLine.getQuadrangle()), charInfo, components);
    }

    /**
     * Inserts a space before every uppercase letter except the first character. "PhoneNumber"
     * becomes "Phone Number", and "ABC" becomes "A B C". When nothing is inserted, the same String
     * instance is returned. A capacity of twice the length covers the worst case of 2n-1
     * characters.
     */
    private static String componentIdToName(String id) {
        boolean modified = false;
        StringBuilder buf = new StringBuilder(id.length() * 2);
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                buf.append(' ');
                modified = true;
            }
            buf.append(c);
        }
        return modified ? buf.toString() : id;
    }

    /**
     * Parses a config whose first line names a ".rom" pattern file and whose later lines read
     * "name:id" or "name:id:NoDictionary". For example, "custom.rom\nFoo:1\nBar:2:NoDictionary"
     * gives the pattern name "custom" plus language 1 named "Foo" and language 2 with a null name.
     * Lines are split on "\n" only, so a "\r" left on a line breaks the id parse or the extension
     * check.
     */
    private void setCustomRecognitionLanguages(String config) {
        String[] lines = config.split("\\n");
        // split drops trailing empty strings, so a config of "custom.rom\n" has a single element
        // and is rejected here.
        if (lines.length < 2)
            throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");

        String patternFileName = lines[0];
        if (!patternFileName.endsWith(PATTERN_FILE_EXTENSION))
            throw new IllegalArgumentException("Wrong patterns file name");
        patternFileName = patternFileName.substring(0, patternFileName.length() - PATTERN_FILE_EXTENSION.length());

        HashSet<IRecognitionLanguage> languages = new HashSet<IRecognitionLanguage>();
        Set<Integer> ids = new HashSet<Integer>();

        // The index in error messages counts the pattern file name as 0, so 1 is the first
        // language line.
        for (int i = 1; i < lines.length; i++) {
            String[] tokens = lines[i].split(":");
            // split(":") drops trailing empty tokens, so "Foo:1:" counts as two tokens and is
            // accepted, while "Foo:1:x:y" is rejected.
            if (tokens.length < 2 || tokens.length > 3)
                throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
            int id;
            try {
                id = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
            }
            boolean noDictionary = false;
            if (tokens.length == 3) {
                if (tokens[2].equals("NoDictionary"))
                    noDictionary = true;
                else
                    throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
            }
            // Ids must be unique across lines whatever their names. For example, "Foo:1" followed
            // by "Bar:1" fails.
            if (ids.contains(id))
                throw new IllegalArgumentException("Duplicate language ids");
            ids.add(id);
            // without a dictionary the language name is passed as null
            languages.add(new UserRecognitionLanguage(id, noDictionary ? null : tokens[0]));
        }

        // Stored only after every line passes validation, so a rejected config leaves the previous
        // custom languages and manager in place.
        userLanguagesPatternFilename = patternFileName;
        userLanguages = languages;

        invalidate();

    }

    @Override
    public void close() {
        // Only the manager is released. The object stays usable, and a later extraction builds a
        // new manager.
        invalidate();
    }

    /**
     * Safe to call repeatedly. The manager is closed before the reference is dropped, so no open
     * manager is left behind without a reference.
     */
    private void invalidate() {
        if (recognitionManager != null) {
            recognitionManager.close();
            recognitionManager = null;
        }
    }

    // IDataCaptureCoreAPI.DataCaptureSettings

    @Override
    public void setRecognitionLanguage(Language... languages) {
        HashSet<RecognitionLanguage> set = RecognitionCoreAPI.createSetOfRecognitionLanguages(languages);

        // An empty result, for example from calling with no arguments, is rejected, and the
        // previous languages stay in effect.
        if(set.size() == 0) throw new IllegalArgumentException();
        this.languages = set;

        invalidate();
    }

    @Override
    public void setProfile(String profile) {
        // Only "BusinessCards" is accepted. Null or any other name throws, so profile never holds
        // another value.
        if(!Objects.equals(profile, "BusinessCards")) throw new IllegalArgumentException();
        this.profile = profile;
        invalidate();
    }

    @Override
    public void setTextOrientationDetectionEnabled(Boolean enabled) {
        this.textOrientationDetectionEnabled = enabled;
        invalidate();
    }

    @Override
    public void setAreaOfInterest(Rect areaOfInterest) {

        // The manager is rebuilt only when the rectangle actually changes. A copy is stored, so
        // later changes to the caller's Rect have no effect here.
        if(!Objects.equals(this.areaOfInterest, areaOfInterest)) {
            this.areaOfInterest = areaOfInterest ==  null ? null : new Rect(areaOfInterest);
            invalidate();
        }
    }

    @Override
    public void setTextTypes(TextCapture.TextType... textTypes) {
        if (textTypes.length == 0)
            throw new IllegalArgumentException("No text types specified");
        // The existing EnumSet is refilled in place, so duplicate arguments collapse into one
        // entry.
        this.textTypes.clear();
        this.textTypes.addAll(Arrays.asList(textTypes));

        invalidate();
    }

    @Override
    public DataCaptureSettings getDataCaptureSettings() {
        return this;
    }

    // IDataCaptureCoreAPI.ProcessingSettings

    @Override
    public int getProcessingThreadsCount() {
        return numberOfProcessingThreads;
    }

    @Override
    public void setProcessingThreadsCount(int threadsCount) {
        // The range 0 to 64 is inclusive. Setting the current value again keeps the existing
        // manager.
        if (threadsCount < 0 || threadsCount > 64)
            throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
        if (this.numberOfProcessingThreads != threadsCount) {
            numberOfProcessingThreads = threadsCount;
            invalidate();
        }
    }

    @Override
    public ProcessingSettings getProcessingSettings() {
        return this;
    }

    // IDataCaptureCoreAPI.ExtendedSettings

    @Override
    public void setNamedProperty(String name, Object value) {
        // A switch on a null String would throw NullPointerException, so null is rejected first
        // with a clearer message.
        if (name == null)
            throw new IllegalArgumentException("Argument 'name' is null");
        switch(name)
        {
            case "CustomRecognitionLanguages":
                // Null removes both the pattern file and the user languages together, which keeps
                // the pair consistent for the check made during extraction.
                if (value == null) {
                    // dispose patterns
                    userLanguagesPatternFilename = null;
                    userLanguages = null;
                    invalidate();
                }
                else {
                    if (value instanceof String) {
                        setCustomRecognitionLanguages((String)value);
                    }
                    else {
                        throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
                    }
                }
                break;
            case "Recognizer":
                // Clearing a recognizer that was never set does not rebuild the manager. A
                // "RecPage4_..." recognizer is stored as null, so its mode tells that it was set.
                if (value == null) {
                    if (externalRecognizerSettings != null || recognitionMode != RecognitionCoreAPI.RecognitionMode.Auto) {
                        setExternalRecognizer(null);
                        invalidate();
                    }
                }
                else {
                    if (value instanceof String) {
                        // The raw value is compared with the stored setting, which holds the
                        // filtered form of the last value set.
                        if (!value.equals(externalRecognizerSettings)) {
                            setExternalRecognizer((String)value);
                            invalidate(); // recognition manager should be recreated
                        }
                    }
                    else {
                        throw new IllegalArgumentException("'Value' argument should be string for 'Recognizer' property");
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    /**
     * The external setting is stored in filtered form, but the mode is derived from the unfiltered
     * input. The internal mode must be recomputed here because extraction and
     * getExternalRecognizer read it.
     */
    private void setExternalRecognizer(String externalRecognizer) {
        this.externalRecognizerSettings = RecognitionCoreAPI.filterExternalRecognizer(externalRecognizer);
        this.recognitionMode = RecognitionCoreAPI.getRecognitionModeFromExternalRecognizer(externalRecognizer);
        this.recognitionModeInternal = RecognitionCoreAPI.getInternalRecognitionMode(recognitionMode, engine);
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Flattens four corner points per text line into one array, in line order, so three lines give
     * 12 points. The manager then reduces them to the field's quadrangle.
     */
    private Point[] calculateFieldQuadrangle(Collection<MocrTextLine> textLines){
        Point[] quads = new Point[textLines.size() * 4];
        int i = 0;
        for (MocrTextLine textLine: textLines) {
            Point[] textLineQuad = RecognitionCoreAPI.rectToQuad(textLine.getRect(), textLine.getQuadrangle());
            for (int k = 0; k < 4; k++)
                quads[i++] = textLineQuad[k];
        }

        return recognitionManager.calculateFieldQuadrangle(quads);
    }
}
