/*
 * Enumerates the languages and document profiles the recognizer can be set to. Each constant
 * carries a dictionary flag, a keywords flag, a file name, fast and accurate mode availability and
 * an internal name, all fixed by whichever private constructor its arguments select. Static sets
 * classify constants as CJK, Korean or language groups, and the need*Patterns methods use those
 * sets or identity checks to decide which pattern families a language needs. getLanguageId returns
 * the ordinal for most constants, so declaration order is part of the numeric contract.
 */
package com.mitavik.mobile.ocr4;

import java.util.EnumSet;
import java.util.Set;

public enum RecognitionLanguage implements IRecognitionLanguage{

	/**
	 * Undefined is the only constant for which needEuropeanPatterns returns false.
	 */
	Undefined,

	Afrikaans,
	Albanian,
	Basque,
	Breton,
	/**
	 * Only the (String, boolean) constructor sets hasDictionary to true, so constants written as
	 * Name("File", flag) are the only ones reporting a dictionary; the boolean is hasKeywords.
	 */
	Bulgarian("Bulgar", 				false),
	Byelorussian,
	Catalan,
	Chechen,
	CrimeanTatar,
	Croatian,
	Czech("Czech", 						true),
	Danish("Danish", 					true),
	Dutch("Dutch", 						true),
	DutchBelgian("Flemmish", 			false),
	English("English", 					true),
	Estonian("Eston", 					true),
	Fijian,
	Finnish("Finnish", 					true),
	French("French", 					true),
	German("German", 					true),
	GermanNewSpelling("GermanNS", 		false),
	Greek("Greek", 						true),
	Hawaiian,
	Hungarian,
	Icelandic,
	Indonesian("Indones", 				true),
	Irish,
	Italian("Italian", 					true),
	Kabardian,
	Latin,
	Latvian,
	Lithuanian,
	Macedonian,
	Malay,
	Maori,
	Mixed,
	Moldavian,
	Mongol,
	Norwegian,
	NorwegianBokmal("NorwBok", 			true),
	NorwegianNynorsk("NorwNyn", 		true),
	Ossetic,
	Polish("Polish", 					true),
	Portuguese("Portug", 				true),
	PortugueseBrazilian("Brazil", 		true),
	Provencal,
	RhaetoRomanic,
	Romanian,
	Russian("Russian", 					true),
	Samoan,
	Serbian,
	Slovak,
	Slovenian,
	Spanish("Spanish", 					true),
	Swahili,
	Swedish("Swedish", 					true),
	Tagalog,
	Tatar,
	Turkish("Turkish", 					true),
	Ukrainian("Ukrain", 				true),
	Welsh,
	Digits,
	WestEuropean("WestEuropean", 		true),
	
	/**
	 * A single boolean selects the hasKeywords constructor, so file and internal names stay the
	 * constant name.
	 */
	ChineseSimplified(true),
	ChineseTraditional(true),
	Japanese(true),
	Korean(true),
	KoreanHangul(false),
	KoreanHanja(false),
	MRZ,
	Passport_RU("Passport_RU", 			false),
	Passport_RU_RegExp,
	Passport_RU_Numbers("Passport_RU_Numbers", false),

	/**
	 * Two booleans select the constructor that also sets isAvailableInFastMode, so these constants
	 * are unavailable in fast mode.
	 */
	Arabic(false, false),
	ArmenianEastern("ArmEast", false, 	false),
	ArmenianWestern("ArmWest", false, 	false),
	/**
	 * Two strings select the constructor that overrides both file name and internal name, and
	 * hasKeywords stays false.
	 */
	AzerbaijanianCyrillic("AzeriCyr", "AzeriCyrillic", false),
	AzerbaijanianLatin("AzeriLatin", "AzeriLatin", false),
	Bashkir(false, false),
	Hebrew(false, false),
	Kazakh(false, false),

	Kyrgyz("Kirgiz", "Kirgiz", 			false),
	SerbianLatin(false, false),
	Thai(false, false),
	Vietnamese(false, false),
	Yiddish(false, false),
	Zulu(false, false);

	private static final Set<RecognitionLanguage> CjkLanguages = EnumSet.of(RecognitionLanguage.ChineseSimplified,
		RecognitionLanguage.ChineseTraditional, RecognitionLanguage.Japanese, RecognitionLanguage.Korean, RecognitionLanguage.KoreanHanja, RecognitionLanguage.KoreanHangul);

	private static final Set<RecognitionLanguage> KoreanLanguages = EnumSet.of(RecognitionLanguage.Korean,
		RecognitionLanguage.KoreanHanja, RecognitionLanguage.KoreanHangul);

	/**
	 * Groups expand to several dictionary languages through getDictionaryLanguagesForGroup, but
	 * WestEuropean has no case there and expands to itself.
	 */
	private static final Set<RecognitionLanguage> LanguagesGroups = EnumSet.of(RecognitionLanguage.Mixed,
		RecognitionLanguage.Norwegian, RecognitionLanguage.WestEuropean);

	/**
	 * Every constructor sets isAvailableInAccurateMode to true.
	 */
	private RecognitionLanguage() {
		hasDictionary = false;
		hasKeywords = false;
		fileName = name();
		isAvailableInFastMode = true;
		isAvailableInAccurateMode = true;
		internalName = name();
	}

	private RecognitionLanguage(boolean hasKeywords) {
		hasDictionary = false;
		this.hasKeywords = hasKeywords;
		fileName = name();
		isAvailableInFastMode = true;
		isAvailableInAccurateMode = true;
		internalName = name();
	}

	private RecognitionLanguage(String fileName, boolean hasKeywords) {
		hasDictionary = true;
		this.hasKeywords = hasKeywords;
		this.fileName = fileName;
		isAvailableInFastMode = true;
		isAvailableInAccurateMode = true;
		internalName = name();
	}

	private RecognitionLanguage(boolean hasKeywords, boolean isAvailableInFastMode) {
		hasDictionary = false;
		this.hasKeywords = hasKeywords;
		fileName = name();
		this.isAvailableInFastMode = isAvailableInFastMode;
		isAvailableInAccurateMode = true;
		internalName = name();
	}

	private RecognitionLanguage(String fileName, boolean hasKeywords, boolean isAvailableInFastMode) {
		hasDictionary = false;
		this.hasKeywords = hasKeywords;
		this.fileName = fileName;
		this.isAvailableInFastMode = isAvailableInFastMode;
		isAvailableInAccurateMode = true;
		internalName = name();
	}

	private RecognitionLanguage(String fileName, String internalName, boolean isAvailableInFastMode) {
		hasDictionary = false;
		hasKeywords = false;
		this.fileName = fileName;
		this.isAvailableInFastMode = isAvailableInFastMode;
		isAvailableInAccurateMode = true;
		this.internalName = internalName;
	}
	
	@Override
	public boolean isLanguagesGroup(){
		return LanguagesGroups.contains(this);
	}
	
	/**
	 * For example, Mixed gives {English, Russian} and English gives {English}. A new array is
	 * built on each call, and a null argument throws NullPointerException from the switch.
	 */
	public static RecognitionLanguage[] getDictionaryLanguagesForGroup(RecognitionLanguage languagesGroup) {
		switch (languagesGroup) {
			case Mixed:
				return new RecognitionLanguage[] {English, Russian};
			case Norwegian:
				return new RecognitionLanguage[] {NorwegianBokmal, NorwegianNynorsk};
			default:
				return new RecognitionLanguage[] {languagesGroup};
		}
	}

	public boolean isCjk() {
		return RecognitionLanguage.CjkLanguages.contains(this);
	}

	public boolean isKorean() {
		return RecognitionLanguage.KoreanLanguages.contains(this);
	}

	/**
	 * True for every constant except Undefined, CJK ones included.
	 */
	public boolean needEuropeanPatterns() {
		return this != Undefined;
	}

	public boolean needKoreanSpecificPatterns() {
		return isKorean();
	}

	/**
	 * Korean and KoreanHangul get CJK patterns, while KoreanHanja is excluded and handled by
	 * needKoreanHanjaPatterns instead.
	 */
	public boolean needCjkPatterns() {
		return isCjk() && this != KoreanHanja;
	}

	public boolean needKoreanHanjaPatterns() {
		return this == KoreanHanja;
	}

	public boolean needMRZPatterns() {
		return this == MRZ;
	}

	public boolean needPassportRuPatterns() {
		return this == Passport_RU || this == Passport_RU_RegExp || this == Passport_RU_Numbers;
	}

	/**
	 * Adding, removing or reordering constants shifts the ordinal, and therefore the ID, of every
	 * constant declared after the change.
	 */
	@Override
	public int getLanguageId() {
		switch (this) {
			// MRZ and Passport_RU both return 1024, and the two other passport profiles take 1025
			// and 1026.
			case MRZ:
				return 1024;

			case Passport_RU:
				return 1024;

			case Passport_RU_RegExp:
				return 1025;

			case Passport_RU_Numbers:
				return 1026;

			default:
				return ordinal();
		}
	}

	@Override
	public boolean hasDictionary() {
		return hasDictionary;
	}

	@Override
	public boolean hasKeywords() {
		return hasKeywords;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public boolean isAvailableInFastMode() {
		return isAvailableInFastMode;
	}

	@Override
	public boolean isAvailableInAccurateMode() {
		return isAvailableInAccurateMode;
	}

	/**
	 * The fallback to name() applies only when null is passed as internalName to the (String,
	 * String, boolean) constructor, because the other constructors assign name().
	 */
	@Override
	public String getInternalName() {
		return internalName != null ? internalName : name();
	}
	
	private boolean hasDictionary;
	private boolean hasKeywords;
	private String fileName;
	private boolean isAvailableInFastMode;
	private boolean isAvailableInAccurateMode;
	private String internalName;

}
