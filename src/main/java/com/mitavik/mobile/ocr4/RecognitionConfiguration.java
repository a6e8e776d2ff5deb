package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.rtr.TextCapture;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Конфигурация параметров распознавания.
 * <p>Основными из доступных настроек распознавания являются:
 * <ul>
 * <li>{@link RecognitionMode режим распознавания};</li>
 * <li>набор встроенных языков распознавания {@link RecognitionLanguage} и набор
 * пользовательских языков распознавания {@link UserRecognitionLanguage};</li>
 * <li>набор {@link BarcodeType типов штрих-кодов} и {@link CodePage кодировка} по умолчанию.
 * </li>
 * </ul>
 */
public final class RecognitionConfiguration {
    /**
     * Доступные флаги обработки изображения.
     * @see RecognitionConfiguration#getImageProcessingOptions()
     * @see RecognitionConfiguration#setImageProcessingOptions(int)
     */
    public static final class ImageProcessingOptions {
        /**
         * Использовать значения по умолчанию.
         */
        public static final int DEFAULT = 0;

        /**
	     * Отключить выравнивание наклона.
         */
        public static final int DISABLE_DESKEW = 0x00000001;
        
        /**
	     * Определять ориентацию страницы.
         */
        public static final int DETECT_PAGE_ORIENTATION = 0x00000002;

        /**
         * These flags carry no description here, but they are part of USER_FLAGS_MASK, so
         * setImageProcessingOptions keeps them.
         */
        public static final int HAS_CJK = 0x00000010;
        public static final int FIND_ALL_TEXT = 0x00000020;
        public static final int IS_EUROPEAN_WITH_SOME_CJK = 0x00000040;
        public static final int PROHIBIT_VERTICAL_CJK_TEXT = 0x00000080;

        /**
	     * Строить информацию по словам.
         */
        public static final int BUILD_WORDS_INFO = 0x00000200;
        
        /**
	     * Предварительно строить информацию по словам.
         */
        public static final int PREBUILD_WORDS_INFO = 0x00000400;
        
        /**
	     * Использовать старый алгоритм бинаризации изображения.
         */
        public static final int USE_OLD_BINARIZATION = 0x00000800;

        // To internal use.

        static final int MICR_MODE = 0x00000100;
        
        /**
         * Declared after the internal flag, but it is public and included in USER_FLAGS_MASK, so
         * the setter keeps it.
         */
        public static final int DETECT_TEXT_COLOR = 0x00001000;

        ////////////////////////////////////////////////////////////////////////
        
        private static final int USER_FLAGS_MASK = // all public flags, without the internal MICR_MODE
                DISABLE_DESKEW
                | DETECT_PAGE_ORIENTATION
                | HAS_CJK
                | FIND_ALL_TEXT
                | IS_EUROPEAN_WITH_SOME_CJK
                | PROHIBIT_VERTICAL_CJK_TEXT
                | BUILD_WORDS_INFO
                | USE_OLD_BINARIZATION
                | PREBUILD_WORDS_INFO
                | DETECT_TEXT_COLOR;
    }

    /**
     * Режим распознавания.
     */
    public enum RecognitionMode {
        /**
	     * Быстрый режим распознавания.
         */
        FAST, 
        
        /**
	     * Полный режим распознавания.
         */
        FULL
    }

    /**
     * Режим поиска текстовых областей на изображении.
     */
    public enum FindMultipleAreasMode {
        /**
	     * Находить все области.
         */
        FMA_All,
        
        /**
         * Находить центральные области.
         */
        FMA_Central,
        
        /**
	     * Находить одну область.
         */
        FMA_OneZone
    };

    /**
     * Уровень достоверности распознавания.
     * <p>По умолчанию используется {@link #LEVEL3}.
     */
    public enum RecognitionConfidenceLevel {LEVEL0, LEVEL1, LEVEL2, LEVEL3, LEVEL4}

    /**
     * Флаги типов штрих-кодов.
     * @see RecognitionConfiguration#getBarcodeTypes()
     * @see RecognitionConfiguration#setBarcodeTypes(int)
     */
    public static final class BarcodeType {
        /**
	     * Неизвестный тип кода.
         */
        public static final int UNRECOGNIZED = 0;
        
        /**
	     * Тип 1D-кода CODE39.
         */
        public static final int CODE39 = 0x00000001;
        
        /**
	     * Тип 1D-кода INTERLEAVED25.
         */
        public static final int INTERLEAVED25 = 0x00000002;
        
        /**
	     * Тип 1D-кода EAN13.
         */
        public static final int EAN13 = 0x00000004;
        
        /**
	     * Тип 1D-кода CODE128.
         */
        public static final int CODE128 = 0x00000008;
        
        /**
	     * Тип 1D-кода EAN8.
         */
        public static final int EAN8 = 0x00000010;
        
        /**
	     * Тип 2D-кода PDF417.
         */
        public static final int PDF417 = 0x00000020;
        
        /**
	     * Тип 1D-кода CODABAR.
         */
        public static final int CODABAR = 0x00000040;
        
        /**
	     * Тип 1D-кода UPCE.
         */
        public static final int UPCE = 0x00000080;


        /**
         * These three types are part of ANY1D and are covered by the default 0xFFFFF barcode mask.
         */
        public static final int INDUSTRIAL25 = 0x00000100;
        public static final int IATA25 = 0x00000200;
        public static final int MATRIX25 = 0x00000400;

        /**
	     * Тип 1D-кода CODE93.
         */
        public static final int CODE93 = 0x00000800;
        
        /**
	     * Тип кода POSTNET.
         */
        public static final int POSTNET = 0x00001000;
        
        /**
	     * Тип 1D-кода UCC128.
         */
        public static final int UCC128 = 0x00002000;
        
        /**
	     * Тип кода PATCH.
         */
        public static final int PATCH = 0x00004000;
        
        /**
	     * Тип 2D-кода AZTEC.
         */
        public static final int AZTEC = 0x00008000;
        
        /**
	     * Тип 2D-кода DATAMATRIX.
         */
        public static final int DATAMATRIX = 0x00010000;

        /**
	     * Тип 2D-кода QRCODE.
         */
        public static final int QRCODE = 0x00020000;

        /**
	     * Тип 1D-кода UPCA.
         */
        public static final int UPCA = 0x00040000;

        /**
	     * Тип 2D-кода MAXICODE.
         */
        public static final int MAXICODE = 0x00080000;

        /**
	     * Все 1D-коды.
         */
        public static final int ANY1D = CODE39 | INTERLEAVED25 | CODE93 | CODE128 | EAN13 | EAN8 | UPCA
                | UPCE | CODABAR | IATA25 | INDUSTRIAL25 | MATRIX25 | UCC128 | POSTNET | PATCH;

        /**
	     * Квадратные 2D-коды.
         */
        public static final int SQUARE2D = AZTEC | DATAMATRIX | QRCODE | MAXICODE;

        /**
	     * 1D-коды, которые могут иметь дополнение.
         */
        public static final int ANY1D_WITH_SUPPLEMENT = UPCA | UPCE | EAN8 | EAN13;
    }

    /**
     * Кодировки.
     * @see #getDefaultCodePage()
     * @see #setDefaultCodePage(CodePage)
     */
    public enum CodePage {

        /**
	     * CodePage-1256 (Windows, арабский).
         */
        ARABIC(1256),
        
        /**
	     * ISO_8859-6 (арабский).
         */
        ARABIC_ISO(28596),
        
        /**
	     * ISO_8859-4 (балтийские языки).
         */
        BALTIC_ISO(28594),
        
        /**
	     * CodePage-1251 (Windows, кириллица).
         */
        CYRILLIC(1251),
        
        /**
	     * ISO_8859-5 (кириллица).
         */
        CYRILLIC_ISO(28595),
        
        /**
	     * CodePage-1250 (Windows, восточноевропейские языки).
         */
        EASTERN_EUROPEAN(1250),
        
        /**
	     * ISO_8859-2 (восточноевропейские языки).
         */
        EASTERN_EUROPEAN_ISO(28592),
        
        /**
	     * ISO_8859-7 (греческий).
         */
        GREEK_ISO(28597),
        
        /**
	     * ISO_8859-8 (иврит).
         */
        HEBREW_ISO(28598),
        
        /**
	     * CodePage-932 (японский, Shift JIS).
         */
        JAPAN_SJIS(932),
        
        /**
	     * CodePage-1252 (Windows-1252).
         */
        LATIN(1252),
        
        /**
	     * ISO_8859-9.
         */
        LATIN5_ISO(28599),
        
        /**
	     * ISO_8859-1.
         */
        LATIN_ISO(28591),

        /**
	     * ISO_8859-3.
         */
        TURKISH_ISO(28593),

        /**
	     * CodePage-437 (MS-DOS, США).
         */
        US_MSDOS(437),
        
        /**
	     * Unicode UTF-8.
         */
        UTF8(65001);

        /**
         * Numeric code page identifier, for example 65001 for UTF8 or 1251 for CYRILLIC. It is
         * exposed within the package through getCodePage.
         */
        private final int _codePage;

        CodePage(int codePage) { this._codePage = codePage; }

        final int getCodePage() { return _codePage; }
    }

    /**
     * Возможные типы текста.
     */
    public enum TextType {
        /**
         * Each code is a distinct power of two, so a set of types can be stored as one int by
         * OR-ing. For example, {Normal, OCR_A} gives 1 | 4 = 5.
         */
        Normal(1),
        Matrix(2),
        OCR_A(4),
        OCR_B(8),
        MICR_E13B(16),
        MICR_CMC7(32),
        Receipt(64);

        private final int _code;

        private TextType(int code) {
            _code = code;
        }

        final int getCode() {
            return _code;
        }
    }

    // fields

    private int _imageResolution;
    private int _imageProcessingOptions;
    private RecognitionMode _recognitionMode;
    private FindMultipleAreasMode _findMode;
    /**
     * Not assigned by the default constructor, so it starts at Java's default of 0.
     */
    private int _europeanVerticalRotation;
    private int _findTextExtendedOptions;
    private MocrImageRegion _findTextCustomSearchRegion;
    private int _barcodeTypes;
    private boolean _detectBarcodeOrientation;
    private CodePage _defaultCodePage;
    private char _unknownLetter;
    private RecognitionConfidenceLevel _confidenceLevel;
    /**
     * Always an EnumSet and never null. The setter rejects null and every assignment builds an
     * EnumSet, which is why EnumSet.copyOf works on it even when it is empty.
     */
    private Set<RecognitionLanguage> _recognitionLanguages;
    private String _userPatternsDataFileName;
    /**
     * Never null: it is set to an empty set by default and replaced only with a freshly built set.
     */
    private UserRecognitionLanguagesSet _userLanguages;
    private boolean _isMicrModeEnabled;
    private IRecognitionLanguage _micrLanguage;
    private String _micrPatternsDataFileName;
    /**
     * OR-combination of TextType codes. The default is Normal, with code 1.
     */
    private int _textTypes;

    // constructors

    /**
     * Создать конфигурацию со значениями по умолчанию.
     */
    public RecognitionConfiguration() {
        _imageResolution = 0;
        _imageProcessingOptions = ImageProcessingOptions.DEFAULT;
        _recognitionMode = RecognitionMode.FULL;
        _findMode = FindMultipleAreasMode.FMA_Central;
        _findTextCustomSearchRegion = null;
        // 0xFFFFF sets the 20 low bits, covering every BarcodeType flag from CODE39 (0x1) to
        // MAXICODE (0x80000).
        _barcodeTypes = 0xFFFFF; // все типы штрих-кодов
        _detectBarcodeOrientation = true;
        _defaultCodePage = CodePage.UTF8;
        _unknownLetter = '^';
        _confidenceLevel = RecognitionConfidenceLevel.LEVEL3;
        _recognitionLanguages = EnumSet.of(RecognitionLanguage.English);
        _userPatternsDataFileName = null;
        _userLanguages = new UserRecognitionLanguagesSet();
        _isMicrModeEnabled = false;
        _micrLanguage = null;
        _micrPatternsDataFileName = null;
        _findTextExtendedOptions = 0;
        _textTypes = TextType.Normal.getCode();
    }

    /**
     * Создать копию конфигурации.
     * @param configuration
     *             объект-источник копируемых данных
     */
    public RecognitionConfiguration(RecognitionConfiguration configuration) {
        _imageResolution = configuration._imageResolution;
        _imageProcessingOptions = configuration._imageProcessingOptions;
        _recognitionMode = configuration._recognitionMode;
        _findMode = configuration._findMode;
        _europeanVerticalRotation = configuration._europeanVerticalRotation;
        // The search region object is shared with the source, not copied, so changing it affects
        // both configurations.
        _findTextCustomSearchRegion = configuration._findTextCustomSearchRegion;
        _barcodeTypes = configuration._barcodeTypes;
        _detectBarcodeOrientation = configuration._detectBarcodeOrientation;
        _defaultCodePage = configuration._defaultCodePage;
        _unknownLetter = configuration._unknownLetter;
        _confidenceLevel = configuration._confidenceLevel;
        _recognitionLanguages = EnumSet.copyOf(configuration._recognitionLanguages);
        _userPatternsDataFileName = configuration._userPatternsDataFileName;
        _userLanguages = (UserRecognitionLanguagesSet) configuration._userLanguages.clone();
        _isMicrModeEnabled = configuration._isMicrModeEnabled;
        // The MICR language object is shared with the source configuration.
        _micrLanguage = configuration._micrLanguage;
        _micrPatternsDataFileName = configuration._micrPatternsDataFileName;
        _findTextExtendedOptions = configuration._findTextExtendedOptions;
        _textTypes = configuration._textTypes;
    }

    /**
     * Set document image resolution in dpi.
     * @param imageResolution
     *             0, to guess resolution. Negative values are treated as 0.
     */
    public void setImageResolution(int imageResolution) {
        // Negative values are clamped; for example, -72 is stored as 0, which means the resolution
        // is guessed.
        if (imageResolution < 0)
            imageResolution = 0;
        _imageResolution = imageResolution;
    }

    /**
     * Get document image resolution in dpi.
     *
     * @return 0, if resolution is to be guessed
     */
    public int getImageResolution() {
        return _imageResolution;
    }

    /**
     * Установить флаги {@link ImageProcessingOptions}; внутренние флаги отбрасываются.
     */
    public void setImageProcessingOptions(int imageProcessingOptions) {
        // The mask drops internal flags. For example, 0x00000103 (MICR_MODE plus the deskew and
        // page orientation bits) is stored as 0x00000003. MICR mode can therefore only be switched
        // on through enableMicrMode.
        _imageProcessingOptions = imageProcessingOptions & ImageProcessingOptions.USER_FLAGS_MASK;
    }

    /**
     * Получить флаги {@link ImageProcessingOptions}.
     */
    public int getImageProcessingOptions() {
        return _imageProcessingOptions;
    }

    // in MICR mode the internal MICR_MODE flag is added
    int getImageProcessingOptionsInternal() {
        // The stored options never contain MICR_MODE, so it is added here from _isMicrModeEnabled.
        // For example, stored 0x2 with MICR mode on gives 0x102.
        int imageProcessingOptions = _imageProcessingOptions;
        if (_isMicrModeEnabled){
            imageProcessingOptions |= ImageProcessingOptions.MICR_MODE;
        }
        return imageProcessingOptions;
    }

    /**
     * Устанавливает режим распознавания.
     */
    public void setRecognitionMode(RecognitionMode recognitionMode) {
        _recognitionMode = recognitionMode;
    }

    /**
     * Получить текущий режим распознавания текста
     */
    public RecognitionMode getRecognitionMode() {
        return _recognitionMode;
    }

    /**
     * Проверить, установлен ли флаг {@link ImageProcessingOptions#PROHIBIT_VERTICAL_CJK_TEXT}.
     */
    public boolean getProhibitVerticalText() {
        return (_imageProcessingOptions & ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT) != 0;
    }

    /**
     * Установить или снять флаг {@link ImageProcessingOptions#PROHIBIT_VERTICAL_CJK_TEXT}.
     */
    public void setProhibitVerticalText(boolean prohibit) {
        // Only the PROHIBIT_VERTICAL_CJK_TEXT bit (0x80) changes; every other option bit is
        // preserved.
        if (prohibit) {
            _imageProcessingOptions |= ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT;
        } else {
            _imageProcessingOptions &= ~ImageProcessingOptions.PROHIBIT_VERTICAL_CJK_TEXT;
        }
    }

    /**
     * Получить значение поворота вертикального европейского текста.
     *
     * @see #setVerticalEuropeanRotation(int)
     */
    public int getVerticalEuropeanRotation() {
        return _europeanVerticalRotation;
    }

    /**
     * Установить значение поворота вертикального европейского текста.
     * @param newValue
     *         новое значение
     */
    public void setVerticalEuropeanRotation(int newValue) {
        _europeanVerticalRotation = newValue;
    }

    /**
     * Получить дополнительные опции поиска текста.
     *
     * @see RecognitionConfiguration#setFindTextExtendedOptions(int)
     */
    public int getFindTextExtendedOptions() { return _findTextExtendedOptions; }

    /**
     * Установить дополнительные опции поиска текста. Значение по умолчанию — 0.
     */
    public void setFindTextExtendedOptions(int findTextExtendedOptions){ _findTextExtendedOptions = findTextExtendedOptions; }

    /**
     * Установить режим поиска текстовых областей.
     * Значение по умолчанию — {@link FindMultipleAreasMode#FMA_Central}.
     * @param findMode
     *         Режим поиска текстовых областей.
     */
    public void setFindMultipleAreasMode(FindMultipleAreasMode findMode) {
        _findMode = findMode;
    }

    /**
     * Получить режим поиска текстовых областей.
     *
     * @see RecognitionConfiguration#setFindMultipleAreasMode(FindMultipleAreasMode)
     */
    public FindMultipleAreasMode getFindMultipleAreasMode() {
        return _findMode;
    }

    /**
     * Установить область изображения для поиска текста.
     * Значение по умолчанию — null.
     * @param findTextCustomSearchRegion
     *         Область изображения для поиска текста.
     */
    public void setFindTextCustomSearchRegion(MocrImageRegion findTextCustomSearchRegion){ _findTextCustomSearchRegion = findTextCustomSearchRegion; }

    /**
     * Получить область изображения для поиска текста.
     *
     * @see RecognitionConfiguration#setFindTextCustomSearchRegion(MocrImageRegion)
     */
    public MocrImageRegion getFindTextCustomSearchRegion(){ return _findTextCustomSearchRegion; }

    /**
     * Установить типы штрих-кодов для распознавания.
     * <p>Значение параметра является набором флагов из {@link BarcodeType BarcodeType}.
     * По умолчанию включены все типы.
     */
    public void setBarcodeTypes(int barcodeTypes) {
        _barcodeTypes = barcodeTypes;
    }

    /**
     * Получить типы штрих-кодов для распознавания.
     *
     * @see RecognitionConfiguration#setBarcodeTypes(int)
     */
    public int getBarcodeTypes() {
        return _barcodeTypes;
    }

    /**
     * Указать, определять ли ориентацию штрих-кода на изображении (по умолчанию {@code true}).
     *
     * @param detectBarcodeOrientation
     *         {@code true} — определять ориентацию штрих-кода <br/>
     *         {@code false} — не определять ориентацию штрих-кода.
     */
    public void setDetectBarcodeOrientation(boolean detectBarcodeOrientation) {
        _detectBarcodeOrientation = detectBarcodeOrientation;
    }

    /**
     * Определяется ли ориентация штрих-кода.
     * @see RecognitionConfiguration#setDetectBarcodeOrientation(boolean)
     */
    public boolean getDetectBarcodeOrientation() {
        return _detectBarcodeOrientation;
    }

    /**
     * Задать кодировку по умолчанию (по умолчанию {@link CodePage#UTF8}).
     * @throws NullPointerException
     *             {@code defaultCodePage} is null.
     */
    public void setDefaultCodePage(CodePage defaultCodePage) {
        // Null is rejected, so the field always holds a code page.
        if (defaultCodePage == null)
            throw new NullPointerException("defaultCodePage is null.");
        _defaultCodePage = defaultCodePage;
    }

    /**
     * Получить кодировку по умолчанию.
     * @see RecognitionConfiguration#setDefaultCodePage(CodePage)
     */
    public CodePage getDefaultCodePage() {
        return _defaultCodePage;
    }

    /**
     * Задать символ, которым обозначается нераспознанный символ.
     * По умолчанию — '^'.
     * @param unknownLetter
     *         Символ для нераспознанных символов.
     */
    public void setUnknownLetter(char unknownLetter) {
        _unknownLetter = unknownLetter;
    }

    /**
     * Получить символ, которым обозначается нераспознанный символ.
     * @see RecognitionConfiguration#setUnknownLetter(char)
     */
    public char getUnknownLetter() {
        return _unknownLetter;
    }

    /**
     * Установить уровень достоверности распознавания.
     * @param confidenceLevel
     *         новый уровень достоверности.
     */
    public void setRecognitionConfidenceLevel(RecognitionConfidenceLevel confidenceLevel) { _confidenceLevel = confidenceLevel; }


    /**
     * Получить текущий уровень достоверности распознавания.
     *
     * @see RecognitionConfiguration#setRecognitionConfidenceLevel(RecognitionConfidenceLevel)
     */
    public RecognitionConfidenceLevel getRecognitionConfidenceLevel() {
        return _confidenceLevel;
    }

    /**
     * Задать набор встроенных языков распознавания.
     * <p>Например: <code>EnumSet.of(RecognitionLanguage.Russian, RecognitionLanguage.German)</code>.
     * @param recognitionLanguages Набор объектов типа {@link RecognitionLanguage RecognitionLanguage}.
     * @throws NullPointerException
     *             {@code recognitionLanguages} is null.
     */
    public void setRecognitionLanguages(Set<RecognitionLanguage> recognitionLanguages) {
        if (recognitionLanguages == null)
            throw new NullPointerException("recognitionLanguages is null.");
        // EnumSet.copyOf on an empty collection that is not an EnumSet throws
        // IllegalArgumentException, because it cannot tell the element type. The empty case is
        // therefore built with noneOf. Either way the caller's set is copied, not kept.
        if (recognitionLanguages.size() > 0)
            _recognitionLanguages = EnumSet.copyOf(recognitionLanguages);
        else
            _recognitionLanguages = EnumSet.noneOf(RecognitionLanguage.class);
    }

    /**
     * Получить копию текущего набора встроенных языков {@link RecognitionLanguage RecognitionLanguage}.
     *
     * @see RecognitionConfiguration#setRecognitionLanguages(Set)
     */
    public Set<RecognitionLanguage> getRecognitionLanguages() {
        // Returns a copy, so callers cannot change the configuration through the returned set.
        return EnumSet.copyOf(_recognitionLanguages);
    }

    Set<RecognitionLanguage> getRecognitionLanguagesInternal() {
        // MICR mode hides the built-in languages without clearing them. They are returned again
        // after disableMicrMode.
        if (_isMicrModeEnabled)
            return EnumSet.noneOf(RecognitionLanguage.class);
        return _recognitionLanguages;
    }

    /**
     * Установить файл шаблонов и набор пользовательских языков.
     * @param userPatternsDataFileName
     *            Имя файла шаблонов для распознавания пользовательских языков.
     * @param userLanguages
     *            Набор пользовательских языков.
     * @throws NullPointerException
     *             {@code userLanguages} is null or
     *             {@code userPatternsDataFileName} is null, while {@code userLanguages} collection is not empty.
     * @see UserRecognitionLanguage
     * @see RecognitionConfiguration#getUserPatternsDataFileName()
     * @see RecognitionConfiguration#getUserRecognitionLanguages()
     */
    public void setUserRecognitionLanguages(String userPatternsDataFileName, Collection<IRecognitionLanguage>
            userLanguages) throws NullPointerException {
        if (userLanguages == null)
            throw new NullPointerException("userLanguages is null.");
        // An empty collection is allowed with a null file name, which clears the user languages.
        // Both checks run before any field changes, so a rejected call leaves the configuration as
        // it was.
        if (userPatternsDataFileName == null && !userLanguages.isEmpty())
            throw new NullPointerException("userPatternsDataFileName is null while userLanguages is not null.");
        final UserRecognitionLanguagesSet userLanguagesSet = new UserRecognitionLanguagesSet();
        // Each language is copied into a new UserRecognitionLanguage, and the caller's collection
        // is not kept. Fields are assigned only after the loop, so an exception from a null
        // element also leaves the previous state.
        for (IRecognitionLanguage language : userLanguages)
            userLanguagesSet.add(
                    new UserRecognitionLanguage(language.getLanguageId(), language.getFileName(), language.isAvailableInFastMode(), language.isAvailableInAccurateMode(), language.getInternalName()));
        _userPatternsDataFileName = userPatternsDataFileName;
        _userLanguages = userLanguagesSet;
    }

    /**
     * Получить имя файла шаблонов пользовательских языков.
     *
     * @return Имя файла шаблонов.
     * @see RecognitionConfiguration#setUserRecognitionLanguages(String, Collection)
     */
    public String getUserPatternsDataFileName() {
        return _userPatternsDataFileName;
    }

    /**
     * Получить набор пользовательских языков.
     * @return набор объектов {@link UserRecognitionLanguage UserRecognitionLanguage}
     * @see #setUserRecognitionLanguages(String, Collection)
     */
    public Collection<UserRecognitionLanguage> getUserRecognitionLanguages() {
        return _userLanguages.getUserRecognitionLanguageCollection();
    }

    /**
     * Включить режим распознавания MICR.
     *
     * @param micrPatternsDataFileName файл шаблонов для распознавания языка MICR
     * @param micrLanguage язык MICR
     * @throws NullPointerException {@code micrLanguage} is null or {@code micrPatternsDataFileName} is null.
     */
    public void enableMicrMode(String micrPatternsDataFileName, IRecognitionLanguage micrLanguage) throws NullPointerException {
        if (micrLanguage == null)
            throw new NullPointerException("micrLanguage is null.");
        // Both checks run before any field is set, so a rejected call leaves MICR mode as it was.
        if (micrPatternsDataFileName == null)
            throw new NullPointerException("micrPatternsDataFileName is null.");
        _isMicrModeEnabled = true;
        _micrLanguage = micrLanguage;
        _micrPatternsDataFileName = micrPatternsDataFileName;
    }

    /** Отключить режим распознавания MICR */
    public void disableMicrMode() {
        // Only the language is cleared. getMicrPatternsDataFileName keeps returning the last file
        // name until enableMicrMode replaces it.
        _isMicrModeEnabled = false;
        _micrLanguage = null;
    }

    /**
     * Включен ли режим MICR
     *
     * @return {@code true} - если режим MICR включен.
     *
     * @see RecognitionConfiguration#enableMicrMode(String, IRecognitionLanguage)
     */
    public boolean isMicrModeEnabled() {
        return _isMicrModeEnabled;
    }

    /**
     * Получить используемый язык MICR
     */
    public IRecognitionLanguage getMicrLanguage() {
        return _micrLanguage;
    }

    /**
     * Get a name of patterns data file used for MICR language recognition.
     *
     * @return patterns data file name.
     *
     * @see RecognitionConfiguration#enableMicrMode(String, IRecognitionLanguage)
     */
    public String getMicrPatternsDataFileName() {
        return _micrPatternsDataFileName;
    }

    String getUserPatternsDataFileNameInternal() {
        // While MICR mode is on, the MICR patterns file takes precedence over the user patterns
        // file.
        return _isMicrModeEnabled ? _micrPatternsDataFileName : _userPatternsDataFileName;
    }

    UserRecognitionLanguagesSet getUserRecognitionLanguagesInternal() {

        // In MICR mode a new one-element set is built from _micrLanguage, which enableMicrMode
        // guarantees is non-null. The user set stays untouched and is returned again once MICR
        // mode is off.
        if (_isMicrModeEnabled) {
            final UserRecognitionLanguagesSet userLanguages = new UserRecognitionLanguagesSet();
            userLanguages.add(new UserRecognitionLanguage(_micrLanguage.getLanguageId(), _micrLanguage.getFileName(), _micrLanguage.isAvailableInFastMode(), _micrLanguage.isAvailableInAccurateMode(), _micrLanguage.getInternalName()));
            return userLanguages;
        }
        return _userLanguages;
    }

    /**
     * Collects the effective language set: either the user languages, or the MICR language alone,
     * or the built-in languages, never a mix. In MICR mode the built-in set reads as empty, so the
     * single MICR language never conflicts with it.
     */
    Set<IRecognitionLanguage> getAllRecognitionLanguages() {
        Set<IRecognitionLanguage> languages = new HashSet<IRecognitionLanguage>();
        UserRecognitionLanguagesSet userLanguages = getUserRecognitionLanguagesInternal();
        if (userLanguages.size() > 0) {
            // Built-in and user languages are mutually exclusive. If the user set, or the MICR
            // language, is non-empty while built-in languages are also set, this throws
            // IllegalStateException. The default configuration holds English, so adding user
            // languages also requires clearing the built-in set by passing an empty set to
            // setRecognitionLanguages.
            if (getRecognitionLanguagesInternal().size() != 0) {
                throw new IllegalStateException("Wrong configuration: user-provided languages disable built-in languages.");
            }
            languages.addAll(userLanguages);
        } else {
            languages.addAll(getRecognitionLanguagesInternal());
        }
        return languages;
    }

    /**
     * Получить комбинацию кодов типов текста.
     *
     * @see RecognitionConfiguration#setTextTypes(java.util.Set)
     */
    public int getTextTypes() {
        return _textTypes;
    }

    /**
     * Установить типы текста, которые будут распознаваться.<br />
     * Значение по умолчанию {@link RecognitionConfiguration.TextType#Normal}.<br />
     *
     * @param textTypes набор типов текста.
     */
    public void setTextTypes(final Set<TextCapture.TextType> textTypes) {
        // Reset first, so an empty set gives 0 and previously set types are not carried over.
        _textTypes = 0;
        for (TextCapture.TextType textType : textTypes) {
            // Conversion is by constant name, so every TextCapture.TextType constant needs a
            // RecognitionConfiguration.TextType of the same name. Otherwise valueOf throws
            // IllegalArgumentException.
            RecognitionConfiguration.TextType internal = TextType.valueOf(textType.name());
            _textTypes |= internal.getCode();
        }
    }
}
