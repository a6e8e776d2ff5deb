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
 * Holds a native full-text frame merger in the recognition context. Frames are added through
 * addFrame, and the merged text is read back with getResult.
 */
public class FullTextFrameMerger extends RecognitionContextHolderImpl {


	/*package*/ FullTextFrameMerger() throws BadLicenseException {
	}
	
	
	/*package*/ FullTextFrameMerger(Rect areaOfInterest, Collection<MocrCharacter[]> referenceText, Collection<Rect> rectsToExtract, 
    		String customRegExp, IDataCaptureProfileBuilder.Predicate<String> customOnValidate, String translationDictionaryName,
    		DataCaptureDocumentType documentType, Set<RecognitionLanguage> languages) throws BadLicenseException, IOException {
		// Any failure during construction closes the partly built context before the exception is
		// rethrown, so a caller never gets a half-initialized merger. Only the declared checked
		// types can escape.
		try {
		
	    	// Null collections reach native code as null, while an empty collection becomes an
	    	// empty array, so the two cases stay distinct.
	    	MocrCharacter[][] _referenceText = referenceText != null ? referenceText.toArray(new MocrCharacter[0][]) : null;
	    	Rect[] _rectsToExtract = rectsToExtract != null ? rectsToExtract.toArray(new Rect[0]) : null;
			
	    	DataArray dictionaryDataArray = null;
	    	
	    	// The finally block frees the dictionary data whether creation succeeds or not, so the
	    	// pointer passed below is valid only during the create call.
	    	try {
	    		dictionaryDataArray = translationDictionaryName != null 
	    				? Engine.getInstance().getTranslationDictionaryData(translationDictionaryName)
	    				: null;
	    		
				// Keywords are loaded only for business card reading with non-null languages, and
				// this happens before the native merger is created.
				if (languages != null && documentType == DataCaptureDocumentType.BCR) {
					getContext().loadKeywords(languages);
				}

	    		// The document type is sent as its ordinal, and a null type throws here, which
	    		// leads to close. A missing dictionary is passed as pointer 0, and only the
	    		// presence of the validation callback is passed, as a flag.
	    		getContext().nativeCreateFullTextFrameMergerWithParams(areaOfInterest, _referenceText, _rectsToExtract, 
	    			customRegExp, customOnValidate != null, 
	    			dictionaryDataArray != null ? dictionaryDataArray.getPointerToNativeArray() : 0, 
					documentType.ordinal());
	    		// The callback object itself is attached only after the native merger exists.
	    		getContext().setCustomOnValidate(customOnValidate);
	    	} finally {
	    		if(dictionaryDataArray != null)
	    			dictionaryDataArray.free();
	    	}
		} catch (Exception e) {
			close();
			throw e;
		}
	}
	
	
	/**
	 * Adds one frame given as text areas. userFrameId is passed to native code unchanged.
	 */
	public void addFrame(MocrTextAreasOnPhoto areasOnPhoto, int userFrameId)
	{
		getContext().nativeFullTextFrameMergerAddTextAreas(areasOnPhoto, userFrameId);
	}
	
	/**
	 * Same as the other overload, but for a frame given as a full layout.
	 */
	public void addFrame(MocrLayout layout, int userFrameId)
	{
		getContext().nativeFullTextFrameMergerAddLayout(layout, userFrameId);
	}
	public FullTextFrameMergerResult getResult()
	{
		return getContext().nativeFullTextFrameMergerGetResult();
	}
	
	/**
	 * Unlike getResult, this variant can throw BadLicenseException.
	 */
	public FullTextFrameMergerResult getResultAsAreasOnPhoto() throws BadLicenseException {
		return getContext().fullTextFrameMergerGetResultAsAreasOnPhoto();
	}


    /**
     * Constants reach native code by ordinal, so inserting, removing or reordering them changes
     * the numbers seen there. New types belong at the end.
     */
    public static enum DataCaptureDocumentType {
        /**
         * Do not extract data
         */
        None,
        
        /**
         * Extract fields defined by their index
         */
        FieldsByIndex,

        /**
         * Russian passport
         */
        Passport_RU,

        /**
         * Top part of a Russian passport
         */
        Passport_RU_Top,

        /**
         * Bottom part of a Russian passport
         */
        Passport_RU_Bottom,

        /**
         * IBAN
         */
        IBAN,

        /**
         * Machine-readable zone (for both passports and visas)
         */
        MRZ,

        /**
         * Driver's license of a new model
         */
        DriverLicense_RU_New,
        
        /**
         * Business Card Reader
         */
        BCR,

        /**
         * Custom regular expression
         */
        Custom
    }

    /**
     * Index of data field to be returned in the result
     */
    public static enum DataCaptureFieldTag {
        /**
         * Do not extract data
         */
        None,
        
        //===============================================
        // New Russian passport
        //===============================================

        /**
         * Last name
         */
        Passport_RU_LastName,

        /**
         * First name
         */
        Passport_RU_FirstName,

        /**
         * Middle name if any
         */
        Passport_RU_MiddleName,

        /**
         * Sex (male, female)
         */
        Passport_RU_Sex,

        /**
         * Date of birth
         */
        Passport_RU_DateOfBirth,

        /**
         * Place of birth
         */
        Passport_RU_PlaceOfBirth,

        /**
         * Passport number
         */
        Passport_RU_Number,

        /**
         * Passport series
         */
        Passport_RU_Series,

        /**
         * Issue date
         */
        Passport_RU_DateOfIssue,

        /**
         * Code of department that issued the passport
         */
        Passport_RU_DepartmentCode,

        /**
         * Code of department and name of the issuing authority
         */
        Passport_RU_IssuedBy,

        /**
        * International bank account number (IBAN)
        */
        IBAN,

        /**
         * Type of document (e.g. P(GBR) for passport)
         */
        MRZ_DocumentType,

        /**
         * Document subtype
         */
        MRZ_DocumentSubtype,

        /**
         * Code of the issuing country
         */
        MRZ_IssuingCountry,

        /**
         * Last name
         */
        MRZ_LastName,

        /**
         * Given names
         */
        MRZ_GivenName,

        /**
         * Document number
         */
        MRZ_DocumentNumber,

        /**
         * Nationality code
         */
        MRZ_Nationality,

        /**
         * Date of birth
         */
        MRZ_BirthDate,

        /**
         * Sex (male, female)
         */
        MRZ_Sex,

        /**
         * Date of expiry
         */
        MRZ_ExpiryDate,

        /**
         * Personal number, optional
         */
        MRZ_PersonalNumber,

        /**
         * Any optional data contained in document
         */
        MRZ_OptionalData,

        //===============================================
        // New Russian driver license
        //===============================================

        /**
         * Last name
         */
        DriverLicense_RU_New_LastName,

        /**
         * First name, middle name if any
         */
        DriverLicense_RU_New_GivenName,

        /**
         * Date of birth
         */
        DriverLicense_RU_New_BirthDate,

        /**
         * Place of birth
         */
        DriverLicense_RU_New_BirthPlace,

        /**
         * Issuing date
         */
        DriverLicense_RU_New_IssuingDate,

        /**
         * Expiry date, if any
         */
        DriverLicense_RU_New_ExpiryDate,

        /**
         * Issuing place
         */
        DriverLicense_RU_New_IssuingPlace,

        /**
         * Document number
         */
        DriverLicense_RU_New_DocumentNumber,

        /**
         * Place of registration
         */
        DriverLicense_RU_New_RegistrationPlace,
        
        //===============================================
        // Business card reader data tags
        //===============================================
        
        /**
         * Phone
         */
         BCR_Phone,

        /**
          * Faxes
         */
        BCR_Fax,

        /**
          * Mobile numbers
         */
        BCR_Mobile,

        /**
          * Emails
         */
        BCR_Email,

        /**
          * Web links
         */
        BCR_Web,

        /**
         * Address
        */
        BCR_Address,

        /**
          * Name
         */
        BCR_Name,

        /**
          * Company if any
         */
        BCR_Company,

        /**
          * Job
         */
        BCR_Job,

        /**
          * All recognized strings
         */
        BCR_Text,
        
        // Name subfields
        
        /**
		 * Person firstName
		 */
        BCR_FirstName,
        
        /**
		 * Person MiddleName
		 */
        BCR_MiddleName,
        
        /**
		 * Person LastName
		 */
        BCR_LastName,

        /**
		 * Person ExtraName
		 */
        BCR_ExtraName,

        /**
		 * Person Title
		 */
        BCR_Title,

        /**
		 * Person Degree
		 */
        BCR_Degree,
        
        
        // Phone subfields
        
        /**
		 * Person Phone Prefix
		 */
        BCR_Phone_Prefix,

        /**
		 * Person Phone CountryCode
		 */
        BCR_Phone_CountryCode,

        /**
		 * Person Phone Code
		 */
        BCR_Phone_Code,

        /**
		 * Person Phone Body
		 */
        BCR_Phone_Body,

        /**
		 * Person Phone Extension
		 */
        BCR_Phone_Extension,
        
        //Fax subfields

        /**
		 * Person Fax Prefix
		 */
        BCR_Fax_Prefix,

        /**
		 * Person Fax CountryCode
		 */
        BCR_Fax_CountryCode,

        /**
		 * Person Fax Code
		 */
        BCR_Fax_Code,

        /**
		 * Person Fax Body
		 */
        BCR_Fax_Body,

        /**
		 * Person Fax Extension
		 */
        BCR_Fax_Extension,
        
        
        // Mobile number subfields
        
        /**
		 * Person Mobile Prefix
		 */
        BCR_Mobile_Prefix,

        /**
		 * Person Mobile CountryCode
		 */
        BCR_Mobile_CountryCode,

        /**
		 * Person Mobile Code
		 */
        BCR_Mobile_Code,

        /**
		 * Person Mobile Body
		 */
        BCR_Mobile_Body,

        /**
		 * Person Mobile Extension
		 */
        BCR_Mobile_Extension,
        
        // Address subfields
        
        /**
		 * Person address ZIP code
		 */
        BCR_ZipCode,

        /**
		 * Person address country
		 */
        BCR_Country,

        /**
		 * Person address city
		 */
        BCR_City,

        /**
		 * Person address street fragment(with building number)
		 */
        BCR_StreetAddress,

        /**
		 * Person address city region
		 */
        BCR_Region,

        
        // Job subfields
        
        /**
		 * Person JobPosition
		 */
        BCR_JobPosition,

        /**
		 * Person JobDepartment
		 */
        BCR_JobDepartment,

        /**
         * Custom regular expression
         */
        Custom
    }
}
