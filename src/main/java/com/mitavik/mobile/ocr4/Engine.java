package com.mitavik.mobile.ocr4;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.rtr.Engine.LicenseException;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The Engine class provides an entry point for the SDK.
 * The Engine provides access to SDK licensing interface and recognition data, creates a recognition manager instance and frame merger instance.
 * The instance of the Engine is a singleton and can be obtained by calling {@link createInstance}.
 */
public final class Engine
{
    private static final String SHARED_LIBRARY_NAME = "mitavik-rtr-sdk";

    private static final String PATTERNS_DIRECTORY = "patterns/";
    private static final String DICTIONARIES_DIRECTORY = "dictionaries/";
    private static final String TRANSLATION_DICTIONARIES_DIRECTORY = "translation/";
    private static final String KEYWORDS_DIRECTORY = "bcr/";

    private static final String EUROPEAN_PATTERNS_FILE_NAME = "European";
    private static final String CHINESE_JAPANESE_PATTERNS_FILE_NAME = "ChineseJapanese";
    private static final String KOREAN_SPECIFIC_PATTERNS_FILE_NAME = "KoreanSpecific";
    private static final String KOREAN_HANJA_PATTERNS_FILE_NAME = "KoreanHanja";
    private static final String MRZ_PATTERNS_FILE_NAME = "MRZ";
    private static final String PASSPORT_RU_PATTERNS_FILE_NAME = "Passport_RU";
    static final String FIND_TEXT_PATTERNS_FILE_NAME = "FindText";

    private static volatile Engine _instance = null;
    private static final Object _instanceLock = new Object();

    /**
     * Pointer to native context.
     * <p>
     *     This field is used by native code.
     *     It should be named <code>pointerToNativeContext</code> in order to be gettable by the native code using the GetFieldID method.
     * </p>
     */
    @Keep
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final long pointerToNativeContext = 0;

    private final DataFilesExtensions _dataFilesExtensions;

    private List<DataSource> _dataSources;

    private License _license = null;
    private RecognitionData _recognitionData = null;

    /**
     * Every change to this list happens under _instanceLock.
     */
    private List<RecognitionContextHolder> _recognitionContexts = new ArrayList<RecognitionContextHolder>();

    // Application files directory, set when the instance is created
    private static String localFilesDir;

    /**
     * Create instances of Engine to make OCR recognition and translation available.
     * <p>
     *     The <code>Engine</code> class provides an interface to create configurable instances of the classes responsible for the character recognition, change of configurations, and license information.
     *     Also provides access to other SDK components.
     * </p>
     * @param context Interface to Android environment, see: {@linkplain android.content.Context}.
     * @param dataSources List of {@linkplain DataSource} (<code>DataSource(DataSource(String dataDirectoryPath))</code>) describing data files location.
     *                    Keep in mind that the <code>dataDirectoryPath</code> parameter gets absolute path of the directory containing SDK data packages.
     * @param license Class containing the activation info and license, see: {@linkplain License}.
     * @param dataFilesExtensions Defines data files extensions.
     * @return Returns the Engine instance for the specified data sources and the specified license.
     *  If no instance exists, it returns a new one
     * @throws LicenseException Called if failed to create an engine instance.
     */
    public static Engine createInstance(Context context, List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions) throws LicenseException {
        // Double-checked locking: the volatile _instance gives a lock-free fast path once it is
        // set. When an instance already exists, the arguments of later calls are ignored.
        if (_instance == null) {
            synchronized (_instanceLock) {
                if (_instance == null) {
                    // Order matters here. localFilesDir is set before initialize and loadLicense,
                    // so the container helpers see a real directory. _instance is assigned only
                    // after every step succeeds, so other threads never see a half-built engine.
                    // If any step throws, _instance stays null and the next call starts over.
                    Engine engine = new Engine(dataSources, license, dataFilesExtensions);
                    localFilesDir = getFilesDir(context);
                    engine.initialize(context);
                    engine.getLicense().loadLicense(engine, context);
                    _instance = engine;
                }
            }
        }
        return _instance;
    }

    private static String getFilesDir(Context context) throws LicenseException {
        // Queries Context.getFilesDir up to five times and takes the first non-null result. If all
        // five return null, engine creation fails with a LicenseException.
        final int countOfFilesDirQueries = 5;
        for (int i = 0; i < countOfFilesDirQueries; ++i) {
            final File filesDir = context.getFilesDir();
            if (filesDir != null) {
                return filesDir.getAbsolutePath();
            }
        }
        throw new LicenseException("Application files directory not accessible");
    }

    /**
    * Creates an engine instance for the specified data sources and the specified license.
    * <p>
    * If no instance exists, it returns a new one
    *
    * @param context     Interface to Android environment, see: {@linkplain android.content.Context}
    * @param dataSources List of data sources, see: {@linkplain DataSource}
    * @param license Class, containing the activation info and license, see: {@linkplain License}
    * @return Returns the engine instance for the specified data sources and the specified license.
    *         If no instance exists, it returns a new one
    * @throws LicenseException Called if failed to create an engine instance
    */
    public static Engine createInstance(Context context, List<DataSource> dataSources, License license) throws LicenseException {
        // Default extensions, in constructor order: patterns ".rom", dictionaries ".edc", keywords
        // ".akw", translation dictionaries ".trdic".
        DataFilesExtensions dataFilesExtensions = new DataFilesExtensions(".rom", ".edc", ".akw", ".trdic");
        return createInstance(context, dataSources, license, dataFilesExtensions);
    }

    private Engine(List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions) throws LicenseException, NullPointerException {
        if (dataSources == null)
        {
            throw new NullPointerException("dataSources is null.");
        }

        if (license == null)
        {
            throw new NullPointerException("license is null.");
        }

        if (dataFilesExtensions == null)
        {
            throw new NullPointerException("dataFilesExtensions is null.");
        }

        _license = license;
        _dataFilesExtensions = dataFilesExtensions;
        // Copies the caller's list, so later changes to that list do not reach the engine.
        _dataSources = new ArrayList<DataSource>(
            dataSources
        );

        _recognitionData = new RecognitionData();
    }

    /**
     * Disposes created Engine instance.
     */
    public static void destroyInstance()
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
     * Contexts are closed first, then recognition data, then the license, and last the native
     * context. Holders may still depend on the data and license while they close.
     */
    private void destroy()
    {
        // This loop ends only if close() takes the holder out of _recognitionContexts, as
        // removeContextHolder does. Otherwise index 0 never changes and the loop never finishes.
        // close() can re-enter _instanceLock while destroyInstance holds it, because Java monitors
        // are reentrant.
        while (_recognitionContexts.size() > 0)
        {
            RecognitionContextHolder contextHolder = _recognitionContexts.get(0);
            contextHolder.close();
        }

        _recognitionData.destroy();

        _license.close();

        destroyNativeContextInstance();
    }

    private native void destroyNativeContextInstance();

    /**
     * Returns an existing Engine instance.
     *
     * If no instance was created for the current process, returns null, use {@linkplain #createInstance(Context, List,License, DataFilesExtensions)} to create a new Engine instance.
     * @return Returns an existing Engine instance, null if no instance was created for the current process.
     */
    public static Engine getInstance()
    {
        return _instance;
    }

    /**
     * Loads the SDK native library by its name.
     * Use {@linkplain #loadNativeLibrary(String)} to load the library from a full path.
     */
    public static void loadNativeLibrary()
    {
        System.loadLibrary(SHARED_LIBRARY_NAME);
    }

    /**
     * Loads the native library specified by the filename argument.
     * The filename argument must be an absolute path name.
     *
     * @param fullPath An absolute path name for the native library to load
     */
    public static void loadNativeLibrary(String fullPath) {
        System.load(fullPath);
    }

    private native void initialize(Context context);

    /**
     * Creates a recognition manager instance with the configuration specified.
     * @param recognitionConfiguration RecognitionConfiguration object with all necessary info to perform recognition.
     * @return Returns the recognition manager instance
     * @throws LicenseException Called if failed to create a recognition manager instance
     */
    public RecognitionManager getRecognitionManager(RecognitionConfiguration recognitionConfiguration) throws LicenseException {
        // Copies the configuration, so later changes by the caller do not affect this manager.
        RecognitionManagerImpl recognitionManagerImpl = new RecognitionManagerImpl(new RecognitionConfiguration(recognitionConfiguration));
        // Returns null when no recognition context was created. Only holders that reach the list
        // are closed by destroy().
        if (recognitionManagerImpl.getContext() == null) {
            return null;
        }
        synchronized (_instanceLock) {
            _recognitionContexts.add(recognitionManagerImpl);
        }
        return recognitionManagerImpl;
    }

    /**
     * Creates a FrameMerger instance.
     * @return Returns a frame merger.
     * @throws LicenseException Called if failed to create a frame merger instance
     */
    public FrameMerger getFrameMerger() throws LicenseException {
        FrameMerger frameMerger = new FrameMerger();
        synchronized (_instanceLock) {
            _recognitionContexts.add(frameMerger);
        }
        return frameMerger;
    }

    /**
     * Creates a configurable frame merger instance with extended capabilities.
     * @param areaOfInterest The rectangular area of interest.
     * @param referenceText Reference text to find or <code>null</code>.
     * @param rectsToExtract Rectangles to extract.
     * @param customRegExp The custom regular expression for the area of interest.
     * @param customOnValidate The custom validation predicate for the recognized text.
     * @param translationDictionaryName The name of the dictionary to translate the recognized text to another language.
     * @param documentType The type of the document that is passed to the SDK.
     * @param languages The set of recognition languages in the document passed to the SDK.
     * @return Returns a frame merger.
     * @throws LicenseException Called if failed to create a frame merger instance
     *
     */
    public FrameMerger getFrameMerger(Rect areaOfInterest,
                               Collection<MocrCharacter[]> referenceText,
                               Collection<Rect> rectsToExtract,
                               String customRegExp,
                               IDataCaptureProfileBuilder.Predicate<String> customOnValidate,
                               String translationDictionaryName,
                               FrameMerger.DataCaptureDocumentType documentType,
                               Set<RecognitionLanguage> languages) throws LicenseException, IOException
    {
        FrameMerger frameMerger = new FrameMerger(areaOfInterest, referenceText, rectsToExtract, customRegExp, customOnValidate, translationDictionaryName, documentType, languages);
        synchronized (_instanceLock) {
            _recognitionContexts.add(frameMerger);
        }
        return frameMerger;
    }

    void removeContextHolder(RecognitionContextHolder recognitionContextHolder) {
        synchronized (_instanceLock) {
            _recognitionContexts.remove(recognitionContextHolder);
        }
    }

    /**
     * Opens a data file of the given name from the list of data sources.
     * @param dataFileName Name of the file
     * @return Returns an input stream instance which provides access to the data file contents
     */
    public SizedInputStream openDataFile(final String dataFileName)  throws IOException {
        // get link to the list of DataSources in order to avoid simultaneous modification of it
        // through setDataSources() method
        List<DataSource> dataSources;
        synchronized (_instanceLock) {
            dataSources = _dataSources;
        }
        // Sources are tried in list order and the first one that yields a stream wins. An
        // exception from a single source counts as "not found there". If no source has the file,
        // the IOException carries no message.
        for (final DataSource dataSource : dataSources) {
            SizedInputStream stream = null;
            try
            {
                stream = dataSource.getSizedInputStream(dataFileName);
            }
            catch( Exception e){

            }
            if (stream != null) {
                return stream;
            }
        }
        throw new IOException();
    }

    /**
     * Returns the first name that exists, or null if none does. The path arrays put the
     * directory-prefixed name first, so a file in its subdirectory takes precedence over one with
     * the bare name.
     */
    String chooseDataFile(String[] dataFileNames)
    {
        for (String dataFileName : dataFileNames) {
            if (dataFileExists(dataFileName)) {
                return dataFileName;
            }
        }

        return null;
    }

    /**
     * An empty array yields false. The getXxxFilePaths helpers return an empty array when a
     * language has no such file.
     */
    boolean dataFileExists(String[] dataFileNames) {
        for (String dataFileName : dataFileNames) {
            if (dataFileExists(dataFileName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens and closes the file to test for it, so each check costs a full open on every source
     * until a match is found. A failure on close does not change the result.
     */
    boolean dataFileExists(final String dataFileName) {
        SizedInputStream stream = null;
        try {
            stream = openDataFile(dataFileName);
        } catch (IOException ignore) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignore) {

            }
        }

        return stream != null;
    }

    /**
     * Lists languages for which necessary data files are installed for OCR step of the two-step recognition (see {@linkplain #getLanguagesAvailableForBcr()}).
     * @return Returns languages list adjusted to list of data files available to Engine.
     */
    public Set<RecognitionLanguage> getLanguagesAvailableForOcr() {
        // Starts from every enum value and removes those that fail the predicate. Each check opens
        // data files, so this call is I/O bound.
        Set<RecognitionLanguage> availableLanguages = EnumSet.allOf(RecognitionLanguage.class);
        filter(_languageAvailabilityForOcrPredicate, availableLanguages);

        return availableLanguages;
    }
    
    /**
     * Lists languages for which necessary data files are installed for BCR step of the two-step recognition (see {@linkplain #getLanguagesAvailableForOcr()}).
     * @return Returns languages list adjusted to list of data files available to Engine.
     */
    public Set<RecognitionLanguage> getLanguagesAvailableForBcr() {
        Set<RecognitionLanguage> availableLanguages = EnumSet.allOf(RecognitionLanguage.class);
        filter(_languageAvailabilityForBcrPredicate, availableLanguages);

        return availableLanguages;
    }

    /**
     * OCR needs the pattern files the language asks for. A dictionary is needed only where the
     * language declares one; a language without one still passes.
     */
    private final Predicate<RecognitionLanguage> _languageAvailabilityForOcrPredicate = new Predicate<RecognitionLanguage>() {
        public boolean apply(RecognitionLanguage language)
        {
            if (language == RecognitionLanguage.Undefined)
            {
                return false;
            }

            if (arePatternsAvailableForLanguage(language) == false)
            {
                return false;
            }

            if (language.isLanguagesGroup())
            {
                // For a group, check the dictionaries of its single languages.
                for (RecognitionLanguage dictionaryLanguage : RecognitionLanguage.getDictionaryLanguagesForGroup(language))
                {
                    // For a group, every member language that declares a dictionary must have its
                    // file. Members without a dictionary are skipped.
                    if (dictionaryLanguage.hasDictionary()
                            && dataFileExists(getDictionaryFilePaths(dictionaryLanguage)) == false)
                    {
                        return false;
                    }

                }
            }
            else
            {
                if (language.hasDictionary()
                        && dataFileExists(getDictionaryFilePaths(language)) == false)
                {
                    return false;
                }

            }

            return true;
        }
    };

    /**
     * BCR is stricter than OCR. Non-CJK languages must both declare a dictionary and have its
     * file. Every language, CJK included, must have a keywords file.
     */
    private final Predicate<RecognitionLanguage> _languageAvailabilityForBcrPredicate = new Predicate<RecognitionLanguage>() {
        public boolean apply(RecognitionLanguage language)
        {
            if (language == RecognitionLanguage.Undefined)
            {
                return false;
            }

            if (arePatternsAvailableForLanguage(language) == false) {
                return false;
            }

            if (language.isLanguagesGroup())
            {
                // For a group, check the dictionaries of its single languages.
                for (RecognitionLanguage dictionaryLanguage :
                        RecognitionLanguage.getDictionaryLanguagesForGroup(language))
                {
                    // CJK members are exempt from the dictionary requirement.
                    if (dictionaryLanguage.isCjk())
                    {
                        continue;
                    }

                    if (!dictionaryLanguage.hasDictionary()
                            || dataFileExists(getDictionaryFilePaths(dictionaryLanguage)) == false)
                    {
                        return false;
                    }
                }
            }
            else
            {
                if (!language.isCjk() && (!language.hasDictionary()
                                || dataFileExists(getDictionaryFilePaths(language)) == false))
                {
                    return false;
                }

            }

            // Keywords are checked for the language itself, even when it is a group. The member
            // languages are not checked for keywords.
            if (language.hasKeywords() == false || dataFileExists(getKeywordsFilePaths(language)) == false)
            {
                return false;
            }

            return true;
        }
    };

    interface Predicate<T>
    {
        boolean apply(T type);
    }

    private static <T> void filter(Predicate<T> predicate, Collection<T> collection)
    {
        if (predicate == null)
        {
            throw new NullPointerException("predicate");
        }

        if (collection == null)
        {
            throw new NullPointerException("collection");
        }

        // Removes entries in place through the iterator. The collection must support
        // Iterator.remove, which EnumSet does.
        for (final Iterator<T> iterator = collection.iterator(); iterator.hasNext(); )
        {
            if (!predicate.apply(iterator.next()))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Check if necessary data files are installed for this language and OCR step of the two-step recognition (see {@linkplain #isLanguageAvailableForBcr(RecognitionLanguage)}).
     * @param language Recognition language to check.
     * @return Returns <code>true</code> if necessary data files are installed for this language, <code>false</code> otherwise.
     */
    public boolean isLanguageAvailableForOcr(RecognitionLanguage language)
    {
        return _languageAvailabilityForOcrPredicate.apply(language);
    }

    /**
     * Check if necessary data files are installed for this language and BCR step of the two-step recognition (see {@linkplain #isLanguageAvailableForOcr(RecognitionLanguage)}).
     * @param language Recognition language to check. It can be a languages group or a "single" language.
     * @return Returns <code>true</code> if necessary data files are installed for this language, <code>false</code> otherwise.
     */
    public boolean isLanguageAvailableForBcr(RecognitionLanguage language)
    {
        return _languageAvailabilityForBcrPredicate.apply(language);
    }

    /**
     * Each pattern family is required only if the language asks for it. A language needing none
     * passes.
     */
    private boolean arePatternsAvailableForLanguage(RecognitionLanguage recognitionLanguage)
    {
        if (recognitionLanguage.needEuropeanPatterns()
                && dataFileExists(getPatternsFilePaths(RecognitionPatterns.EUROPEAN)) == false)
        {
            return false;
        }

        if (recognitionLanguage.needCjkPatterns()
                && dataFileExists(getPatternsFilePaths(RecognitionPatterns.CJK)) == false)
        {
            return false;
        }

        if (recognitionLanguage.needKoreanSpecificPatterns()
                && dataFileExists(getPatternsFilePaths(RecognitionPatterns.KOREAN_SPECIFIC)) == false)
        {
            return false;
        }

        if (recognitionLanguage.needKoreanHanjaPatterns()
                && dataFileExists(getPatternsFilePaths(RecognitionPatterns.KOREAN_HANJA)) == false)
        {
            return false;
        }

        if (recognitionLanguage.needMRZPatterns()
                && dataFileExists(getPatternsFilePaths(RecognitionPatterns.MRZ)) == false)
        {
            return false;
        }

        if (recognitionLanguage.needPassportRuPatterns()
                && dataFileExists(getPatternsFilePaths(RecognitionPatterns.PASSPORT_RU)) == false)
        {
            return false;
        }

        return true;
    }

    private String[] getPatternsFilePaths(RecognitionPatterns patterns) {
        String patternsFileName = null;
        switch(patterns) {
            case EUROPEAN:
                patternsFileName = EUROPEAN_PATTERNS_FILE_NAME;
                break;
            case CJK:
                patternsFileName = CHINESE_JAPANESE_PATTERNS_FILE_NAME;
                break;
            case KOREAN_SPECIFIC:
                patternsFileName = KOREAN_SPECIFIC_PATTERNS_FILE_NAME;
                break;
            case KOREAN_HANJA:
                patternsFileName = KOREAN_HANJA_PATTERNS_FILE_NAME;
                break;
            case MRZ:
                patternsFileName = MRZ_PATTERNS_FILE_NAME;
                break;
            case PASSPORT_RU:
                patternsFileName = PASSPORT_RU_PATTERNS_FILE_NAME;
                break;
        }

        // Every RecognitionPatterns constant currently has a case. A new constant without one
        // makes this throw.
        if (patternsFileName == null) {
            throw new IllegalArgumentException();
        }

        patternsFileName = patternsFileName + _dataFilesExtensions.getPatternsFileExtension();
        // Two candidates, prefixed path first. For example, EUROPEAN with the default extension
        // gives {"patterns/European.rom", "European.rom"}.
        return new String[] {PATTERNS_DIRECTORY + patternsFileName, patternsFileName};
    }

    private String[] getDictionaryFilePaths(IRecognitionLanguage dictionaryLanguage) {
        String dictionaryFile = null;
        if(dictionaryLanguage.hasDictionary()) {
            dictionaryFile = dictionaryLanguage.getFileName() + _dataFilesExtensions.getDictionariesFileExtension();
        }
        // Same two-candidate layout under "dictionaries/". Returns an empty array when the
        // language has no dictionary.
        return dictionaryFile != null ? new String[] {DICTIONARIES_DIRECTORY + dictionaryFile, dictionaryFile} : new String[] {};
    }

    private String[] getKeywordsFilePaths(IRecognitionLanguage dictionaryLanguage) {
        String keywordsFile = null;
        if(dictionaryLanguage.hasKeywords()) {
            keywordsFile = dictionaryLanguage.getFileName() + _dataFilesExtensions.getKeywordsFileExtension();
        }
        // For example, a language file name F with the default extension gives {"bcr/F.akw",
        // "F.akw"}.
        return keywordsFile != null ? new String[] {KEYWORDS_DIRECTORY + keywordsFile, keywordsFile} : new String[] {};
    }

    /**
     * Sets of recognition patterns data files.
     */
    public enum RecognitionPatterns {
        EUROPEAN,
        CJK,
        KOREAN_SPECIFIC,
        KOREAN_HANJA,
         MRZ,
        PASSPORT_RU;
    }
    DataArray getPatternsData(RecognitionPatterns patterns) throws IOException {
        return getData(getPatternsFilePaths(patterns));
    }
    DataArray getPatternsData(String patterns) throws IOException {
        // Applies the same two-candidate rule to an arbitrary pattern name.
        String patternsFileName = patterns + _dataFilesExtensions.getPatternsFileExtension();
        return getData(new String[] {PATTERNS_DIRECTORY + patternsFileName, patternsFileName});
    }
    DataArray getDictionaryData(IRecognitionLanguage dictionaryLanguage) throws IOException {
        return getData(getDictionaryFilePaths(dictionaryLanguage));
    }
    DataArray getTranslationDictionaryData(String dictionaryName) throws IOException {
        String dictionaryFileName =
            dictionaryName + _dataFilesExtensions.getTranslationDictionariesFileExtension();
        return getData(new String[] { TRANSLATION_DICTIONARIES_DIRECTORY + dictionaryFileName, dictionaryFileName });
    }
    DataArray getKeywordsData(RecognitionLanguage language) throws IOException {
        return getData(getKeywordsFilePaths(language));
    }
    private DataArray getData(String[] possibleFileNames) throws IOException {
        final String fileName = chooseDataFile(possibleFileNames);
        try (SizedInputStream sizedInputStream = openDataFile(fileName)){
            return new DataArray(sizedInputStream);
        } catch (IOException e) {
            // The message names the file, but the original exception is not attached as the cause.
            throw new IOException("Failed to read file <" + fileName + ">.");
        }

    }

    /**
     * Holds the four file extensions that are appended to data file base names.
     */
    public static final class DataFilesExtensions
    {
        public DataFilesExtensions(final String patternsFileExtension,
                                   final String dictionariesFileExtension, final String keywordsFileExtension,
                                   final String translationDictionariesFileExtension)
        {
            // The first three extensions must start with '.'. An empty string fails earlier, with
            // StringIndexOutOfBoundsException from charAt. The translation dictionary extension is
            // stored without this check.
            if (patternsFileExtension.charAt(0) != '.'
                    || dictionariesFileExtension.charAt(0) != '.'
                    || keywordsFileExtension.charAt(0) != '.')
            {
                throw new IllegalArgumentException("Extension should begin with '.'");
            }

            _patternsFileExtension = patternsFileExtension;
            _dictionariesFileExtension = dictionariesFileExtension;
            _keywordsFileExtension = keywordsFileExtension;
            _translationDictionariesFileExtension = translationDictionariesFileExtension;
        }

        public String getPatternsFileExtension()
        {
            return _patternsFileExtension;
        }

        public String getTranslationDictionariesFileExtension()
        {
            return _translationDictionariesFileExtension;
        }

        public String getDictionariesFileExtension()
        {
            return _dictionariesFileExtension;
        }
        public String getKeywordsFileExtension()
        {
            return _keywordsFileExtension;
        }

        private final String _patternsFileExtension;
        private final String _dictionariesFileExtension;
        private final String _keywordsFileExtension;
        private final String _translationDictionariesFileExtension;
    }

    /**
     * Returns the SDK License instance stored in the engine.
     * @return Returns the instance of SDK license
     */
    public License getLicense()
    {
        return _license;
    }

    public RecognitionData getRecognitionData() {
        return _recognitionData;
    }

    public static String getPatternsDirectory()
    {
        return PATTERNS_DIRECTORY;
    }

    public void setDataSources(List<DataSource> dataSources)
    {
        synchronized (_instanceLock)
        {
            // Replaces the list with a new copy instead of changing the old one. openDataFile
            // relies on this when it iterates its snapshot outside the lock. A null argument
            // throws NullPointerException from the ArrayList constructor.
            _dataSources = new ArrayList<DataSource>(
                dataSources
            );
        }
    }

    // region Container methods

    private static final String containerFileName = "rtr.data";
    private static String getContainerFilePath()
    {
        // Valid only after createInstance has set localFilesDir. Before that, string concatenation
        // yields "null/rtr.data".
        String result = localFilesDir + "/" + containerFileName;

        return result;
    }

    private static boolean hasContainer()
    {
        boolean result = false;

        String containerFilePath = getContainerFilePath();

        File file = new File(containerFilePath);
        if (file.exists() == true)
        {
            result = true;
        }

        return result;
    }

    @Nullable
    private static String createContainer()
    {
        String result = null;

        RtrContainerData containerData = new RtrContainerData();

        UUID uuid = UUID.randomUUID();
        // A random UUID with hyphens removed: 32 hex characters.
        containerData.ContainerId = uuid.toString().replaceAll("-", "");
        containerData.XmlToken = null;
        containerData.Signature = null;
        containerData.RequestTime = null;

        // Returns null when the file could not be written, so callers get no id that is not on
        // disk.
        boolean isWritten = writeContainer(containerData);
        if (true == isWritten)
        {
            result = containerData.ContainerId;
        }

        return result;
    }


    @Nullable
    private static RtrContainer readContainer()
    {
        RtrContainer result = null;

        try
        {
            // Any failure (missing file, read or parse error) makes this method return null.
            FileInputStream inputStream = new FileInputStream(getContainerFilePath());

            RtrContainerData containerData = new RtrContainerData();
            containerData.ReadContainerData(inputStream);

            // Check that data is valid
            boolean isValidSignature = true;

            // The signature is checked only when a token is present. A container without a token
            // is accepted without a signature check.
            if (containerData.XmlToken != null)
            {
                isValidSignature = isValidSignature(containerData.XmlToken, containerData.Signature);
            }

            if (isValidSignature == true)
            {
                RtrContainer container = new RtrContainer();

                boolean isParsed = container.ParseContainerData(containerData);
                if (true == isParsed)
                {
                    result = container;
                }
            }
        }
        catch (Exception e)
        {
            // Can't process exception
        }

        return result;
    }


    private static boolean writeContainer(RtrContainerData containerData)
    {
        boolean result = false;

        try
        {
            String s = getContainerFilePath();

            // Overwrites any existing container file.
            FileOutputStream outputStream = new FileOutputStream(s);
            containerData.WriteContainerData(outputStream);

            outputStream.flush();
            outputStream.close();

            result = true;
        }
        catch (Exception e)
        {
            // Can't process exception
        }

        return result;
    }


    private static boolean writeContainer(String xmlToken, String signature, String responseTime, String licenseSignature)
    {
        boolean result = false;

        try
        {
            // Keeps the existing ContainerId. If no valid container can be read, nothing is
            // written and the result is false; this overload never creates a container.
            RtrContainer container = readContainer();
            if (container != null)
            {
                RtrContainerData containerData = new RtrContainerData();
                containerData.ContainerId = container.ContainerId;

                containerData.XmlToken = xmlToken;
                containerData.Signature = signature;
                containerData.RequestTime = responseTime;
                containerData.LicenseSignature = licenseSignature;

                FileOutputStream outputStream = new FileOutputStream(getContainerFilePath());
                containerData.WriteContainerData(outputStream);

                outputStream.flush();
                outputStream.close();

                result = true;
            }
        }
        catch (Exception e)
        {
            // Can't process exception
        }

        return result;
    }


    private static boolean isValidSignature(String token, String signature)
    {
        boolean result = false;

        try
        {
            // Any exception from the validator is reported as an invalid signature.
            RsaSignatureValidator validator = new RsaSignatureValidator();
            result = validator.IsValidSignature(token, signature);
        }
        catch(Exception e)
        {
            // Can't process exception
        }

        return result;
    }


    @Nullable
    private static RtrToken parseXmlToken(String xmlToken)
    {
        RtrToken result = null;

        RtrToken token = new RtrToken();
        // Returns null when the token text cannot be parsed.
        boolean isParsed = token.ParseXmlToken(xmlToken);
        if (isParsed)
        {
            result = token;
        }

        return result;
    }

    // endregion

}
