package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Этот класс обеспечивает наложение нескольких структур с информацией о тексте,
 * полученных с нескольких последовательно снятых кадров ({@link MocrTextAreasOnPhoto} или {@link MocrLayout}),
 * и извлечение из них данных.
 */
public class FrameMerger extends RecognitionContextHolderImpl {

    /**
     * Тип документа, по которому производится распознавание данных
     * <p>Значения этого перечисления используются в параметрах методов создания
     * объектов типа {@link com.mitavik.mobile.rtr.IDocumentDataExtractor IDocumentDataExtractor} и
     * {@link com.mitavik.mobile.rtr.ITextDataExtractor ITextDataExtractor}</p>
     */
    public enum DataCaptureDocumentType {
        /** Данные не распознаются */
        None,
        /** Одно/несколько полей заданного типа/типов в строке */
        FieldsByIndex,
        /** Паспорт РФ */
        Passport_RU,
        /** Паспорт РФ (верхняя часть) */
        Passport_RU_Top,
        /** Паспорт РФ (нижняя часть) */
        Passport_RU_Bottom,
        /** IBAN номер банковского счета */
        IBAN,
        /** Зона машинного чтения (MRZ) */
        MRZ,
        /** Водительское удостоверение РФ нового образца */
        DriverLicense_RU_New,
        /** Визитная карточка */
        BCR,
        /** Определяется пользователем */
        Custom
    }

    /** Тип данных для извлечения из документа
     * <p>Значения этого перечисления используются в параметрах методов создания
     * объектов типа {@link com.mitavik.mobile.rtr.IDocumentDataExtractor IDocumentDataExtractor} и
     * {@link com.mitavik.mobile.rtr.ITextDataExtractor ITextDataExtractor}</p>
     */
    public enum DataCaptureFieldTag {
        /** Неизвестные данные */
        None,
        /** Паспорт РФ, фамилия */
        Passport_RU_LastName,
        /** Паспорт РФ, имя */
        Passport_RU_FirstName,
        /** Паспорт РФ, отчество */
        Passport_RU_MiddleName,
        /** Паспорт РФ, пол */
        Passport_RU_Sex,
        /** Паспорт РФ, дата рождения */
        Passport_RU_DateOfBirth,
        /** Паспорт РФ, место рождения */
        Passport_RU_PlaceOfBirth,
        /** Паспорт РФ, номер паспорта */
        Passport_RU_Number,
        /** Паспорт РФ, серия паспорта */
        Passport_RU_Series,
        /** Паспорт РФ, дата выдачи паспорта */
        Passport_RU_DateOfIssue,
        /** Паспорт РФ, код подразделения, выдавшего паспорт */
        Passport_RU_DepartmentCode,
        /** Паспорт РФ, орган, выдавший паспорт */
        Passport_RU_IssuedBy,
        /** Международный номер счета */
        IBAN,
        /** MRZ, тип документа */
        MRZ_DocumentType,
        /** MRZ, подтип документа */
        MRZ_DocumentSubtype,
        /** MRZ, страна выдачи */
        MRZ_IssuingCountry,
        /** MRZ, фамилия */
        MRZ_LastName,
        /** MRZ, имя */
        MRZ_GivenName,
        /** MRZ, номер документа */
        MRZ_DocumentNumber,
        /** MRZ, гражданство */
        MRZ_Nationality,
        /** MRZ, дата рождения */
        MRZ_BirthDate,
        /** MRZ, пол */
        MRZ_Sex,
        /** MRZ, срок действия */
        MRZ_ExpiryDate,
        /** MRZ, персональный номер */
        MRZ_PersonalNumber,
        /** MRZ, необязательные поля */
        MRZ_OptionalData,
        /** Водительское удостоверение, фамилия */
        DriverLicense_RU_New_LastName,
        /** Водительское удостоверение, имя */
        DriverLicense_RU_New_GivenName,
        /** Водительское удостоверение, дата рождения */
        DriverLicense_RU_New_BirthDate,
        /** Водительское удостоверение, место рождения */
        DriverLicense_RU_New_BirthPlace,
        /** Водительское удостоверение, дата выдачи */
        DriverLicense_RU_New_IssuingDate,
        /** Водительское удостоверение, срок действия */
        DriverLicense_RU_New_ExpiryDate,
        /** Водительское удостоверение, место выдачи */
        DriverLicense_RU_New_IssuingPlace,
        /** Водительское удостоверение, номер удостоверения */
        DriverLicense_RU_New_DocumentNumber,
        /** Водительское удостоверение, адрес регистрации */
        DriverLicense_RU_New_RegistrationPlace,
        /** Визитка, телефон */
        BCR_Phone,
        /** Визитка, факс */
        BCR_Fax,
        /** Визитка, телефон мобильный */
        BCR_Mobile,
        /** Визитка, e-mail */
        BCR_Email,
        /** Визитка, веб адрес */
        BCR_Web,
        /** Визитка, адрес */
        BCR_Address,
        /** Визитка, ФИО */
        BCR_Name,
        /** Визитка, компания */
        BCR_Company,
        /** Визитка, должность */
        BCR_Job,
        /** Визитка, не распределено */
        BCR_Text,
        /** Визитка, имя */
        BCR_FirstName,
        /** Визитка, отчество */
        BCR_MiddleName,
        /** Визитка, фамилия */
        BCR_LastName,
        /** Визитка, дополнительная часть имени */
        BCR_ExtraName,
        /** Визитка, заголовок */
        BCR_Title,
        /** Визитка, ученая степень */
        BCR_Degree,
        /** Визитка, префикс телефона */
        BCR_Phone_Prefix,
        /** Визитка, код страны телефона */
        BCR_Phone_CountryCode,
        /** Визитка, код телефона */
        BCR_Phone_Code,
        /** Визитка, номер телефона */
        BCR_Phone_Body,
        /** Визитка, дополнение к номеру телефона */
        BCR_Phone_Extension,
        /** Визитка, префикс к номеру факса */
        BCR_Fax_Prefix,
        /** Визитка, код страны факса */
        BCR_Fax_CountryCode,
        /** Визитка, код факса */
        BCR_Fax_Code,
        /** Визитка, номер факса */
        BCR_Fax_Body,
        /** Визитка, добавка к номеру факса */
        BCR_Fax_Extension,
        /** Визитка, префикс к номеру мобильного телефона */
        BCR_Mobile_Prefix,
        /** Визитка, код страны мобильного телефона */
        BCR_Mobile_CountryCode,
        /** Визитка, код мобильного телефона */
        BCR_Mobile_Code,
        /** Визитка, номер мобильного телефона */
        BCR_Mobile_Body,
        /** Визитка, добавка к номеру мобильного телефона */
        BCR_Mobile_Extension,
        /** Визитка, ZIP-код */
        BCR_ZipCode,
        /** Визитка, страна */
        BCR_Country,
        /** Визитка, город */
        BCR_City,
        /** Визитка, улица и дом */
        BCR_StreetAddress,
        /** Визитка, область (регион) */
        BCR_Region,
        /** Визитка, должность */
        BCR_JobPosition,
        /** Визитка, подразделение */
        BCR_JobDepartment,
        /** Определяется пользователем */
        Custom
    }

    /**
     * Создает объект для наложения нескольких кадров друг на друга.
     *
     * @throws com.mitavik.mobile.rtr.Engine.LicenseException
     *          лицензия на использование API отсутствует или просрочена.
     */
    FrameMerger() throws com.mitavik.mobile.rtr.Engine.LicenseException {

    }

    /**
     * Создает объект для наложения нескольких кадров друг на друга.
     *
     * @param areaOfInterest
     *         область интереса на кадре.
     * @param referenceText
     *         Референс текст — набор массивов символов, которые выделяются на склеиваемых изображениях.
     * @param rectsToExtract
     *         Прямоугольники, для которых необходимо извлечь изображения.
     * @param customRegExp
     *         Произвольное регулярное выражение.
     * @param customOnValidate
     *         Функция-валидатор для строк, удовлетворяющих регулярному выражению {@code customRegExp}.
     * @param translationDictionaryName
     *         Имя словаря перевода; {@code null}, если словарь не используется.
     * @param documentType
     *         Определяет тип документа, по которому производится распознавание.
     * @param languages
     *         Языки, для которых загружаются ключевые слова. Используется только при работе с визитками.
     *
     * @throws IOException
     *         данные, необходимые для работы API, не могут быть корректно загружены.
     * @throws com.mitavik.mobile.rtr.Engine.LicenseException
     *         лицензия на использование API отсутствует или просрочена.
     */
    FrameMerger(Rect areaOfInterest, Collection<MocrCharacter[]> referenceText, Collection<Rect> rectsToExtract, String customRegExp,
                IDataCaptureProfileBuilder.Predicate<String> customOnValidate, String translationDictionaryName, DataCaptureDocumentType documentType,
                Set<RecognitionLanguage> languages) throws com.mitavik.mobile.rtr.Engine.LicenseException, IOException {
        try {
            // Null collections pass through as null arrays. Otherwise toArray with a zero-length
            // array allocates one of the collection's size; for example, three character arrays
            // become a MocrCharacter[3][].
            MocrCharacter[][] _referenceText = (referenceText!=null)?referenceText.toArray(new MocrCharacter[0][]):null;// conversion
            Rect[] _rectsToExtract = (rectsToExtract!=null)?rectsToExtract.toArray(new Rect[0]):null;
            DataArray dictionaryDataArray = null;
            try {
                // Dictionary data is requested from the engine only when a name is given. A null
                // name leaves it null, which later becomes a 0 pointer and skips freeing.
                dictionaryDataArray = (translationDictionaryName != null) ? Engine.getInstance().getTranslationDictionaryData(translationDictionaryName) : null;

                // Keywords are loaded only for business cards. For every other document type the
                // languages set is ignored, and a null set skips loading even for BCR. Loading
                // happens before the native merger is created.
                if (languages != null && documentType == DataCaptureDocumentType.BCR)
                    getContext().loadKeywords(languages);

                // Passes documentType.ordinal(), so each DataCaptureDocumentType constant's
                // position is the value sent. Inserting or reordering constants changes what is
                // passed, and a null documentType throws NullPointerException here. This call
                // receives only a flag saying whether customOnValidate exists; the predicate
                // itself is stored afterwards. Without a dictionary, 0 is passed in place of a
                // native pointer.
                getContext().nativeCreateFrameMergerWithParams(areaOfInterest, _referenceText, _rectsToExtract,
                        customRegExp, customOnValidate != null, dictionaryDataArray != null ? dictionaryDataArray.getPointerToNativeArray() : 0, documentType.ordinal());
                // Called even with a null predicate, in which case the flag passed above is false.
                getContext().setCustomOnValidate(customOnValidate);
            } finally {
                // The dictionary data is freed whether native creation succeeded or threw. It is
                // not held past the constructor.
                if (dictionaryDataArray != null) {
                    dictionaryDataArray.free();
                }
            }
        } catch (Exception e) {
            // Any failure releases the context before the exception propagates, so a half-built
            // merger is never returned. That includes failures from the dictionary lookup, keyword
            // loading or native creation. Java's precise rethrow lets this catch-all clause
            // rethrow only the checked exceptions the constructor declares.
            close();   //if exception occured then destroy and re-throw
            throw e;
        }
    }

    /**
     * Добавляет кадр в виде набора текстовых областей {@link MocrTextAreasOnPhoto}.
     *
     * @param areasOnPhoto
     *         Текстовые области кадра.
     * @param userFrameId
     *         Идентификатор кадра.
     */
    public void addFrame(MocrTextAreasOnPhoto areasOnPhoto, int userFrameId){
        // Frames accumulate in the context under the caller's userFrameId. getResult and
        // getResultAsAreasOnPhoto work over every frame added so far.
        getContext().nativeFrameMergerAddTextAreas(areasOnPhoto, userFrameId);
    }

    /**
     * Добавляет кадр в виде OCR-лейаута {@link MocrLayout}.
     * @param layout
     *         Полученный ранее OCR-лейаут документа.
     * @param userFrameId
     *         Идентификатор кадра.
     */
    public void addFrame(MocrLayout layout, int userFrameId){
        // Same as the MocrTextAreasOnPhoto overload, but the frame is given as a full layout. Both
        // overloads feed the same merger context.
        getContext().nativeFrameMergerAddLayout(layout, userFrameId);
    }

    /**
     * Извлекает из ранее добавленных изображений данные.
     * @return Результат наложения и обработки
     *
     * @throws com.mitavik.mobile.rtr.Engine.LicenseException
     * Если лицензия на использование API отсутствует или просрочена
     */
    public FrameMergerResult getResult() throws com.mitavik.mobile.rtr.Engine.LicenseException {
        return getContext().frameMergerGetResult();
    }

    /**
     * Извлекает из ранее добавленных изображений данные в виде текстовых областей.
     * @return Результат наложения и обработки
     *
     * @throws com.mitavik.mobile.rtr.Engine.LicenseException
     * Если лицензия на использование API отсутствует или просрочена
     */
    public FrameMergerResult getResultAsAreasOnPhoto() throws com.mitavik.mobile.rtr.Engine.LicenseException {
        // Works over the same accumulated frames as getResult, but returns the result as text
        // areas.
        return getContext().frameMergerGetResultAsAreasOnPhoto();
    }

}
